package com.example.ui.screens

/**
 * As a data class, two instances are equal when all three fields match.
 */
internal data class CallPickerState( // 전화번호 선택 다이얼로그 상태
    val posterName: String,
    val primaryPhone: String,
    val secondaryPhone: String,
)
