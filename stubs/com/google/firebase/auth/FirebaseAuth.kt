// Stand-in for Firebase Authentication (Firebase can't be had here): it keeps the signed-in user in
// memory, and the user issues its uid and ID tokens itself. Sign-in members are added as callers need them.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        internal set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String = UUID.randomUUID().toString().replace("-", "").take(28)) {
    @Volatile
    private var idToken: String? = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val token = idToken.takeUnless { forceRefresh } ?: "$uid.${UUID.randomUUID()}".also { idToken = it }
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)
