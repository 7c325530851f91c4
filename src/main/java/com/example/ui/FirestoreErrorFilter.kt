/*
 * Function object that returns true only for FirebaseFirestoreException instances, including
 * subclasses.
 */
package com.example.ui

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreErrorFilter : (Throwable) -> Boolean {
    override fun invoke(error: Throwable) = error is FirebaseFirestoreException
}
