/*
 * Stand-in for the WebView plugin's error wrapper under the release build's short name (not
 * served here): the reply list for a failed call.
 */
package p1

object a_2 {
    fun z(ex: Throwable): List<Any?> = listOf(ex.javaClass.simpleName, ex.message, ex.cause?.toString())
}
