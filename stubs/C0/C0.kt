/*
 * Stand-in for the Flutter engine's message interfaces under the release build's short names
 * (the host program, not served here): c_2 a message handler, b_2 a reply.
 */
package C0

interface c_2 {
    fun d(message: Any?, reply: b_2)
}

interface b_2 {
    fun b(reply: Any?)
}
