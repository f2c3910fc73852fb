/*
 * Stand-in for the Flutter engine's key-event response handler under the release build's short
 * name (the host program, not served here): it gets whether the key event was handled.
 */
package t0

interface w_2 {
    fun a(handled: Boolean)
}
