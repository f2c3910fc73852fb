/*
 * Stand-in for the WebView plugin's classes under the release build's short names (not served
 * here): l_2 the plugin's API, whose a_3.c is the instance manager d_2 that keeps each instance
 * under its Dart-side id; s_2 and y_2 hold what they are made with.
 */
package J0

class l_2 {
    @JvmField val a_3 = a_2()
}

class a_2 {
    @JvmField val c: Any = d_2()
}

class d_2 {
    @JvmField val instances = HashMap<Long, Any>()

    fun a(id: Long, instance: Any) {
        instances[id] = instance
    }
}

class s_2(@JvmField val host: l_2)

class y_2(@JvmField val name: String, @JvmField val host: l_2)
