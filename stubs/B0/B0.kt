/*
 * Stand-in for the Flutter engine's and the WebView plugin's classes under the release build's
 * short names (not served here): g_2 a method call (f the name, g the arguments), p_2 its result
 * (d a success, b an error, c not implemented), c_2.i the WebSettings JavaScript switch.
 */
package B0

import android.webkit.WebSettings

class g_2(@JvmField val f: String, @JvmField val g: Any?)

interface p_2 {
    fun d(result: Any?)

    fun b(code: String, message: String?, details: Any?)

    fun c()
}

object c_2 {
    fun i(settings: WebSettings, enabled: Boolean) {
        settings.javaScriptEnabled = enabled
    }
}
