// Stand-in for androidx.credentials' Credential Manager (an AAR that can't be had here), with only the
// members the app calls. It plays the device's account provider: a Google ID request is answered with the
// Google account configured for this device, the system property `loadmarket.google.account` (an e-mail;
// `loadmarket.google.name` gives its display name). With none configured it throws NoCredentialException,
// as the real one does on a device without an account.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import org.json.JSONObject

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = DeviceCredentialManager
    }
}

private object DeviceCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val email = System.getProperty("loadmarket.google.account")?.trim().orEmpty()
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (email.isEmpty() || option == null) throw NoCredentialException("No credentials available")
        val name = System.getProperty("loadmarket.google.name") ?: email.substringBefore('@')
        // An unsigned JWT for the account, addressed to the requesting server client id.
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.requestData.getString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID))
            .put("sub", email.lowercase().hashCode().toUInt().toString())
            .put("email", email)
            .put("name", name)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = listOf("""{"alg":"none"}""", claims.toString())
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
        return GetCredentialResponse(GoogleIdTokenCredential(email, idToken, name))
    }

    // Nothing is remembered between requests, so there is no state to clear.
    override suspend fun clearCredentialState(request: ClearCredentialStateRequest) = Unit
}

open class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption(val type: String, val requestData: Bundle)

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest
