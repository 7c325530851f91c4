package com.example.ui.screens

/**
 * Private to this file, so only code here can create it; as a data class, two instances are equal
 * when all three fields match.
 */
private data class CallPickerState( // 전화번호 선택 다이얼로그 상태
    val posterName: String,
    val primaryPhone: String,
    val secondaryPhone: String,
)
