/*
 * Stand-in for the WebView plugin's data-URL reader under the release build's short name (not
 * served here): the payload of a data: URL, base64 or percent-encoded, as bytes.
 */
package a

import java.net.URLDecoder
import java.util.Base64

object a_2 {
    fun p(url: String): ByteArray {
        val comma = url.indexOf(',')
        val payload = url.substring(comma + 1)
        if (url.substring(0, comma).endsWith(";base64")) {
            return Base64.getDecoder().decode(payload)
        }
        return URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
    }
}
