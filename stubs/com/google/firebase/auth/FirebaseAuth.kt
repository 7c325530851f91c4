// Stand-in for Firebase Authentication (Firebase can't be had here): it keeps the signed-in user in
// memory, and the user issues its uid and ID tokens itself. Anonymous sign-in makes a new user; a Google
// credential (the unsigned ID token the Credential Manager stand-in issues) is read for the account's
// e-mail and name, and one Google account belongs to at most one user, as in Firebase.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        internal set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    internal val usersByGoogleAccount = ConcurrentHashMap<String, FirebaseUser>()

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** The listener hears the current state at once, then every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser())

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = GoogleAccount.of(credential)
        return signIn(usersByGoogleAccount.getOrPut(account.sub) { FirebaseUser().also { account.applyTo(it) } })
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String = UUID.randomUUID().toString().replace("-", "").take(28)) {
    @Volatile
    private var idToken: String? = null

    @Volatile
    var email: String? = null
        internal set

    @Volatile
    var displayName: String? = null
        internal set

    val isAnonymous: Boolean get() = email == null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val token = idToken.takeUnless { forceRefresh } ?: "$uid.${UUID.randomUUID()}".also { idToken = it }
        return Tasks.forResult(GetTokenResult(token))
    }

    /** Adds the Google account to this user; fails if another user already holds it. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = GoogleAccount.of(credential)
        val owner = FirebaseAuth.getInstance().usersByGoogleAccount.putIfAbsent(account.sub, this)
        if (owner != null && owner !== this) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException("This credential is already associated with a different user account.")
            )
        }
        account.applyTo(this)
        return Tasks.forResult(AuthResult(this))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String, internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", requireNotNull(idToken) { "idToken is required" })
}

class FirebaseAuthUserCollisionException(message: String) : Exception(message)

/** The claims of a Google ID token: a JWT whose middle part is base64url JSON. */
private class GoogleAccount(val sub: String, val email: String, val name: String?) {
    fun applyTo(user: FirebaseUser) {
        user.email = email
        user.displayName = name
    }

    companion object {
        fun of(credential: AuthCredential): GoogleAccount {
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken.split('.')[1])))
            return GoogleAccount(claims.getString("sub"), claims.getString("email"), claims.optString("name").ifBlank { null })
        }
    }
}
