// Stand-in for androidx.core.content.ContextCompat (an AAR, not on Maven Central): only the
// permission check the app calls.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
