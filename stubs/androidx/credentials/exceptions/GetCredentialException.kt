// Stand-in for androidx.credentials' exceptions (an AAR that can't be had here): the failure of a
// credential request, and the one the Credential Manager stand-in raises when no account is configured.
package androidx.credentials.exceptions

abstract class GetCredentialException(val type: String, val errorMessage: CharSequence?) :
    Exception(errorMessage?.toString())

class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
