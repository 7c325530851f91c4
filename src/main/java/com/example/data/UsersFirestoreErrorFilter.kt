/*
 * Predicate that matches any FirebaseFirestoreException, used to scan the users flow error's cause
 * chain.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

object UsersFirestoreErrorFilter : (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean = error is FirebaseFirestoreException
}
