// Stand-in for androidx.activity.compose (an AAR, not on Maven Central): setContent records the
// content on the ComponentActivity with LocalContext, LocalLifecycleOwner and
// LocalViewModelStoreOwner provided; BackHandler registers on that activity; the result launcher
// answers from the permission state (see ActivityResultContracts).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    val activity = LocalContext.current as? ComponentActivity
    DisposableEffect(activity) {
        activity?.backCallbacks?.add(callback)
        onDispose { activity?.backCallbacks?.remove(callback) }
    }
}

/** O is the result type that the launch hands to the onResult given to the remember call. */
class ManagedActivityResultLauncher<I, O>(private val onLaunch: (I) -> Unit) {
    fun launch(input: I) = onLaunch(input)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(context) {
        ManagedActivityResultLauncher { input -> currentOnResult.value(currentContract.value.answer(context, input)) }
    }
}
