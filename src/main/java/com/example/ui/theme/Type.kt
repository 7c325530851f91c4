package com.example.ui.theme

import androidx.compose.material3.Typography

/** The Material3 default type scale; LoadMarketTheme passes it to MaterialTheme. */
val Typography = Typography()
