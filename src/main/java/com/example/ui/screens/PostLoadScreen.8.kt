package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.freightBlue

@Composable
private fun LocationFinderSheet(
    target: PickerTarget?,
    loading: Boolean,
    query: String,
    statusText: String,
    errorText: String,
    onDismiss: () -> Unit,
    onSelect: (String, String) -> Unit,
    onQueryChange: (String) -> Unit,
    onApplyManual: (String, String, String) -> Unit,
) {
    // Keyed on target and query, so switching between loading and unloading or changing the query
    // resets all three fields. City starts from the query; district and state start empty.
    var manualCity by remember(target, query) { mutableStateOf(query) }
    var manualDistrict by remember(target, query) { mutableStateOf("") }
    var manualState by remember(target, query) { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

        // City / District / State split fields
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Any target other than LOADING, including null, gets the unloading test tags here and
            // on the state field.
            OutlinedTextField(
                value = manualCity,
                onValueChange = { manualCity = it },
                label = { Text("City / Village", fontSize = 11.sp) },
                modifier = Modifier.weight(1f).testTag(if (target == PickerTarget.LOADING) "post_loading_city" else "post_unloading_city"),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            OutlinedTextField(
                value = manualDistrict,
                onValueChange = { manualDistrict = it },
                label = { Text("District", fontSize = 11.sp) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            // Two-letter state code: letters only, upper-cased
            OutlinedTextField(
                value = manualState,
                onValueChange = { manualState = it.filter { c -> c.isLetter() }.uppercase().take(2) },
                label = { Text("Code", fontSize = 11.sp) },
                modifier = Modifier.width(72.dp).testTag(if (target == PickerTarget.LOADING) "post_loading_state" else "post_unloading_state"),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
        }

        // District may stay empty. The state input is cut to two letters, so typing "m.h1" gives
        // "MH" and enables the button, while a single letter keeps it disabled.
        val canApply = manualCity.isNotBlank() && manualState.length == 2
        // onClick checks canApply again rather than relying only on the disabled state.
        Button(
            onClick = { if (canApply) onApplyManual(manualCity, manualDistrict, manualState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canApply,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = freightBlue),
        ) {
            Text("✔  Use This Location", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}
