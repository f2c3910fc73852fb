package com.solreza.flutter.ha03.hag3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The example, the host's part, run only by the README's start command: it starts the app, grants
 * RECORD_AUDIO, feeds the microphone samples of the amplitude -Dmic, then sends each line of the
 * file -Dcalls ({@code method {json arguments}}) as Dart would and prints each reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    private static String show(Object reply) {
        if (reply instanceof List) {
            return ((List<?>) reply).stream()
                    .map(o -> o instanceof byte[] ? Arrays.toString((byte[]) o) : String.valueOf(o))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(reply);
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DartSide.microphone(Short.parseShort(System.getProperty("mic", "100")));
        DartSide dart = new DartSide(event -> System.out.println("event: " + event));
        // Decimals arrive as Double, as Flutter's codec gives them.
        int features = JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            Map<String, Object> args = call.length > 1 ? JSON.parseObject(call[1], JSONObject.class, features) : null;
            System.out.println("< " + show(dart.call(call[0], args)));
            Thread.sleep(200);
        }
    }
}
