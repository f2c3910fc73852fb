package com.solreza.flutter.ha03.hag3;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side for the tests and the example: starts the app as Android does (from a fresh
 * bridge), listens on the event channel and calls the method channel with a map of arguments.
 */
public final class DartSide {
    public static final Object NO_REPLY = "(no reply)";
    public static final Object NOT_IMPLEMENTED = "(not implemented)";

    private final DartExecutor dart;

    public DartSide(EventChannel.EventSink events) throws Exception {
        Field singleton = HFNativeBridge.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen(HFNativeBridge.CHANNEL2, null, events);
    }

    /** The reply, "(error code: message)" for an error, or NO_REPLY when the bridge sent none. */
    public Object call(String method, Map<String, Object> args) {
        List<Object> replies = new ArrayList<>();
        dart.invokeMethod(HFNativeBridge.CHANNEL, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("(error " + errorCode + ": " + errorMessage + ")");
            }

            @Override
            public void notImplemented() {
                replies.add(NOT_IMPLEMENTED);
            }
        });
        return replies.isEmpty() ? NO_REPLY : replies.get(0);
    }

    public Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return call(method, args);
    }

    /** The microphone: every read gets samples of the given level, a buffer each 10 ms. */
    public static void microphone(short level) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offset, offset + size, level);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }
}
