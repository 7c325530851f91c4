package com.example.data

/** The Firestore operation named in an error report ([handleFirestoreError]); [value] is its JSON form. */
enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    GET("get"),
    LIST("list"),
    READ("read"),
    WRITE("write")
}
