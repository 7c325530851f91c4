// Stand-in for Firestore's snapshots (Firebase cannot be had here): a document's fields as they were
// read, and their mapping into the app's Kotlin models by Java reflection (no kotlin-reflect here).
package com.google.firebase.firestore

import java.lang.reflect.Modifier

class DocumentSnapshot internal constructor(val id: String, internal val fields: Map<String, Any?>?) {
    /** Server timestamps resolve at the write here, so every behaviour reads the written time. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE }

    fun exists() = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun <T> toObject(valueType: Class<T>): T? = toObject(valueType, ServerTimestampBehavior.NONE)

    /**
     * Null for a missing document. Otherwise the model's no-argument constructor gives the defaults,
     * then each stored field sets the property of its name (numbers converted to the property's type);
     * a @DocumentId property takes the document id, @get:Exclude ones and unknown fields are skipped.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? {
        val data = fields ?: return null
        val model = valueType.getDeclaredConstructor().newInstance()
        // A data class declares its properties' fields in the order of its primary constructor's
        // parameters, which carry the annotations written on them.
        val paramNotes = valueType.declaredConstructors.filter { !it.isSynthetic }
            .maxBy { it.parameterCount }.parameterAnnotations
        val excluded = valueType.declaredMethods.filter { it.isAnnotationPresent(Exclude::class.java) }
            .map { it.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar) }
        valueType.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEachIndexed { i, field ->
            val value = when {
                paramNotes.getOrNull(i).orEmpty().any { it is DocumentId } -> id
                field.name in excluded || !data.containsKey(field.name) -> return@forEachIndexed
                else -> data[field.name].let { v ->
                    if (v !is Number) v else when (field.type.kotlin.javaObjectType) {
                        Long::class.javaObjectType -> v.toLong()
                        Int::class.javaObjectType -> v.toInt()
                        Double::class.javaObjectType -> v.toDouble()
                        else -> v
                    }
                }
            }
            field.isAccessible = true
            field.set(model, value)
        }
        return model
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }

    @Suppress("UNUSED_PARAMETER")
    fun <T> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior) = toObjects(clazz)
}
