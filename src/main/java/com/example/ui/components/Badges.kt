/*
 * Draws the small rounded labels for truck length and body type, and formats rupee amounts with
 * Indian digit grouping.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.IndianTransportConstants
import com.example.ui.theme.*

/** Truck length pill, such as "20 ft", in the blue of the dashboard's feet pills. */
@Composable
fun FeetBadge(feet: String) {
    // The feet pill is the only one drawn with a border.
    PillBadge(feet, freightBlueContainer, freightBlue, BorderStroke(1.dp, freightBlueBadge))
}

/** Body type pill coloured by type; any type not listed takes the open vehicle colours. */
@Composable
fun VehicleTypeBadge(bodyType: String) {
    // Matched by exact string against the two container constants.
    val (bg, fg) = when (bodyType) {
        IndianTransportConstants.BODY_TYPE_AC_CONTAINER -> AcContainerBadgeBg to AcContainerBadgeFg
        IndianTransportConstants.BODY_TYPE_CONTAINER -> ContainerBadgeBg to ContainerBadgeFg
        else -> OpenVehicleBadgeBg to OpenVehicleBadgeFg
    }
    PillBadge(bodyType, bg, fg, null)
}

@Composable
private fun PillBadge(text: String, bg: Color, fg: Color, border: BorderStroke?) {
    Surface(shape = RoundedCornerShape(8.dp), color = bg, border = border) {
        // Limited to one line, so a long label is cut rather than wrapped.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = fg,
            maxLines = 1
        )
    }
}

/** Rupees with Indian digit grouping: 1250000 gives "₹12,50,000", -500 gives "-₹500". */
fun formatInr(amount: Long): String {
    // Stripping the sign as text works even for Long.MIN_VALUE, whose absolute value would
    // overflow.
    val digits = amount.toString().removePrefix("-")
    val head = digits.dropLast(3)
    // The last three digits form one group and the rest go in pairs from the right: 12345 has head
    // "12" and gives "12,345", while 999 has an empty head and stays "999".
    val grouped = if (head.isEmpty()) digits
    else head.reversed().chunked(2).joinToString(",").reversed() + "," + digits.takeLast(3)
    return (if (amount < 0) "-₹" else "₹") + grouped
}
