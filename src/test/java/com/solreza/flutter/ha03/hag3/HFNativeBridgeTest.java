/*
 * Drives the bridge as Dart would, through DartSide, and checks each reply, the events and the
 * device state. Before each test a fresh app and bridge are built, and every event the bridge
 * sends is collected in events. State is read back with the update call; the expected maps,
 * narrowed bytes and frame layouts are the ones the NDKHelper in stubs keeps. Error replies arrive
 * as DartSide's "(error code: message)" text. The voice tests swap the microphone for DartSide's
 * fake source and read the level with get_db.
 */
package com.solreza.flutter.ha03.hag3;

import static com.solreza.flutter.ha03.hag3.DartSide.NOT_IMPLEMENTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HFNativeBridgeTest {
    /**
     * Every event sent on the event channel, in order; the allocation tests use its size to check
     * that an id is announced only once.
     */
    private final List<Object> events = new ArrayList<>();
    private DartSide dart;

    @Before
    public void start() throws Exception {
        // DartSide resets the bridge's singleton field before building MainActivity, so each test
        // gets a bridge bound to this test's engine and this listener instead of one left over
        // from an earlier test.
        dart = new DartSide(events::add);
    }

    /**
     * Casts the reply to a map, so call this only for allocated ids; for an unknown id the reply
     * is the no_device error text and the cast would throw.
     */
    private Map<?, ?> update(String id) {
        return (Map<?, ?>) dart.call("update", "device_id", id);
    }

    @Test
    public void startCopiesLibBinAndHandsItsDirectoryToTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream asset = app.getAssets().open("lib.bin")) {
            // Starting the app must copy the lib.bin asset byte for byte into the app's files
            // directory.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(app.getFilesDir(), "lib.bin").toPath()));
        }
        // The log line must begin with "set root:0 " and then the files directory's path. The
        // stub's HFSetDir answers 0 only when lib.bin is a file there, so the copy must come
        // before the directory is handed over.
        assertTrue(ShadowLog.getLogsForTag(HFNativeBridge.LogTag).stream()
                .anyMatch(log -> log.msg.startsWith("set root:0 " + app.getFilesDir().getAbsolutePath())));
    }

    @Test
    public void allocateRepliesAndSendsTheEventOnceAnId() {
        // A first allocation replies 0 and sends one event of type 0 that names the id.
        assertEquals(0, dart.call("allocate_device", "device_id", "L"));
        assertEquals(List.of(Map.of("type", 0, "device_id", "L")), events);

        // Allocating the same id again is refused with device_exists and sends no event, so the
        // list still holds one entry.
        assertEquals("(error device_exists: L)", dart.call("allocate_device", "device_id", "L"));
        assertEquals(1, events.size());
    }

    @Test
    public void freedOrUnknownIdGetsAnError() {
        dart.call("allocate_device", "device_id", "L");
        // Freeing replies 0 and removes the id. From then on, freeing it again or setting on it
        // gives no_device with the id as the message, and so does any call on an id that was never
        // allocated.
        assertEquals(0, dart.call("free_device", "device_id", "L"));

        assertEquals("(error no_device: L)", dart.call("free_device", "device_id", "L"));
        assertEquals("(error no_device: L)", dart.call("set_volume", "device_id", "L", "data", 5));
        assertEquals("(error no_device: R)", dart.call("update", "device_id", "R"));
    }

    @Test
    public void parseCallsHandOnTheDataNarrowedToBytes() {
        dart.call("allocate_device", "device_id", "L");
        // Each parse call replies with the number of bytes it got: 3, 2 and 1 for these lists.
        assertEquals(3, dart.call("fn_kr_ha_connect_parse", "device_id", "L", "data", List.of(1, 2, 200)));
        assertEquals(2, dart.call("fn_kr_ha_profile_parse", "device_id", "L", "data", List.of(256, 7)));
        assertEquals(1, dart.call("fn_kr_ha_parse_ble_notify", "device_id", "L", "data", List.of(-1)));
        assertEquals(0, dart.call("fn_kr_ha_profile_read", "device_id", "L"));

        Map<?, ?> state = update("L");
        // The ints are narrowed to bytes before they reach the library: 200 becomes -56 (200 -
        // 256), 256 becomes 0, and -1 stays -1.
        assertEquals(List.of(1, 2, -56), state.get("connect"));
        assertEquals(List.of(0, 7), state.get("profile"));
        assertEquals(List.of(-1), state.get("notify"));
    }

    @Test
    public void updateGivesDecimalsAsDouble() {
        dart.call("allocate_device", "device_id", "L");
        assertEquals(0, dart.call("set_epd", "device_id", "L", "data", 1.5));

        // The decimal comes back as a Double, so the map equals Map.of("epd", 1.5); an Integer or
        // a BigDecimal there would make the maps unequal.
        assertEquals(Map.of("epd", 1.5), update("L"));
    }

    @Test
    public void deviceNameComesFromTheLibrary() {
        // The name goes through the library, which trims it here: "  HA-L " comes back as "HA-L".
        assertEquals("HA-L", dart.call("fn_kr_get_device_name", "name", "  HA-L "));
    }

    @Test
    public void settingsReachTheDevice() {
        dart.call("allocate_device", "device_id", "L");
        assertEquals(0, dart.call("set_volume", "device_id", "L", "data", 5));
        assertEquals(0, dart.call("mute", "device_id", "L", "data", 1));
        assertEquals(0, dart.call("set_enr", "device_id", "L", "data", 2));
        assertEquals(0, dart.call("set_wind_level", "device_id", "L", "data", 3));
        assertEquals(0, dart.call("set_iss_level", "device_id", "L", "data", 4));

        // Each setter records its value under its own key. Map equality ignores order, so only the
        // keys and values are checked.
        assertEquals(Map.of("volume", 5, "mute", 1, "enr", 2, "wind_level", 3, "iss", 4), update("L"));
    }

    @Test
    public void fittingPassesTheValuesInKeyOrder() {
        dart.call("allocate_device", "device_id", "L");
        // The argument keys are index and then letters. The library must get index first and then
        // the values in letter order, so each call comes back from update as one list, such as [1,
        // 11, 12, 13, 14, 15, 16] for set_tune.
        assertEquals(0, dart.call("set_tune", "device_id", "L", "index", 1,
                "a", 11, "b", 12, "c", 13, "d", 14, "e", 15, "f", 16));
        assertEquals(0, dart.call("auto_fit", "device_id", "L", "index", 2,
                "a", 21, "b", 22, "c", 23, "d", 24, "e", 25));
        assertEquals(0, dart.call("auto_fit_all", "device_id", "L", "index", 3,
                "a", 31, "b", 32, "c", 33, "d", 34, "e", 35));
        assertEquals(0, dart.call("auto_fit_custom", "device_id", "L", "index", 4,
                "a", 41, "b", 42, "c", 43, "d", 44, "e", 45, "f", 46, "g", 47, "h", 48, "i", 49));
        assertEquals(0, dart.call("auto_fit_custom_all", "device_id", "L", "index", 5,
                "a", 51, "b", 52, "c", 53, "d", 54, "e", 55, "f", 56, "g", 57, "h", 58, "i", 59));

        Map<?, ?> state = update("L");
        assertEquals(List.of(1, 11, 12, 13, 14, 15, 16), state.get("set_tune"));
        assertEquals(List.of(2, 21, 22, 23, 24, 25), state.get("auto_fit"));
        assertEquals(List.of(3, 31, 32, 33, 34, 35), state.get("auto_fit_all"));
        assertEquals(List.of(4, 41, 42, 43, 44, 45, 46, 47, 48, 49), state.get("auto_fit_custom"));
        assertEquals(List.of(5, 51, 52, 53, 54, 55, 56, 57, 58, 59), state.get("auto_fit_custom_all"));
    }

    @Test
    public void resetClearsTheSettingsAndFullTestRuns() {
        dart.call("allocate_device", "device_id", "L");
        dart.call("set_volume", "device_id", "L", "data", 5);
        // reset clears every recorded setting, so update then gives an empty map.
        assertEquals(0, dart.call("reset", "device_id", "L", "device_name", "HA-L"));
        assertEquals(Map.of(), update("L"));

        assertEquals(0, dart.call("full_test", "device_id", "L", "device_name", "HA-L"));
        // full_test records the device name as a single text value, not as a list.
        assertEquals(Map.of("full_test", "HA-L"), update("L"));
    }

    @Test
    public void programsAndTonesReachTheDevice() {
        dart.call("allocate_device", "device_id", "L");
        assertEquals(0, dart.call("set_current_program_index", "device_id", "L", "index", 1));
        assertEquals(0, dart.call("switch_program", "device_id", "L", "index", 2));
        assertEquals(0, dart.call("notice_current_program", "device_id", "L", "index", 3));
        assertEquals(0, dart.call("tune", "device_id", "L", "frequency", 1000, "db", 60, "duration", 2));
        assertEquals(0, dart.call("tune_active", "device_id", "L"));
        assertEquals(0, dart.call("alert_tune_play", "device_id", "L"));

        Map<?, ?> state = update("L");
        assertEquals(1, state.get("current_program"));
        assertEquals(2, state.get("program"));
        assertEquals(3, state.get("noticed_program"));
        // The tone's frequency, db and duration are kept in that order.
        assertEquals(List.of(1000, 60, 2), state.get("tune"));
        // The actions without arguments are checked only for their keys, not for their values.
        assertTrue(state.containsKey("tune_active") && state.containsKey("alert_tune"));
    }

    @Test
    public void pullDataTakesTheQueuedFrames() {
        dart.call("allocate_device", "device_id", "L");
        dart.call("set_volume", "device_id", "L", "data", 5);
        dart.call("mute", "device_id", "L", "data", 1);
        // Each setting call queues one frame, so two calls leave two frames waiting.
        assertEquals(2, dart.call("get_queue_size", "device_id", "L"));

        List<?> frames = (List<?>) dart.call("pull_data", "device_id", "L");
        assertEquals(2, frames.size());
        // Each pulled frame is the command byte followed by the value: volume 5 gives {1, 5} and
        // mute 1 gives {2, 1}, in the order the calls were made.
        assertArrayEquals(new byte[] {1, 5}, (byte[]) frames.get(0));
        assertArrayEquals(new byte[] {2, 1}, (byte[]) frames.get(1));
        // Pulling empties the queue.
        assertEquals(0, dart.call("get_queue_size", "device_id", "L"));

        // The connection step size is 0 until a connect parse, and then the number of bytes
        // parsed, here 4.
        assertEquals(0, dart.call("get_conn_step_size", "device_id", "L"));
        dart.call("fn_kr_ha_connect_parse", "device_id", "L", "data", List.of(1, 2, 3, 4));
        assertEquals(4, dart.call("get_conn_step_size", "device_id", "L"));
    }

    @Test
    public void voiceDetectGivesTheMicrophoneLevel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission must be granted and the fake microphone installed before
        // start_voice_detect, so that the recorder reads samples of 100 in 10 ms buffers.
        DartSide.microphone((short) 100);
        assertEquals(1, dart.call("start_voice_detect"));
        long end = System.currentTimeMillis() + 5000;
        // The level comes from a background recorder, so the loop polls get_db every 20 ms, for at
        // most 5 s, until it reads 40, the level expected for samples of 100.
        while (!Integer.valueOf(40).equals(dart.call("get_db")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(40, dart.call("get_db"));
        assertEquals(1, dart.call("stop_voice_detect"));

        // A quick restart leaves only the new recorder's thread running.
        assertEquals(1, dart.call("start_voice_detect"));
        // The pause gives the first recorder's thread time to end after the stop.
        Thread.sleep(100);
        // Only one thread may still run code of the bridge's nested classes; a count of 2 would
        // mean the stop did not end the old recorder.
        assertEquals(1, recordingThreads());
        assertEquals(1, dart.call("stop_voice_detect"));
    }

    private static long recordingThreads() {
        // Counts the live threads whose stack holds any frame of a class whose name starts with
        // the bridge's name and "$", that is, any nested or anonymous class of the bridge.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(HFNativeBridge.class.getName() + "$"))).count();
    }

    @Test
    public void voiceDetectWithoutPermissionKeepsTheDefaultLevel() throws Exception {
        DartSide.microphone((short) 100);
        // Without RECORD_AUDIO granted, start still replies 1, but no level is read, so get_db
        // keeps its default of 30.
        assertEquals(1, dart.call("start_voice_detect"));
        Thread.sleep(100);
        assertEquals(30, dart.call("get_db"));
        assertEquals(1, dart.call("stop_voice_detect"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // DartSide turns the bridge's notImplemented reply into NOT_IMPLEMENTED.
        assertEquals(NOT_IMPLEMENTED, dart.call("no_such_method"));
    }
}
