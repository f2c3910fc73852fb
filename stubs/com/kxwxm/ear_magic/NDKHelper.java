/*
 * Stand-in for the native hearing-aid library behind NDKHelper, which can't be had here. It keeps
 * each allocated device in memory: its settings (what HFDumpDevice returns as JSON) and its queue of
 * frames for the hearing aid. A call on an id that is not allocated answers -1.
 */
package com.kxwxm.ear_magic;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NDKHelper {

    private static class Device {
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<byte[]> queue = new ArrayList<>();
        List<byte[]> reading = new ArrayList<>();
        int connStep;
    }

    private static final Map<String, Device> devices = new HashMap<>();

    public static int HFSetDir(String dir) {
        return new File(dir, "lib.bin").isFile() ? 0 : -1;
    }

    public static int HFAllocateDevice(String id) {
        devices.put(id, new Device());
        return 0;
    }

    public static int HFFreeDevice(String id) {
        return devices.remove(id) == null ? -1 : 0;
    }

    public static String HFDumpDevice(String id) {
        Device d = devices.get(id);
        return d == null ? null : JSON.toJSONString(d.settings);
    }

    public static String HFKrGetDeviceName(String name) {
        return name.trim();
    }

    // The three parse calls take data that came from the hearing aid: they record it and answer how
    // many bytes they got.
    private static int parse(String id, String key, byte[] data) {
        Device d = devices.get(id);
        if (d == null) {
            return -1;
        }
        List<Integer> got = new ArrayList<>();
        for (byte b : data) {
            got.add((int) b);
        }
        d.settings.put(key, got);
        return data.length;
    }

    public static int HFConnectParse(String id, byte[] data) {
        int r = parse(id, "connect", data);
        if (r >= 0) {
            devices.get(id).connStep = r;
        }
        return r;
    }

    public static int HFProfileParse(String id, byte[] data) {
        return parse(id, "profile", data);
    }

    public static int HFParseBLENotify(String id, byte[] data) {
        return parse(id, "notify", data);
    }

    public static int HFGetConnStepPackageSize(String id) {
        Device d = devices.get(id);
        return d == null ? -1 : d.connStep;
    }

    // The frames queued so far are taken for reading by HFGetQueueData.
    public static int HFKGetQueueSize(String id) {
        Device d = devices.get(id);
        if (d == null) {
            return -1;
        }
        d.reading = new ArrayList<>(d.queue);
        d.queue.clear();
        return d.reading.size();
    }

    public static byte[] HFGetQueueData(String id, int index) {
        Device d = devices.get(id);
        return d == null || index >= d.reading.size() ? null : d.reading.get(index);
    }

    public static int HFGetQueueSize(String id) {
        Device d = devices.get(id);
        return d == null ? -1 : d.queue.size();
    }

    // A frame for the hearing aid: the command byte, then each value narrowed to a byte (a text as
    // its UTF-8 bytes).
    private static void queue(Device d, int command, Object... values) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(command);
        for (Object v : values) {
            if (v instanceof Number) {
                frame.write(((Number) v).intValue());
            } else {
                frame.writeBytes(v.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        d.queue.add(frame.toByteArray());
    }

    // A setting or action: its values are recorded under its key and sent in one frame.
    private static int command(String id, String key, int command, Object... values) {
        Device d = devices.get(id);
        if (d == null) {
            return -1;
        }
        d.settings.put(key, values.length == 1 ? values[0] : Arrays.asList(values));
        queue(d, command, values);
        return 0;
    }

    public static int HFReset(String id, String name) {
        Device d = devices.get(id);
        if (d == null) {
            return -1;
        }
        d.settings.clear();
        queue(d, 0x20, name);
        return 0;
    }

    public static int HFSetVolume(String id, int v) {
        return command(id, "volume", 0x01, v);
    }

    public static int HFSetMute(String id, int v) {
        return command(id, "mute", 0x02, v);
    }

    public static int HFSetENR(String id, int v) {
        return command(id, "enr", 0x03, v);
    }

    public static int HFSetEPD(String id, double v) {
        return command(id, "epd", 0x04, v);
    }

    public static int HFSetISS(String id, int v) {
        return command(id, "iss", 0x05, v);
    }

    public static int HFSetWindLevel(String id, int v) {
        return command(id, "wind_level", 0x06, v);
    }

    public static int HFSetTune(String id, int index, int a, int b, int c, int d, int e, int f) {
        return command(id, "set_tune", 0x07, index, a, b, c, d, e, f);
    }

    public static int HFAutoFit(String id, int index, int a, int b, int c, int d, int e) {
        return command(id, "auto_fit", 0x08, index, a, b, c, d, e);
    }

    public static int HFAutoFitAll(String id, int index, int a, int b, int c, int d, int e) {
        return command(id, "auto_fit_all", 0x09, index, a, b, c, d, e);
    }

    public static int HFAutoFitCustom(String id, int index, int a, int b, int c, int d, int e, int f,
                                      int g, int h, int i) {
        return command(id, "auto_fit_custom", 0x0A, index, a, b, c, d, e, f, g, h, i);
    }

    public static int HFAutoFitCustomAll(String id, int index, int a, int b, int c, int d, int e, int f,
                                         int g, int h, int i) {
        return command(id, "auto_fit_custom_all", 0x0B, index, a, b, c, d, e, f, g, h, i);
    }

    public static int HFFullTest(String id, String name) {
        return command(id, "full_test", 0x0C, name);
    }

    public static int HFProfileRead(String id) {
        return command(id, "profile_read", 0x0D);
    }

    public static int HFSetCurrentProgramIndex(String id, int index) {
        return command(id, "current_program", 0x0E, index);
    }

    public static int HFSwitchProgram(String id, int index) {
        return command(id, "program", 0x0F, index);
    }

    public static int HFNoticeCurrentProgram(String id, int index) {
        return command(id, "noticed_program", 0x10, index);
    }

    public static int HFTune(String id, int frequency, int db, int duration) {
        return command(id, "tune", 0x11, frequency, db, duration);
    }

    public static int HFTuneActive(String id) {
        return command(id, "tune_active", 0x12);
    }

    public static int HFAlertTunePlay(String id) {
        return command(id, "alert_tune", 0x13);
    }
}
