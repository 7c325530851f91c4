/*
 * Holds fixed composable lambdas for a profile screen: button contents, name and phone text-field
 * decorations, and pass-status notices. Each is a val, created once with the object and reused on
 * every access. The RowScope lambdas need a row-scoped receiver, such as a Material3 Button
 * content slot. The plain lambdas fit single-slot parameters such as a label, icon or prefix.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.freightAmberText
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightRedText
import com.example.ui.theme.lightTextPrimary
import com.example.ui.theme.lightTextSecondary

internal object ComposableSingletonsProfileScreenKt {
  /**
   * Icon and text share freightBlue, and the 6dp spacer keeps them apart in the row.
   */
  val vipAccessButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AdminPanelSettings, "VIP Access", Modifier.size(18.dp), tint = freightBlue)
    Spacer(Modifier.width(6.dp))
    Text("VIP Access", color = freightBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }
  /**
   * No size modifier, so this lock icon keeps the default icon size, unlike the 18dp leading
   * icons. Its "Locked" description is read aloud.
   */
  val nameLockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, "Locked", tint = lightTextSecondary)
  }
  val nameLabel: @Composable () -> Unit = {
    Text("Name")
  }
  /**
   * The null description marks the icon as decorative, so accessibility services skip it and rely
   * on the label text.
   */
  val nameLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, null, Modifier.size(18.dp), tint = freightBlue)
  }
  val phoneLockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, "Locked", tint = lightTextSecondary)
  }
  val phoneLabel: @Composable () -> Unit = {
    Text("Phone Number")
  }
  val phoneLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Phone, null, Modifier.size(18.dp), tint = freightBlue)
  }
  /**
   * The trailing space separates the fixed country code from the typed digits. The code itself
   * does not depend on what is entered.
   */
  val phonePrefix: @Composable () -> Unit = {
    Text("+91 ")
  }
  /**
   * The padding sits on the Row, and spacedBy puts 10dp between the icon and the message.
   */
  val passBlockedBanner: @Composable () -> Unit = {
    Row(
      Modifier.padding(12.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // No description, since the red text beside it already states the condition.
      Icon(Icons.Default.Block, null, tint = freightRedText)
      Text(
        "Your account pass was removed or blocked by Admin. Buy Pass or request VIP approval.",
        color = freightRedText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
      )
    }
  }
  /**
   * The escape is a bullet character separating the two status phrases.
   */
  val passRequestPendingNotice: @Composable () -> Unit = {
    Text(
      "Request Pass 1 Month submitted \u2022 Waiting for VIP Access approval",
      Modifier.padding(12.dp), color = freightAmberText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
  }
  val passRequestDeclinedNotice: @Composable () -> Unit = {
    Text(
      "Previous pass request was declined. You can tap Request Pass 1 Month again.",
      Modifier.padding(12.dp), color = freightRedText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
  }
  /**
   * No tint or color is set, so icon and text take the content color supplied by the enclosing
   * slot.
   */
  val buyPassButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CreditCard, null, Modifier.size(19.dp))
    Spacer(Modifier.width(8.dp))
    Text("Buy Pass", fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
  /**
   * Both icon and text are set explicitly to lightTextPrimary rather than inheriting a color.
   */
  val signOutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, "Sign Out", Modifier.size(16.dp), tint = lightTextPrimary)
    Spacer(Modifier.width(6.dp))
    Text("Sign Out", color = lightTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
  }
}
