/*
 * Lists the user's notifications in an alert dialog and reports taps back through callbacks;
 * nothing here changes read state itself. The dialog shows either an empty-state message or a
 * height-capped lazy list. Each entry is drawn by the private row composable, which gives read and
 * unread items a different background, dot colour and title weight. Mark-all-read is enabled only
 * while at least one item is unread.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.UserNotification
import com.example.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's notifications, newest as given; unread ones carry a blue dot and a tinted row. */
@Composable
fun NotificationDialog(
    notifications: List<UserNotification>,
    strings: AppStrings,
    onDismiss: () -> Unit,
    onNotifClick: (UserNotification) -> Unit,
    onMarkAllRead: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = freightWhitePrimary,
        title = { Text(strings.notifications, fontWeight = FontWeight.Bold, color = lightTextPrimary) },
        text = {
            if (notifications.isEmpty()) {
                Text(strings.noNotificationsYet, color = lightTextSecondary)
            } else {
                // The list is capped at 420 dp and scrolls past that, so a long history cannot
                // push the buttons off the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keying rows by id keeps each row's identity when the list changes. The lazy
                    // list requires unique keys, so two notifications sharing an id would make it
                    // fail.
                    items(notifications, key = { it.id }) { notif -> NotificationRow(notif) { onNotifClick(notif) } }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.close) } },
        dismissButton = {
            TextButton(
                onClick = onMarkAllRead,
                enabled = notifications.any { !it.read },
                modifier = Modifier.testTag("notifications_mark_all_read")
            ) { Text(strings.markAllRead) }
        }
    )
}

@Composable
private fun NotificationRow(notif: UserNotification, onClick: () -> Unit) {
    // The background comes before clickable and padding in the chain. The tinted rounded shape and
    // the press ripple therefore both cover the whole row, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (notif.read) freightWhitePrimary else freightBlueContainer, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
            .testTag("notification_item_${notif.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The row aligns its children to the top, so the 5 dp top padding lines the 8 dp dot up
        // with the first line of the title.
        Box(
            Modifier.padding(top = 5.dp).size(8.dp)
                .background(if (notif.read) lightBorder else freightBlue, CircleShape)
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(notif.title, fontSize = 14.sp, fontWeight = if (notif.read) FontWeight.Medium else FontWeight.Bold, color = lightTextPrimary)
            if (notif.message.isNotBlank()) Text(notif.message, fontSize = 12.sp, color = lightTextSecondary)
            // A timestamp of zero or less means the time is unknown, so no date line is shown
            // instead of one for the epoch.
            if (notif.createdAtMillis > 0L) {
                // Formats with English month names in the default time zone, e.g. "05 Mar, 02:30
                // PM". A new formatter is built on each composition.
                Text(
                    SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(Date(notif.createdAtMillis)),
                    fontSize = 11.sp,
                    color = lightTextSecondary
                )
            }
        }
    }
}
