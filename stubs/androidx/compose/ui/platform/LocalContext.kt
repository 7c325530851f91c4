// Stand-in for Compose's Android-only LocalContext (desktop Compose has none): setContent provides
// the activity here.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
