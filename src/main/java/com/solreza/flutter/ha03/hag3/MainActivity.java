/*
 * Wires the Flutter engine to the bridge: when the engine is configured, this activity fetches the
 * bridge singleton and hands it a method channel and an event channel, both on the engine's Dart
 * executor and named by the bridge's two channel constants.
 */
package com.solreza.flutter.ha03.hag3;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The launcher activity: it hands the method and event channels of its engine to the bridge.
 */
public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            HFNativeBridge.getInstance(this).setChannel(
                    new MethodChannel(flutterEngine.getDartExecutor(), HFNativeBridge.CHANNEL),
                    new EventChannel(flutterEngine.getDartExecutor(), HFNativeBridge.CHANNEL2));
        } catch (IOException e) {
            // configureFlutterEngine cannot declare a checked IOException, so an IOException from
            // getInstance or setChannel is rethrown unchecked and ends the setup.
            throw new UncheckedIOException(e);
        }
    }
}
