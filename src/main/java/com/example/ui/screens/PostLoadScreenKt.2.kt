package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.lightTextPrimary

// Card body with the pickup date and time choices and the contact fields.
@Composable
private fun PostLoadScreenLambda96_1_2_0(
    pickupDate: MutableState<String>,
    todayStr: String,
    tomorrowStr: String,
    context: Context,
    pickupTime: MutableState<String>,
    isInOneHourSelected: MutableState<Boolean>,
    contactPhone: MutableState<String>,
    secondaryPhone: MutableState<String>,
    posterName: MutableState<String>,
    showLightDatePicker: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "3. Pickup Schedule & Mobile",
            color = lightTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )

        // Date Selection
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Selection is plain string equality with todayStr, so that value and the one stored
            // in pickupDate must use the same format.
            FilterChip(
                selected = PostLoadScreenLambda61(pickupDate) == todayStr,
                onClick = { PostLoadScreenLambda96_1_2_0_0_0_0(todayStr, pickupDate) },
                label = { Text("Today", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // Same exact-match rule as the Today chip, against tomorrowStr.
            FilterChip(
                selected = PostLoadScreenLambda61(pickupDate) == tomorrowStr,
                onClick = { PostLoadScreenLambda96_1_2_0_0_1_0(tomorrowStr, pickupDate) },
                label = { Text("Tomorrow", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // weight(1f) gives this button whatever width the two chips leave, and heightIn keeps
            // a 48dp minimum touch height.
            OutlinedButton(
                onClick = { PostLoadScreenLambda71(showLightDatePicker, true) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("post_pickup_date"),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                PostLoadScreenLambda96_1_2_0_0_3(todayStr, tomorrowStr, pickupDate)
            }
        }

        // Time Selection
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The time is captured once, at tap, as now plus one hour in "hh:mm a" with English
            // AM/PM. For example, 14:20 becomes "03:20 PM". The flag, not the string, keeps this
            // chip selected, so the stored time does not follow the clock afterwards. Past 23:00
            // the hour wraps to the next day, and only the time string changes here; pickupDate
            // stays as it is.
            FilterChip(
                selected = PostLoadScreenLambda67(isInOneHourSelected),
                onClick = {
                    val cal = java.util.Calendar.getInstance()
                    cal.add(java.util.Calendar.HOUR_OF_DAY, 1)
                    val sdf = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH)
                    PostLoadScreenLambda65(pickupTime, sdf.format(cal.time))
                    PostLoadScreenLambda68(isInOneHourSelected, true)
                },
                label = { Text("In 1 Hour", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // Selected only while the one-hour flag is off and the stored time is exactly "06:00
            // PM". Any control that writes this same string lights this chip. Tapping it clears
            // the flag so the "In 1 Hour" chip deselects.
            FilterChip(
                selected = !PostLoadScreenLambda67(isInOneHourSelected) && PostLoadScreenLambda64(pickupTime) == "06:00 PM",
                onClick = {
                    PostLoadScreenLambda65(pickupTime, "06:00 PM")
                    PostLoadScreenLambda68(isInOneHourSelected, false)
                },
                label = { Text("6:00 PM", fontSize = 11.5.sp) },
                shape = RoundedCornerShape(12.dp)
            )
            // Same sizing as the date button, so both rows line up.
            OutlinedButton(
                onClick = { PostLoadScreenLambda96_1_2_0_1_2_0(context, pickupTime, isInOneHourSelected) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("post_pickup_time"),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // Decorative icon with a null description, because the text beside it carries the
                // meaning.
                Icon(Icons.Default.AccessTime, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                // Shows "Pick Time" whenever a chip already represents the value (one-hour flag or
                // "06:00 PM") or nothing is set. Only a custom time appears here, so one value
                // never shows in two places.
                Text(
                    text = if (PostLoadScreenLambda67(isInOneHourSelected)) "Pick Time" else if (PostLoadScreenLambda64(pickupTime) == "06:00 PM") "Pick Time" else if (PostLoadScreenLambda64(pickupTime).isNotBlank()) PostLoadScreenLambda64(pickupTime) else "Pick Time",
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }

        // Primary contact phone: digits only, at most 10
        OutlinedTextField(
            value = PostLoadScreenLambda76(contactPhone),
            onValueChange = { newVal -> PostLoadScreenLambda77(contactPhone, newVal.filter { it.isDigit() }.take(10)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_contact_phone"),
            label = { Text("Primary Mobile Number") },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            prefix = { Text("+91 ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // Secondary Phone Number Field
        OutlinedTextField(
            value = PostLoadScreenLambda79(secondaryPhone),
            onValueChange = { newVal -> PostLoadScreenLambda80(secondaryPhone, newVal.filter { it.isDigit() }.take(10)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_secondary_phone"),
            label = { Text("Alternate Mobile Number (Optional)") },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            prefix = { Text("+91 ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // Poster name field
        OutlinedTextField(
            value = PostLoadScreenLambda73(posterName),
            onValueChange = { newVal -> PostLoadScreenLambda74(posterName, newVal.take(100)) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("post_poster_name"),
            label = { Text("Posted By (Optional)") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            shape = RoundedCornerShape(12.dp)
        )
    }
}
