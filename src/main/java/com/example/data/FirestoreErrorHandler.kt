/*
 * Turns a failure into a JSON summary, logs it under the "FirestoreError" tag and returns the
 * string. The extension function forwards to the top-level form.
 */
package com.example.data

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun handleFirestoreError(
    exception: Throwable,
    operationType: OperationType,
    path: String?,
    carrierId: String? = null
): String {
    // Prefer a Firestore error in the cause chain, then any non-cancellation cause.
    val rootError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }.firstOrNull { it !is CancellationException }
        ?: exception

    // When path is null, org.json's put removes the key, so "path" is simply left out.
    val errorInfoJson = JSONObject().apply {
        // toString is the fallback when the exception has no message.
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        put("path", path)
        // carrierId is added only when it is non-blank.
        if (!carrierId.isNullOrBlank()) {
            put("carrierId", carrierId)
        }
    }

    val jsonString = errorInfoJson.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}

/**
 * JvmName avoids a JVM signature clash, because both functions compile to static methods that take
 * the Throwable first.
 */
@JvmName("handleFirestoreErrorOf")
fun Throwable.handleFirestoreError(operationType: OperationType, path: String?, carrierId: String? = null): String =
    handleFirestoreError(this, operationType, path, carrierId)
