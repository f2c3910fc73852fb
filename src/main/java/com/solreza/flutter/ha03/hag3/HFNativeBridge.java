/*
 * Connects Flutter to the native device library. A method-channel handler finds an HFDevice by the
 * device_id argument, forwards the call and, in most branches, replies with the native int; an
 * event channel announces each new allocation. getInstance(Context) must run first: building the
 * single instance stores the context, copies the bundled lib.bin asset into the app's files
 * directory, gives that directory to native code and creates the device map. setChannel then
 * installs both handlers, and allocate_device must come before any call that names the device. A
 * microphone meter, started and stopped through the same channel, keeps a decibel level in db for
 * get_db.
 */
package com.solreza.flutter.ha03.hag3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kxwxm.ear_magic.NDKHelper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HFNativeBridge extends Activity
{
    static final String LogTag = "HFL";
    static final String CHANNEL = "com.solreza.channel/method";
    static final String CHANNEL2 = "com.solreza.channel/event";

    /**
     * Set when the Dart side starts listening and kept after a cancel; allocate_device sends its
     * event through it.
     */
    public static EventChannel.EventSink eventSink;
    public static MethodChannel methodChannel;
    public static EventChannel eventChannel;

    private static HFNativeBridge singleton = null;
    /**
     * Static and shared. The constructor stores it before copyBin reads it, and the no-argument
     * getInstance and the recorder reuse it later.
     */
    private static Context context;
    /**
     * Keyed by the device_id string. copyBin creates it, so it stays null until an instance has
     * been built.
     */
    public static HashMap<String, HFDevice> devices;

    //===============================
    private HFNativeBridge(Context context) throws IOException
    {
        // Must come before copyBin, which reads this static context to reach the assets and the
        // files directory.
        this.context = context;

        Log.d(LogTag,"new hf bridge");
        copyBin();
    }

    public static HFNativeBridge getInstance(Context r) throws IOException
    {
        // Only the first call builds the instance; a context passed on a later call is ignored.
        if(null==singleton){
            singleton = new HFNativeBridge(r);
        }
        return singleton;
    }
    public static HFNativeBridge getInstance() throws IOException
    {
        // Builds with the context stored by an earlier getInstance(Context); once the instance
        // exists it is simply returned.
        if(null==singleton){
            singleton = new HFNativeBridge(context);
        }
        return singleton;
    }

    private static void copyBin() throws IOException
    {
        InputStream myInput;

        AssetManager assetManager = context.getAssets();
        // The asset is copied on every construction and overwrites any lib.bin already in the
        // files directory.
        myInput = assetManager.open("lib.bin");
        Log.d(LogTag,"copy bin");

        OutputStream myOutput = new FileOutputStream(context.getFilesDir() + "/lib.bin");

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the asset, which ends the loop. Each pass writes only the
        // bytes actually read, so a short last chunk of 300 out of 1024 is written as 300 bytes.
        int length = myInput.read(buffer);
        while (length > 0)
        {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }

        // Close the streams
        myOutput.flush();
        myInput.close();
        myOutput.close();

        // Native code gets the path of the files directory, where lib.bin now is; the return code
        // is only logged.
        int r =  NDKHelper.HFSetDir(context.getFilesDir().getAbsolutePath());
        Log.d(LogTag,String.format("set root:%d %s",r,context.getFilesDir().getAbsolutePath()));
        // Created once per construction, and the singleton means construction happens once, so
        // registered devices live as long as the instance.
        devices = new HashMap<String,HFDevice>();

    }

    /**
     * Narrows each Integer to its low 8 bits, so a Dart list of byte values maps one to one: 255
     * becomes -1 and 256 becomes 0. A null list gives null, an empty list gives an empty array,
     * and a null element throws NullPointerException.
     */
    public byte[] listToByte(List<Integer> list) {

        if (list == null||list.size() < 0)
            return null;
        byte[] bytes = new byte[list.size()];
        int i = 0;
        Iterator<Integer> iterator = list.iterator();
        while (iterator.hasNext()) {
            Integer integer = iterator.next();
            bytes[i] = integer.byteValue();
            i++;
        }
        return bytes;

    }

    public void setChannel(MethodChannel channel , EventChannel channel2) {
        /*
            设置flutter通道
         */

        this.methodChannel = channel;
        // Both assignments write static fields, so the channels are shared across the class.
        this.eventChannel = channel2;

        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Replaced on each new listen, so events go to the latest listener.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
            }
        });

        /* 设置通道方法的回调函数
         */
        methodChannel.setMethodCallHandler((call, result) ->
        {
            // Every branch reads its keys from the argument map. A missing device_id throws
            // NullPointerException at toString before any reply is sent.
            String c = call.method;
            Map<String, Object> args = call.arguments();
            Log.d(LogTag,"########### method call:"+c);
            // Every device branch looks the device up by device_id. An unknown ID makes the branch
            // reply with an error before any native call is made.
            if (c.equals("allocate_device")) {
                /*
                * 创建 分配函数
                * */
                String deviceID = args.get("device_id").toString();
                // An ID that is already in the map is not allocated a second time; the caller gets an
                // error.
                HFDevice dev = devices.get(deviceID);
                if(null!=dev){
                    result.error("device_exists", deviceID, null);
                    return;
                }
                //创建设备分配设备
                dev = new HFDevice();
                dev.deviceID = deviceID;

                // The device goes into the map whatever the native call returns, and the reply is
                // sent before the event.
                int r = dev.allocateDevice();

                result.success(r);
                // Event type 0 with the device_id tells listeners that a device was allocated;
                // sending it needs eventSink to have been set by a listener.
                Map e = new HashMap<String,Object>();
                e.put("type",0);
                e.put("device_id",deviceID);
                devices.put(deviceID,dev);
                eventSink.success(e);

            }
            else if (c.equals("pull_data")) {
                //底层拉取数据

                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    // The error code is no_device with the ID as the message; every branch below
                    // that names a device replies the same way.
                    result.error("no_device", deviceID, null);
                    return;
                }
                // Each byte[] reaches Dart as a typed byte list; frames that came back null are
                // already left out.
                List r = dev.pullData();
                result.success(r);

            }
            else  if(c.equals("fn_kr_ha_connect_parse")){
                //底层接口封装 连接解析 params list[int]
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // data must be a list of ints; listToByte turns it into the byte array given to
                // native code.
                List l = (List) args.get("data");
                byte[] data = listToByte(l);
                int r = dev.connectParse(data);
                result.success(r);

            }
            else  if(c.equals("fn_kr_ha_profile_read")){
                //底层接口封装 profile 数据读取
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int r = dev.profileRead();
                result.success(r);
            }
            else  if(c.equals("fn_kr_ha_profile_parse")){
                //底层接口封装 profile 解析
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                List l = (List) args.get("data");
                byte[] data = listToByte(l);
                int r = dev.profileParse(data);
                result.success(r);
            }
            else  if(c.equals("fn_kr_get_device_name")){
                //底层接口封装 获取设备名
                String name = args.get("name").toString();
                // The only native call here that needs no allocated device: it takes the name
                // argument and replies with a string.
                String n = NDKHelper.HFKrGetDeviceName(name);
                result.success(n);
            }
            else if(c.equals("update")){
                //拿出设备的状态
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                Map r = dev.dump();
                result.success(r);
            }
            else if(c.equals("free_device")){
                //free设备
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // The entry is removed before the native free, so later calls with this ID get an
                // error whatever the free returns.
                devices.remove(deviceID);

                int r = dev.freeDevice();
                result.success(r);
            }
            else if (c.equals("fn_kr_ha_parse_ble_notify")){
                //底层 ble 通知解析
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                List l = (List)args.get("data");
                byte[] data = listToByte(l);
                int r = dev.parseBLENotify(data);
                result.success(r);

            }
            else if(c.equals("set_volume")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // Unboxing cast, so the value must arrive as an Integer. A Dart int beyond 32 bits
                // arrives as a Long and throws ClassCastException, and the same holds for each
                // (int) cast below.
                int v = (int)args.get("data");

                int r = dev.setVolume(v);
                result.success(r);

            }
            else if(c.equals("mute")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int m = (int)args.get("data");
                int r = dev.setMute(m);
                result.success(r);
            }
            else if(c.equals("set_enr")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int e = (int)args.get("data");
                int r = dev.setENR(e);
                result.success(r);
            }
            else if(c.equals("set_epd")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // Needs a Dart double. A whole number sent as an int, such as 3 instead of 3.0,
                // arrives as an Integer, and this cast throws ClassCastException.
                double e = (double)args.get("data");
                int r = dev.setEPD(e);
                result.success(r);
            }
            else if(c.equals("set_wind_level")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int e = (int)args.get("data");
                int r = dev.setWindLevel(e);

                result.success(r);
            }
            else if(c.equals("set_iss_level")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }


                int e = (int)args.get("data");
                int r = dev.setISS(e);
                result.success(r);
            }
            else if(c.equals("set_tune")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }


                // The keys a to f feed eq1 to eq6 in that order.
                int index =(int) args.get("index");

                int eq1 = (int)args.get("a");
                int eq2 = (int)args.get("b");
                int eq3 = (int)args.get("c");
                int eq4 = (int)args.get("d");
                int eq5 = (int)args.get("e");
                int eq6 = (int)args.get("f");
                int r = dev.setTune(index,eq1,eq2,eq3,eq4,eq5,eq6);
                result.success(r);

            }
            else if(c.equals("auto_fit")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // a to e become frequency, value, duration, vol and eq1 in the native call.
                int index =(int) args.get("index");
                int a = (int) args.get("a");
                int b = (int) args.get("b");
                int c1 = (int) args.get("c");
                int d = (int) args.get("d");
                int e = (int) args.get("e");

                int r = dev.setAutoFit(index,a,b,c1,d,e);
                result.success(r);
            }
            else if(c.equals("auto_fit_all")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int index =(int) args.get("index");
                int a = (int) args.get("a");
                int b = (int) args.get("b");
                int c1 = (int) args.get("c");
                int d = (int) args.get("d");
                int e = (int) args.get("e");
                int r = dev.setAutoFitAll(index,a,b,c1,d,e);
                result.success(r);

            }
            else if(c.equals("auto_fit_custom")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // a to i fill the nine custom values in order; auto_fit_custom_all reads the same
                // keys.
                int index =(int) args.get("index");
                int a = (int) args.get("a");
                int b = (int) args.get("b");
                int c1 = (int) args.get("c");
                int d = (int) args.get("d");
                int e = (int) args.get("e");
                int f = (int) args.get("f");
                int g = (int) args.get("g");
                int h = (int) args.get("h");
                int i = (int) args.get("i");
                int r = dev.setAutoFitCustom(index,a,b,c1,d,e,f,g,h,i);
                result.success(r);


            }
            else if(c.equals("auto_fit_custom_all")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int index =(int) args.get("index");
                int a = (int) args.get("a");
                int b = (int) args.get("b");
                int c1 = (int) args.get("c");
                int d = (int) args.get("d");
                int e = (int) args.get("e");
                int f = (int) args.get("f");
                int g = (int) args.get("g");
                int h = (int) args.get("h");
                int i = (int) args.get("i");
                int r = dev.setAutoFitCustomAll(index,a,b,c1,d,e,f,g,h,i);
                result.success(r);
            }
            else if(c.equals("reset")){
                String deviceID = args.get("device_id").toString();
                // device_name is read before the lookup, so a call without it throws
                // NullPointerException even when the ID is unknown.
                String deviceName = args.get("device_name").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }
                int r = dev.reset(deviceName);
                result.success(r);
            }
            else if(c.equals("full_test")){
                String deviceID = args.get("device_id").toString();
                String deviceName = args.get("device_name").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }


                int r = dev.fullTest(deviceName);
                result.success(r);
            }
            else if(c.equals("get_conn_step_size")){

                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int r = dev.getConnStepPackageSize();
                result.success(r);


            }
            else if(c.equals("set_current_program_index")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // This branch reads index, not data as the single-value setters above do;
                // switch_program and notice_current_program read the same key.
                int i =(int) args.get("index");
                int r = dev.setCurrentProgramIndex(i);
                result.success(r);

            }
            else if(c.equals("tune_active")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }
                int r = dev.tuneActive();
                result.success(r);

            }
            else if(c.equals("tune")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                // Three separate keys here instead of data, passed to the native call in this
                // order.
                int frequency = (int)args.get("frequency");
                int db = (int)args.get("db");
                int duration = (int)args.get("duration");

                int r = dev.tune(frequency,db,duration);
                result.success(r);

            }else if(c.equals("switch_program")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }
                int index = (int)args.get("index");
                int r = dev.switchProgram(index);
                result.success(r);

            }else if(c.equals("get_queue_size")){

                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int r =  dev.getQueueSize();
                result.success(r);
            }else if(c.equals("notice_current_program")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int index = (int)args.get("index");
                int r = dev.noticeCurrentProgram(index);

                result.success(r);

            }else if(c.equals("alert_tune_play")){
                String deviceID = args.get("device_id").toString();
                HFDevice dev = devices.get(deviceID);
                if(null==dev){
                    result.error("no_device", deviceID, null);
                    return;
                }

                int r = dev.alertTunePlay();
                result.success(r);

            }else if(c.equals("start_voice_detect")){
                // Replies 1 whether or not recording started, because startRecord returns quietly
                // when the meter is already running or the permission is missing.
                startRecord();
                result.success(1);
            }else if(c.equals("stop_voice_detect")){
                stopRecord();

                result.success(1);
            }else if(c.equals("get_db")){

                // The last level the recording thread wrote. It is 30 before any measurement and
                // keeps its last value after a stop.
                result.success(db);
            }
            else {
                // An unknown method is logged and answered as not implemented.
                Log.e("TAG", "method miss " + c);
                result.notImplemented();
            }
        });//方法结束

    }

    public void AudioRecordDemo() {

        mLock = new Object();
    }

    //采样率
    final static int SAMPLE_RATE_IN_HZ = 8000;
    //音频大小
    final static int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private static final String TAG = "AudioRecord";
    Object mLock;
    /**
     * Written by the recording thread and read by get_db; it starts at 30.
     */
    public int db = 30;

    AudioRecord mAudioRecord;

    public void startRecord() {

        // A meter that is already running is left as it is.
        if (isGetVoiceRun) {
            return;
        }

        // The cast needs the stored context to be an Activity. Without the RECORD_AUDIO grant
        // nothing starts, and no permission is requested here.
        if (ActivityCompat.checkSelfPermission((Activity)context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);
        // The thread works on its own recorder, so a later start does not share it.
        final AudioRecord record = mAudioRecord;

        //开始录音
        isGetVoiceRun = true;
        // Reads run on a new thread so that the channel handler can return at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recording starts on the new thread, and each read below waits until samples
                // arrive.
                record.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                // The loop also ends once stopRecord or a new start has replaced this recorder.
                while (isGetVoiceRun && record == mAudioRecord) {
                    //r是实际读取的数据长度，一般而言r会小于buffer size
                    int r = record.read(buffer, 0, BUFFER_SIZE);
                    // An empty read or an error code leaves the last level as it is.
                    if (r <= 0) {
                        continue;
                    }
                    // Squares are summed in a long. One square is at most 32768 squared,
                    // 1073741824, which fits in an int, but a sum over thousands of samples may
                    // not.
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < r; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    double mean = v / (double) r;

                    // This gives the mean square in decibels. If every sample is 100, the mean is
                    // 10000 and the result is 40 dB. A mean below 1, a silent buffer included,
                    // counts as 1, so silence gives 0 dB.
                    double volume = 10 * Math.log10(Math.max(mean, 1));

                    // The cast drops the fraction, so 40.9 becomes 40. Full-scale samples of 32767
                    // give about 90.
                    db = (int) volume;
                }
                // Stop and release run on this thread after the loop and act on the recorder it
                // captured.
                record.stop();
                record.release();
            }
        }).start();//开始录音
    }

    /**
     * Stops the recorder that startRecord created, if any. Clearing the field ends that recorder's
     * thread, which then releases it.
     */
    public void stopRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
        }
        mAudioRecord = null;
        // 结束录音线程，线程退出时释放 mAudioRecord
        isGetVoiceRun = false;

    }


    /**
     * Volatile so that a change made on the handler thread is seen by the recording loop.
     */
    volatile boolean isGetVoiceRun;


    /**
     * The same permission test as in startRecord, done through ContextCompat without the Activity
     * cast.
     */
    private boolean voicePermission() {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
