/*
 * Stand-in for the WebView plugin's WebSettings switch under the release build's short name (not
 * served here): c_2.i sets the JavaScript flag.
 */
package B0

import android.webkit.WebSettings

object c_2 {
    fun i(settings: WebSettings, enabled: Boolean) {
        settings.javaScriptEnabled = enabled
    }
}
