/*
 * Adapts a profile collector to a string collector: each profile becomes one normalized phone
 * string, with a null profile or phone passed on as empty input.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PhoneMapCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<com.example.data.UserProfile?> {
    override suspend fun emit(value: com.example.data.UserProfile?) {
        downstream.emit(
            com.example.data.SubscriptionManager.normalizePhone10Digits(
                value?.phone.orEmpty()
            )
        )
    }
}
