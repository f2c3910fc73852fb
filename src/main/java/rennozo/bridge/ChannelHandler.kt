/*
 * Routes platform callbacks and Flutter method calls either to Android WebView objects or to a
 * native library reached through NDKHelper. Each ChannelHandler is built with a kind and a target.
 * a and b use the target directly. d switches on kind, unpacks a positional argument list and
 * answers through the reply it is given. onMethodCall treats the target as an HFNativeBridge.
 * Method calls share the static HFNativeBridge.devices map, keyed by device id: allocate_device
 * must run first for an id, most other methods look the id up and answer no_device without it, and
 * free_device removes the entry again.
 */
package rennozo.bridge

import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import com.kxwxm.ear_magic.NDKHelper
import com.solreza.flutter.ha03.hag3.HFDevice
import com.solreza.flutter.ha03.hag3.HFNativeBridge
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException

/**
 * One handler class serves several callback roles. kind picks the branch in d, and target holds a
 * different type per role: a class array for a, another ChannelHandler for b, a J0.l_2 for kinds 5
 * and 7, and the HFNativeBridge for onMethodCall.
 */
class ChannelHandler(
    val kind: Int,
    val target: Any?
) : C0.c_2,
    C0.b_2,
    K0.b_2,
    MethodChannel.MethodCallHandler {
    /**
     * Reports whether the view is an instance of at least one class in the target array, so a
     * subclass of a listed type also matches. An empty array gives false. A target that is not an
     * Array<Class<*>> throws ClassCastException here instead of returning.
     */
    override fun a(view: View): Boolean {
        for (type in target as Array<Class<*>>) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun b(reply: Any?) {
        // handled stays false when the reply is null, and also when the JSONObject has no
        // "handled" boolean, because getBoolean then throws JSONException, which is only logged.
        // In both cases the false value is still forwarded to the inner handler's target.
        var handled = false
        if (reply != null) {
            try {
                // Only JSONException is caught, so a non-null reply that is not a JSONObject
                // throws ClassCastException out of b, and nothing is forwarded.
                val json = reply as JSONObject
                handled = json.getBoolean("handled")
            } catch (ex: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $ex")
            }
        }
        ((target as ChannelHandler).target as t0.w_2).a(handled)
    }

    /**
     * Every branch reads its arguments by position from a List and casts them before the try. A
     * message of the wrong shape therefore throws out of d before any reply is sent. On success
     * the reply is a one-element list holding the result, or null for calls with no result. Any
     * Throwable thrown inside the try is passed to p1.a_2.z, and its return value is sent as the
     * reply instead.
     */
    override fun d(message: Any?, reply: C0.b_2) {
        when(kind) {
            2 -> {
                // sendToTarget hands the Message to the Handler it was obtained for, so element 0
                // must be a Message built with a target Handler.
                val hit = (message as List<Any?>)[0] as Message
                val wrapped = try {
                    hit.sendToTarget()
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            3 -> {
                val cert = (message as List<Any?>)[0] as Certificate
                val wrapped = try {
                    val encoded = try {
                        // The checked CertificateEncodingException becomes a RuntimeException so
                        // that the surrounding Throwable catch turns it into the same error reply
                        // as any other failure.
                        cert.encoded
                    } catch (ex: CertificateEncodingException) {
                        throw RuntimeException(ex)
                    }
                    listOf(encoded)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            4 -> {
                val callback = (message as List<Any?>)[0] as WebChromeClient.CustomViewCallback
                val wrapped = try {
                    callback.onCustomViewHidden()
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            5 -> {
                // Kinds 5 and 7 both need the target to be a J0.l_2 and its a_3.c to be a J0.d_2.
                // The callback id in element 0 must arrive as a Long, so an Integer element fails
                // the cast.
                val host = target as J0.l_2
                val callbackId = (message as List<Any?>)[0] as Long
                val wrapped = try {
                    (host.a_3.c as J0.d_2).a(callbackId, J0.s_2(host))
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            6 -> {
                val m = message as List<Any?>
                // Element order is fixed: callback, origin string, allow flag, retain flag. The
                // values go to GeolocationPermissions.Callback.invoke in that same order.
                val callback = m[0] as GeolocationPermissions.Callback
                val url = m[1] as String
                val allow = m[2] as Boolean
                val remember = m[3] as Boolean
                val wrapped = try {
                    callback.invoke(url, allow, remember)
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            7 -> {
                val host = target as J0.l_2
                val m = message as List<Any?>
                val callbackId = m[0] as Long
                val result = m[1] as String
                // Same as kind 5, except that element 1 is a String that is passed into J0.y_2
                // together with the host.
                val wrapped = try {
                    (host.a_3.c as J0.d_2).a(callbackId, J0.y_2(result, host))
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            8 -> {
                val m = message as List<Any?>
                // Element 0 must be the WebSettings instance and element 1 a Boolean; both are
                // handed to B0.c_2.i unchanged.
                val settings = m[0] as WebSettings
                val enabled = m[1] as Boolean
                val wrapped = try {
                    B0.c_2.i(settings, enabled)
                    listOf(null)
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
            else -> {
                // Every kind other than 2 through 8 lands here, including 0, 1 and any larger
                // number. Element 0 must be a String, and the value returned by a.a_2.p becomes
                // the single list element.
                val dataUrl = (message as List<Any?>)[0] as String
                val wrapped = try {
                    listOf(a.a_2.p(dataUrl))
                } catch (ex: Throwable) {
                    p1.a_2.z(ex)
                }
                reply.b(wrapped)
            }
        }
    }

    /**
     * Each branch reads named keys from call.arguments, which must be a Map. A missing required
     * key fails the !! check, and a value of the wrong type fails its cast; both throw out of this
     * method without calling reply. Every known method that returns normally answers reply exactly
     * once.
     */
    override fun onMethodCall(call: MethodCall, reply: MethodChannel.Result) {
        val manager = target as HFNativeBridge
        // ret only carries the native result from the call to reply.success; it is not read after
        // the when.
        var ret: Any? = null
        val method = call.method
        // Every incoming method name is logged at debug level under the tag HFL, including unknown
        // names.
        Log.d("HFL", "########### method call:" + method)
        when (method) {
            "allocate_device" ->
            {
                // toString means a numeric id sent from Dart is used as its decimal text. For
                // example, 7 becomes the key "7", the same key as a call that sends the string
                // "7".
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                // A repeated allocate for an id that already has a device sends no event, and the
                // caller gets an error.
                if (HFNativeBridge.devices.get(deviceId) == null) {
                    val device = HFDevice()
                    device.deviceID = deviceId
                    // The reply goes out before the device is stored and before the event, so the
                    // caller already has the native result if emitting the event throws.
                    reply.success(NDKHelper.HFAllocateDevice(deviceId))
                    // The event map sent on HFNativeBridge.eventSink carries type 0 and the id
                    // that was just allocated.
                    val args = HashMap<String, Any>()
                    args["type"] = 0
                    args["device_id"] = deviceId
                    HFNativeBridge.devices[deviceId] = device
                    HFNativeBridge.eventSink.success(args)
                } else {
                    reply.error("device_exists", deviceId, null)
                }
            }
            "free_device" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                // Every per-device call replies with an error and returns when no device exists
                // for the id.
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // The device leaves the map before the native free, so it is gone even if
                // HFFreeDevice throws.
                HFNativeBridge.devices.remove(deviceId)
                // deviceID was set to the map key when the device was allocated, so the native
                // free receives the same id string the caller sent.
                ret = NDKHelper.HFFreeDevice(device.deviceID)
                reply.success(ret)
            }
            "fn_kr_ha_parse_ble_notify" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // "data" is read as a nullable List<Int> and turned into bytes by
                // manager.listToByte before the native parse. The entry may be absent, in which
                // case null is passed to listToByte.
                val data = manager.listToByte((call.arguments as Map<String, Any?>)["data"] as List<Int>?)
                ret = NDKHelper.HFParseBLENotify(device.deviceID, data)
                reply.success(ret)
            }
            "fn_kr_ha_connect_parse" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val data = manager.listToByte((call.arguments as Map<String, Any?>)["data"] as List<Int>?)
                ret = NDKHelper.HFConnectParse(device.deviceID, data)
                reply.success(ret)
            }
            "fn_kr_ha_profile_read" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFProfileRead(device.deviceID)
                reply.success(ret)
            }
            "fn_kr_ha_profile_parse" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val data = manager.listToByte((call.arguments as Map<String, Any?>)["data"] as List<Int>?)
                ret = NDKHelper.HFProfileParse(device.deviceID, data)
                reply.success(ret)
            }
            "update" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // The device dump JSON as a map, without BigDecimal numbers; a null dump gives null.
                ret = device.dump()
                reply.success(ret)
            }
            "fn_kr_get_device_name" -> {
                // This is the only device method that needs no allocated device. It takes a
                // required "name" key and returns the native result for that name.
                ret = NDKHelper.HFKrGetDeviceName((call.arguments as Map<String, Any>)["name"]!!.toString())
                reply.success(ret)
            }
            "set_volume" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Flutter's standard codec sends small Dart ints as Integer, so the "as Int" cast
                // holds. A value outside the 32-bit range arrives as a Long and fails the cast.
                val volume = (call.arguments as Map<String, Any>)["data"] as Int
                ret = NDKHelper.HFSetVolume(device.deviceID, volume)
                reply.success(ret)
            }
            "mute" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val value = (call.arguments as Map<String, Any>)["data"] as Int
                ret = NDKHelper.HFSetMute(device.deviceID, value)
                reply.success(ret)
            }
            "set_enr" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val value = (call.arguments as Map<String, Any?>)["data"] as Int
                ret = NDKHelper.HFSetENR(device.deviceID, value)
                reply.success(ret)
            }
            "set_epd" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Unlike the neighbouring setters, "data" must arrive as a Double. A Dart int such
                // as 3 arrives as Integer and throws ClassCastException, while 3.0 passes.
                val value = (call.arguments as Map<String, Any?>)["data"] as Double
                ret = NDKHelper.HFSetEPD(device.deviceID, value)
                reply.success(ret)
            }
            "set_wind_level" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val value = (call.arguments as Map<String, Any?>)["data"] as Int
                ret = NDKHelper.HFSetWindLevel(device.deviceID, value)
                reply.success(ret)
            }
            "set_iss_level" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val value = (call.arguments as Map<String, Any?>)["data"] as Int
                ret = NDKHelper.HFSetISS(device.deviceID, value)
                reply.success(ret)
            }
            "set_tune" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Keys a, b, c fill la, lb, lc and keys d, e, f fill ra, rb, rc. All six and
                // "index" are required Ints, and they are passed in that order after the device
                // id.
                val program = (call.arguments as Map<String, Any?>)["index"] as Int
                val la = (call.arguments as Map<String, Any?>)["a"] as Int
                val lb = (call.arguments as Map<String, Any?>)["b"] as Int
                val lc = (call.arguments as Map<String, Any?>)["c"] as Int
                val ra = (call.arguments as Map<String, Any?>)["d"] as Int
                val rb = (call.arguments as Map<String, Any?>)["e"] as Int
                val rc = (call.arguments as Map<String, Any?>)["f"] as Int
                ret = NDKHelper.HFSetTune(
                    device.deviceID,
                    program,
                    la, lb, lc,
                    ra, rb, rc
                )
                reply.success(ret)
            }
            "auto_fit" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // auto_fit reads only keys a through e, so five values follow the index. Any "f"
                // in the arguments is ignored.
                val program = (call.arguments as Map<String, Any?>)["index"] as Int
                val la = (call.arguments as Map<String, Any?>)["a"] as Int
                val lb = (call.arguments as Map<String, Any?>)["b"] as Int
                val lc = (call.arguments as Map<String, Any?>)["c"] as Int
                val ra = (call.arguments as Map<String, Any?>)["d"] as Int
                val rb = (call.arguments as Map<String, Any?>)["e"] as Int
                ret = NDKHelper.HFAutoFit(
                    device.deviceID,
                    program,
                    la, lb, lc,
                    ra, rb
                )
                reply.success(ret)
            }
            "auto_fit_all" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Reads the same five keys as auto_fit and passes them in the same order, but
                // calls HFAutoFitAll.
                val program = (call.arguments as Map<String, Any?>)["index"] as Int
                val la = (call.arguments as Map<String, Any?>)["a"] as Int
                val lb = (call.arguments as Map<String, Any?>)["b"] as Int
                val lc = (call.arguments as Map<String, Any?>)["c"] as Int
                val ra = (call.arguments as Map<String, Any?>)["d"] as Int
                val rb = (call.arguments as Map<String, Any?>)["e"] as Int
                ret = NDKHelper.HFAutoFitAll(
                    device.deviceID,
                    program,
                    la, lb, lc,
                    ra, rb
                )
                reply.success(ret)
            }
            "auto_fit_custom" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // The custom fits read ten values, keys a through i, after the index. Keys g, h, i
                // fill lda, ldb, ldc, which are passed last.
                val program = (call.arguments as Map<String, Any?>)["index"] as Int
                val la = (call.arguments as Map<String, Any?>)["a"] as Int
                val lb = (call.arguments as Map<String, Any?>)["b"] as Int
                val lc = (call.arguments as Map<String, Any?>)["c"] as Int
                val ra = (call.arguments as Map<String, Any?>)["d"] as Int
                val rb = (call.arguments as Map<String, Any?>)["e"] as Int
                val rc = (call.arguments as Map<String, Any?>)["f"] as Int
                val lda = (call.arguments as Map<String, Any?>)["g"] as Int
                val ldb = (call.arguments as Map<String, Any?>)["h"] as Int
                val ldc = (call.arguments as Map<String, Any?>)["i"] as Int
                ret = NDKHelper.HFAutoFitCustom(
                        device.deviceID,
                        program,
                        la, lb, lc,
                        ra, rb, rc,
                        lda, ldb, ldc
                    )
                reply.success(ret)
            }
            "auto_fit_custom_all" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Same keys and argument order as auto_fit_custom, but the values go to
                // HFAutoFitCustomAll.
                val program = (call.arguments as Map<String, Any?>)["index"] as Int
                val la = (call.arguments as Map<String, Any?>)["a"] as Int
                val lb = (call.arguments as Map<String, Any?>)["b"] as Int
                val lc = (call.arguments as Map<String, Any?>)["c"] as Int
                val ra = (call.arguments as Map<String, Any?>)["d"] as Int
                val rb = (call.arguments as Map<String, Any?>)["e"] as Int
                val rc = (call.arguments as Map<String, Any?>)["f"] as Int
                val lda = (call.arguments as Map<String, Any?>)["g"] as Int
                val ldb = (call.arguments as Map<String, Any?>)["h"] as Int
                val ldc = (call.arguments as Map<String, Any?>)["i"] as Int
                ret = NDKHelper.HFAutoFitCustomAll(
                    device.deviceID,
                    program,
                    la, lb, lc,
                    ra, rb, rc,
                    lda, ldb, ldc
                )
                reply.success(ret)
            }
            "reset" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                // device_name is required and read before the device lookup, so a missing name
                // throws even when the id is unknown.
                val name = (call.arguments as Map<String, Any?>)["device_name"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFReset(device.deviceID, name)
                reply.success(ret)
            }
            "full_test" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                // As in reset, a missing device_name throws before the no_device check can answer.
                val name = (call.arguments as Map<String, Any?>)["device_name"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFFullTest(device.deviceID, name)
                reply.success(ret)
            }
            "get_conn_step_size" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFGetConnStepPackageSize(device.deviceID)
                reply.success(ret)
            }
            "pull_data" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // The count comes from HFKGetQueueSize, while get_queue_size below asks
                // HFGetQueueSize. These are separate native calls.
                val size = NDKHelper.HFKGetQueueSize(device.deviceID)
                val list = ArrayList<ByteArray>()
                // Entries are fetched by index from 0 to size minus 1, and null entries are
                // dropped. For example, a size of 3 where entry 1 is null replies with two byte
                // arrays. A size of 0 or less gives an empty list.
                for (i in 0 until size) {
                    val datas = NDKHelper.HFGetQueueData(device.deviceID, i)
                    if (datas != null) {
                        list.add(datas)
                    }
                }
                // The list is sent as the reply instead of ret, so ret stays null in this branch.
                reply.success(list)
            }
            "set_current_program_index" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val tuneIndex = (call.arguments as Map<String, Any?>)["index"] as Int
                ret = NDKHelper.HFSetCurrentProgramIndex(device.deviceID, tuneIndex)
                reply.success(ret)
            }
            "tune_active" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFTuneActive(device.deviceID)
                reply.success(ret)
            }
            "tune" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val frequency = (call.arguments as Map<String, Any?>)["frequency"] as Int
                val db = (call.arguments as Map<String, Any?>)["db"] as Int
                val duration = (call.arguments as Map<String, Any?>)["duration"] as Int
                ret = NDKHelper.HFTune(device.deviceID, frequency, db, duration)
                reply.success(ret)
            }
            "switch_program" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val index = (call.arguments as Map<String, Any?>)["index"] as Int
                ret = NDKHelper.HFSwitchProgram(device.deviceID, index)
                reply.success(ret)
            }
            "get_queue_size" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                // Replies with the native HFGetQueueSize result for the device.
                ret = NDKHelper.HFGetQueueSize(device.deviceID)
                reply.success(ret)
            }
            "notice_current_program" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                val tuneIndex = (call.arguments as Map<String, Any?>)["index"] as Int
                ret = NDKHelper.HFNoticeCurrentProgram(device.deviceID, tuneIndex)
                reply.success(ret)
            }
            "alert_tune_play" -> {
                val deviceId = (call.arguments as Map<String, Any>)["device_id"]!!.toString()
                val device = HFNativeBridge.devices[deviceId]
                    ?: return reply.error("no_device", deviceId, null)
                ret = NDKHelper.HFAlertTunePlay(device.deviceID)
                reply.success(ret)
            }
            "start_voice_detect" -> {
                // Voice detection works on the manager, not on a device, so no device_id is
                // needed. The reply is always 1 once startRecord returns.
                manager.startRecord()
                reply.success(1)
                return
            }
            "stop_voice_detect" -> {
                manager.stopRecord()
                reply.success(1)
                return
            }
            "get_db" -> {
                // Replies with whatever manager.db currently holds; nothing in this method updates
                // it.
                reply.success(manager.db)
                return
            }
            else -> {
                // Unknown method names are logged at error level under the tag TAG and answered
                // with notImplemented.
                Log.e("TAG", "method miss " + method)
                reply.notImplemented()
            }
        }
    }
}
