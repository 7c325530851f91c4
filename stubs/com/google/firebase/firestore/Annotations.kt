// Stand-ins for Firestore's model annotations (Firebase cannot be had here); the in-memory Firestore
// stand-in reads them when it maps documents to and from the app's models.
package com.google.firebase.firestore

/** The property receives the document's id and is not stored as a field. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** A null value takes the time of the write. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** The property is neither stored nor read. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

/** Document fields with no matching property are skipped. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
