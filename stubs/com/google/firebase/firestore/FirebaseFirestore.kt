// Stand-in for Cloud Firestore (Firebase cannot be had here): an in-memory document database holding
// the members the app calls. Named databases, collections and sub-collections, ids chosen before the
// write, get/set/update (an update of a missing document fails), all-or-nothing batches, whereEqualTo /
// whereIn / whereGreaterThan and snapshots() flows that emit the current result and again after each
// change to it. Writes apply at once; their Tasks are complete when returned.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private var used = false

    /** Document path ("users/u1/notifications/n1") to its fields; replaced whole on every commit. */
    @Volatile internal var docs: Map<String, Map<String, Any?>> = emptyMap()
    internal val version = MutableStateFlow(0L)

    /** The cache is always memory here; as with Firestore, settings can't change once the instance is used. */
    var firestoreSettings = FirebaseFirestoreSettings(null)
        set(value) {
            check(!used) { "Firestore has already been started and its settings can no longer be changed." }
            field = value
        }

    fun collection(collectionPath: String): CollectionReference {
        used = true
        return CollectionReference(this, collectionPath)
    }

    fun batch() = WriteBatch(this)

    internal fun commit(writes: List<Triple<DocumentReference, Map<String, Any?>, Boolean>>): Task<Void?> {
        val failure = synchronized(lock) {
            val next = TreeMap(docs)
            val now = Timestamp.now()
            for ((ref, data, isUpdate) in writes) {
                val old = next[ref.path]
                if (isUpdate && old == null) {
                    return@synchronized FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND
                    )
                }
                next[ref.path] = (if (isUpdate) old!! else emptyMap()) + data.mapValues { store(it.value, now) }
            }
            docs = next
            version.value++
            null
        }
        return if (failure == null) Tasks.forResult(null) else Tasks.forException(failure)
    }

    private fun store(value: Any?, now: Timestamp): Any? = when (value) {
        is FieldValue -> now
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.mapValues { store(it.value, now) }
        is List<*> -> value.map { store(it, now) }
        else -> value
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        fun getInstance(database: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore() } }
    }
}

interface LocalCacheSettings

class MemoryCacheSettings internal constructor() : LocalCacheSettings {
    class Builder internal constructor()
}

class FirebaseFirestoreSettings internal constructor(val localCacheSettings: LocalCacheSettings?) {
    class Builder internal constructor() {
        var localCacheSettings: LocalCacheSettings? = null
    }
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit) =
    FirebaseFirestoreSettings(FirebaseFirestoreSettings.Builder().apply(init).localCacheSettings)

fun memoryCacheSettings(init: MemoryCacheSettings.Builder.() -> Unit): MemoryCacheSettings {
    MemoryCacheSettings.Builder().init()
    return MemoryCacheSettings()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Replaced by the time of the write. */
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList()
) {
    fun whereEqualTo(field: String, value: Any?) = where { it.containsKey(field) && same(it[field], value) }

    fun whereIn(field: String, values: List<Any?>) = where { doc -> doc.containsKey(field) && values.any { same(doc[field], it) } }

    /** Documents without the field, or with a value of another type, don't match. */
    fun whereGreaterThan(field: String, value: Any) = where { (order(it[field], value) ?: 0) > 0 }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + test)

    internal fun result() = QuerySnapshot(
        db.docs.filter { (docPath, fields) -> docPath.substringBeforeLast('/') == path && filters.all { it(fields) } }
            .map { (docPath, fields) -> DocumentSnapshot(docPath.substringAfterLast('/'), fields) }
    )

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) order(a, b) == 0 else a == b

    private fun order(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        else -> null
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with an id chosen now, before anything is written. */
    fun document(): DocumentReference =
        document((1..20).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString(""))

    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty()) { "Invalid document reference: the document path is empty." }
        return DocumentReference(db, "$path/$documentPath")
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = java.security.SecureRandom()
    }
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>) = db.batch().set(this, data).commit()

    /** Changes the given fields; fails with NOT_FOUND when the document doesn't exist. */
    fun update(data: Map<String, Any?>) = db.batch().update(this, data).commit()

    internal fun snapshot() = DocumentSnapshot(id, db.docs[path])
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Triple<DocumentReference, Map<String, Any?>, Boolean>>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Triple(documentRef, data, false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Triple(documentRef, data, true) }

    fun update(documentRef: DocumentReference, field: String, value: Any?) = update(documentRef, mapOf(field to value))

    /** Applies every write or, when one fails, none. */
    fun commit(): Task<Void?> = db.commit(writes.toList())
}

fun Query.snapshots(): Flow<QuerySnapshot> =
    db.version.map { result() }.distinctUntilChangedBy { snapshot -> snapshot.documents.map { it.id to it.fields } }

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    db.version.map { snapshot() }.distinctUntilChangedBy { it.fields }
