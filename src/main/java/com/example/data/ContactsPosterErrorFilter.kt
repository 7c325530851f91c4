/*
 * Matches a throwable only when it is a FirebaseFirestoreException itself, ignoring causes.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

val ContactsPosterErrorFilter: (Throwable) -> Boolean = { it is FirebaseFirestoreException }
