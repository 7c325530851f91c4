/*
 * Matches only FirebaseFirestoreException values, including subclasses; null yields false.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is FirebaseFirestoreException
    }
}
