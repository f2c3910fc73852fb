/*
 * Stand-in for the Flutter engine's message interfaces under the release build's short names
 * (the host program, not served here): c_2 a message handler, b_2 a reply, l_2 a method-call
 * handler.
 */
package C0

interface c_2 {
    fun d(message: Any?, reply: b_2)
}

interface b_2 {
    fun b(reply: Any?)
}

interface l_2 {
    fun h(call: B0.g_2, reply: B0.p_2)
}
