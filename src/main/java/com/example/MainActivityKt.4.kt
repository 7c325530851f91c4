package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import com.example.data.GoogleAuthHelper
import com.example.ui.LoadMarketViewModel
import kotlinx.coroutines.CoroutineScope

private fun onGoogleSignInClick(
    context: Context,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    isAuthBusyState: MutableState<Boolean>,
    viewModel: LoadMarketViewModel
) {
    // Ignore clicks while a sign-in or sign-out is already running
    if (!isAuthBusyState.value) {
        // Set busy before the async call starts so a second tap during the request is ignored; the
        // callbacks below release it.
        isAuthBusyState.value = true
        GoogleAuthHelper.onGoogleSignInClicked(
            context = context,
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            onSuccess = { onSignInSuccess(viewModel, isAuthBusyState) },
            onError = { error -> onSignInError(viewModel, isAuthBusyState, error) },
            onComplete = { isAuthBusyState.value = false }
        )
    }
}

private fun onSignInSuccess(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>) {
    isAuthBusyState.value = false
    viewModel.onGoogleAuthUpdated()
    viewModel.showMessage("Signed in with Google (optional)")
}

private fun onSignInError(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>, error: String) {
    isAuthBusyState.value = false
    viewModel.showMessage(error)
}

private fun onSignOutClick(
    viewModel: LoadMarketViewModel,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    isAuthBusyState: MutableState<Boolean>
) {
    // Ignore clicks while a sign-in or sign-out is already running
    if (!isAuthBusyState.value) {
        isAuthBusyState.value = true
        // Runs before the credential state is cleared, while the busy flag already blocks other
        // sign-in or sign-out taps.
        viewModel.prepareSignOut()
        GoogleAuthHelper.signOut(
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            onComplete = { onSignOutSuccess(viewModel, isAuthBusyState) }
        )
    }
}

private fun onSignOutSuccess(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>) {
    // Sign-out passes only this callback, so this is the one place the busy flag is released after
    // signing out.
    isAuthBusyState.value = false
    viewModel.showMessage("Signed out of Google.")
}
