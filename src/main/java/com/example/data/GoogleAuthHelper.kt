/*
 * Signs the app user in with a Google account and signs them out again, reporting back through
 * callbacks. The sign-in coroutine asks Credential Manager for a Google ID token credential and
 * turns that token into a Firebase credential. It then signs in fresh, links the credential to the
 * current user, or, on a collision, signs in to the user that owns it. A run ends with onSuccess,
 * or onError with a message, and onComplete runs last in every case, cancellation included, so
 * callers can clear a busy indicator there. Sign-out ends the Firebase session at once and clears
 * Credential Manager state inside the given scope.
 */
package com.example.data

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Optional Google sign-in: Credential Manager picks the Google account, and its ID token is linked
 * to the current (anonymous) Firebase user, or signs in to the user that already holds it.
 */
object GoogleAuthHelper {
    fun onGoogleSignInClicked(
        context: Context,
        credentialManager: CredentialManager,
        coroutineScope: CoroutineScope,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        // All three callbacks run inside this coroutine, on the dispatcher of the scope passed in.
        coroutineScope.launch {
            try {
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    .build()
                val response = credentialManager.getCredential(context, GetCredentialRequest(listOf(googleIdOption)))
                val credential = response.credential
                // Any credential other than a Google ID token custom credential ends the attempt
                // with an error and no sign-in.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    onError("Unexpected credential type.")
                    return@launch
                }
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // Only the ID token is used, so the access token argument is null.
                val firebaseCredential = GoogleAuthProvider.getCredential(googleCredential.idToken, null)
                val auth = Firebase.auth
                val user = auth.currentUser
                if (user == null) {
                    auth.signInWithCredential(firebaseCredential).await()
                } else {
                    try {
                        // Linking keeps the current uid, so data written while the user was
                        // anonymous stays with the account.
                        user.linkWithCredential(firebaseCredential).await()
                    } catch (e: FirebaseAuthUserCollisionException) {
                        // The Google account already belongs to another user: sign in to that one.
                        auth.signInWithCredential(firebaseCredential).await()
                    }
                }
                onSuccess()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of showing up
                // as a sign-in error; the finally block still calls onComplete.
                throw e
            } catch (e: GetCredentialException) {
                // Credential Manager failures, including the user dismissing the picker, land
                // here; the fallback text covers a null message.
                onError(e.message ?: "Google sign-in was cancelled.")
            } catch (e: Exception) {
                onError(e.message ?: "Google sign-in failed.")
            } finally {
                onComplete()
            }
        }
    }

    fun signOut(
        credentialManager: CredentialManager,
        coroutineScope: CoroutineScope,
        onComplete: () -> Unit
    ) {
        // Firebase sign-out runs synchronously before the launch, so auth state listeners see a
        // null user even if the scope is cancelled before the coroutine starts.
        Firebase.auth.signOut()
        coroutineScope.launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            } finally {
                // onComplete runs even when clearing the credential state throws; that exception
                // still reaches the scope.
                onComplete()
            }
        }
    }
}
