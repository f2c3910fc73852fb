/*
 * Stand-in for androidx.core's ActivityCompat (not served here): it inherits ContextCompat's
 * checkSelfPermission.
 */
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
