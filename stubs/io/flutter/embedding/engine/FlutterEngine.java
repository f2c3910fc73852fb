/*
 * Stand-in for the Flutter embedding's FlutterEngine (the host program, not served here): it only
 * holds the DartExecutor that the channels are made on.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
