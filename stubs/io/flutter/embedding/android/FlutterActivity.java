/*
 * Stand-in for the Flutter embedding's FlutterActivity (the host program, not served here): an
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine. No Dart
 * code runs; tests and the example play the Dart side through the engine's DartExecutor.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
