/*
 * Stand-in for the Flutter engine's view-type check under the release build's short name (the
 * host program, not served here).
 */
package K0

import android.view.View

interface b_2 {
    fun a(view: View): Boolean
}
