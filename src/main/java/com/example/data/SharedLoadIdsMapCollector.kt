package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class SharedLoadIdsMapCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<QuerySnapshot> {
    /**
     * Duplicate ids collapse: loadIds "A", "A" and one blank in document "d3" give {A, d3}.
     */
    override suspend fun emit(value: QuerySnapshot) {
        collector.emit(
            value.documents
                // A missing or blank loadId falls back to the document id
                .map { document -> document.getString("loadId")?.takeIf { it.isNotBlank() } ?: document.id }
                .toSet()
        )
    }
}
