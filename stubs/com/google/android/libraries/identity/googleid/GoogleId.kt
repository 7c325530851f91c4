// Stand-in for Google's ID token library (googleid, an AAR that can't be had here): the Google ID request
// option and the credential the Credential Manager stand-in answers it with. Only the members used.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential

class GetGoogleIdOption private constructor(serverClientId: String) : CredentialOption(
    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
    Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId) }
) {
    class Builder {
        private var serverClientId = ""

        fun setServerClientId(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId.also { require(it.isNotBlank()) })
    }
}

class GoogleIdTokenCredential(val id: String, val idToken: String, val displayName: String?) : CustomCredential(
    TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
    Bundle().apply {
        putString(BUNDLE_KEY_ID, id)
        putString(BUNDLE_KEY_ID_TOKEN, idToken)
        putString(BUNDLE_KEY_DISPLAY_NAME, displayName)
    }
) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val BUNDLE_KEY_ID = "id"
        internal const val BUNDLE_KEY_ID_TOKEN = "id_token"
        internal const val BUNDLE_KEY_DISPLAY_NAME = "display_name"
        internal const val BUNDLE_KEY_SERVER_CLIENT_ID = "server_client_id"

        /**
         * Here a missing id or token throws IllegalArgumentException from requireNotNull, whereas
         * the library's createFrom reports unreadable data as GoogleIdTokenParsingException.
         */
        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            requireNotNull(data.getString(BUNDLE_KEY_ID)),
            requireNotNull(data.getString(BUNDLE_KEY_ID_TOKEN)),
            data.getString(BUNDLE_KEY_DISPLAY_NAME)
        )
    }
}
