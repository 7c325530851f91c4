/*
 * True only for a FirebaseFirestoreException itself; wrapped causes are not examined.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

val SharedLoadIdsErrorFilter: (Throwable) -> Boolean = { it is FirebaseFirestoreException }
