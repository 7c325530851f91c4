package com.example.ui.screens

/**
 * Same fields as CallPickerState but a separate type, so the two cannot be passed for each other.
 */
internal data class MyLoadsCallPicker( // 전화번호 선택 다이얼로그 상태
    val posterName: String,
    val primaryPhone: String,
    val secondaryPhone: String,
)
