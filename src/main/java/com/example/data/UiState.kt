/*
 * Three-state result wrapper: loading, an error message, or successful data.
 */
package com.example.data

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Error(val message: String) : UiState<Nothing>
    data class Success<out T>(val data: T) : UiState<T>
}
