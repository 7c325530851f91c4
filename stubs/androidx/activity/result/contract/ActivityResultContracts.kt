// Stand-in for androidx.activity.result.contract (an AAR, not on Maven Central): there is no
// system permission dialog here, so a permission request is answered from the permission state
// the context holds (Robolectric's grants on a test run).
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

abstract class ActivityResultContract<I, O> {
    abstract fun answer(context: Context, input: I): O
}

class ActivityResultContracts private constructor() {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String) =
            ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun answer(context: Context, input: Array<String>) =
            input.associateWith { RequestPermission().answer(context, it) }
    }
}
