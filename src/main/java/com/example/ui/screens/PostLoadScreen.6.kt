package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.FreightBlue
import com.example.ui.theme.LightTextPrimary
import com.example.ui.theme.LightTextSecondary

// Content of a route endpoint row: a colored dot, the endpoint label or the
// selected place, and a trailing clear or search icon.
@Composable
private fun routeEndpointButtonContent(
    dotColor: Color,
    onClear: (() -> Unit)?,
    label: String,
    hasSelection: Boolean,
    accentText: Color,
    city: String,
    district: String,
    stateCode: String,
    placeholder: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(11.dp)
                .background(dotColor, CircleShape)
        )
        // The weight takes whatever width the dot and trailing icon leave, so long place names are
        // cut off with an ellipsis instead of pushing the icon out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label switches to the accent color only while a place is selected.
            Text(
                text = label,
                color = if (hasSelection) accentText else LightTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (hasSelection) {
                // A blank district falls back to the city, so city "Austin" with district "" and
                // state "TX" shows "Austin, Austin (TX)"; stateCode is not checked and is shown as
                // given, even when empty.
                Text(
                    text = "$city, ${if (district.isBlank()) city else district} ($stateCode)",
                    color = LightTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else {
                Text(
                    text = placeholder,
                    color = LightTextSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The trailing icon depends only on onClear, not on hasSelection, so a clear button can
        // appear while the placeholder is showing.
        if (onClear != null) {
            IconButton(onClick = onClear, modifier = Modifier.size(36.dp)) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Clear $label",
                    modifier = Modifier.size(18.dp),
                    tint = LightTextSecondary
                )
            }
        } else {
            // This icon has no click handler of its own.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search $label",
                modifier = Modifier.size(20.dp),
                tint = FreightBlue
            )
        }
    }
}
