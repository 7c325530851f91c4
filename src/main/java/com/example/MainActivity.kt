package com.example

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppLanguageOption
import com.example.data.AppStrings
import com.example.data.SubscriptionState
import com.example.ui.LoadMarketViewModel
import com.example.ui.components.SubscriptionStatusStrip
import com.example.ui.components.openRazorpayPaymentPage
import com.example.ui.theme.freightBlue
import com.example.ui.theme.freightBlueBadge
import com.example.ui.theme.freightBlueContainer
import com.example.ui.theme.freightRed
import com.example.ui.theme.freightWhitePrimary
import com.example.ui.theme.lightTextPrimary

/**
 * State holders are passed in so the caller owns them. The MutableState ones (language menu,
 * notifications dialog) are written here; the plain State ones are only read.
 */
@Composable
private fun LoadMarketAppContent(
    context: android.content.Context,
    viewModel: LoadMarketViewModel,
    strings: AppStrings,
    showDashboard: State<Boolean>,
    showLanguageMenu: MutableState<Boolean>,
    activeLang: AppLanguageOption,
    languageCode: State<String>,
    showNotificationsDialog: MutableState<Boolean>,
    unreadCount: Int,
    subscriptionState: State<SubscriptionState>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            TopAppBar(
                title = { topBarTitle(strings, showDashboard) },
                navigationIcon = { topBarNavigationIcon(viewModel, showDashboard, strings) },
                actions = {
                // VIP button — gold glowing member access
                IconButton(onClick = { viewModel.openVipAccess() }, modifier = Modifier.testTag("top_bar_vip_button")) {
                    val infiniteTransition = rememberInfiniteTransition(label = "vip_pulse")
                    // Each 1000 ms tween is reversed, so one full shrink-and-grow cycle takes 2000
                    // ms. The animation keeps running for as long as this app bar stays composed.
                    val glowAlpha by infiniteTransition.animateFloat(
                        initialValue = 0.6f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                        label = "vip_glow"
                    )
                    Surface(
                        modifier = Modifier.size(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFD700).copy(alpha = 0.15f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The pulse scales the glyph size, not its opacity. glowAlpha runs
                            // from 0.6 to 1, so the crown grows from 9.sp to 15.sp and back.
                            Text("👑", fontSize = (15 * glowAlpha).sp)
                        }
                    }
                }

                // Dashboard button
                IconButton(
                    onClick = { dashboardButtonClick(viewModel, showDashboard) },
                    modifier = Modifier.testTag("top_bar_dashboard_button")
                ) {
                    Surface(
                        modifier = Modifier.size(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = if (isDashboardShown(showDashboard)) freightBlueBadge
                                else freightBlueContainer,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.Dashboard,
                                contentDescription = strings.dashboardTitle,
                                modifier = Modifier.size(19.dp),
                                tint = freightBlue
                            )
                        }
                    }
                }

                // Language selector - shows current language name as a pill
                Box(contentAlignment = Alignment.TopStart) {
                    // A tap on the pill only opens the menu. Closing goes through onDismissRequest
                    // or whatever languageMenuItems does with the same state.
                    Surface(
                        modifier = Modifier
                            .clickable { setLanguageMenuShown(showLanguageMenu, true) }
                            .testTag("language_selector_pill"),
                        shape = RoundedCornerShape(20.dp),
                        color = freightBlueContainer,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Language,
                                contentDescription = "Select language",
                                tint = freightBlue,
                                modifier = Modifier.size(16.dp)
                            )
                            Text(
                                text = activeLang.nativeName,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = freightBlue
                            )
                        }
                    }
                    // The menu sits in the same Box as the pill, so it opens anchored to the pill.
                    // Its visibility is driven entirely by showLanguageMenu, and tapping outside
                    // sets that flag back to false.
                    DropdownMenu(
                        expanded = isLanguageMenuShown(showLanguageMenu),
                        onDismissRequest = { setLanguageMenuShown(showLanguageMenu, false) },
                        modifier = Modifier.background(freightWhitePrimary)
                    ) {
                        // The DropdownMenu content scope is passed as this, so the helper can emit
                        // its items inside the menu.
                        languageMenuItems(viewModel, languageCode, showLanguageMenu, this)
                    }
                }

                IconButton(onClick = { setNotificationsDialogShown(showNotificationsDialog, true) }, modifier = Modifier.testTag("notification_bell_button")) {
                    // The badge lambda emits nothing when unreadCount is zero or negative, so only
                    // the bell is drawn.
                    BadgedBox(
                        badge = {
                            if (unreadCount > 0) {
                                Badge(
                                    containerColor = freightRed,
                                    contentColor = freightWhitePrimary
                                ) {
                                    Text(
                                        text = if (unreadCount > 99) "99+" else unreadCount.toString(),
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = strings.notifications,
                            tint = lightTextPrimary
                        )
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = freightWhitePrimary,
                titleContentColor = lightTextPrimary
            )
        )

            // The strip sits directly under the app bar in the Column. onRetry is a method
            // reference, so a retry calls refreshSubscriptionStatus on this same viewModel
            // instance.
            SubscriptionStatusStrip(
                state = subscriptionStateValue(subscriptionState),
                onPayNow = { openRazorpayPaymentPage(context) },
                onRetry = viewModel::refreshSubscriptionStatus
            )

    }
}
