/*
 * Renders a scrolling profile screen where the owner name and phone are edited until the profile
 * is saved. After that, the Save button gives way to pass status and pass actions, and a Google
 * sign-in card sits below. All data arrives as parameters and every action goes back through the
 * callbacks; the only state held here is the draft name and phone text. Whether the profile is
 * saved decides which half of the first card appears. subscriptionState and myPassRequest pick the
 * status card and the request button's label and enabled state, while isBusy and isAuthBusy gate
 * the buttons of each card separately.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AppStrings
import com.example.data.PassRequest
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionMode
import com.example.data.SubscriptionState
import com.example.data.UserProfile
import com.example.ui.theme.FreightAmberAccent
import com.example.ui.theme.FreightAmberContainer
import com.example.ui.theme.FreightBlue
import com.example.ui.theme.FreightGreenAccent
import com.example.ui.theme.FreightGreenSoft
import com.example.ui.theme.FreightGreenText
import com.example.ui.theme.FreightOffWhite
import com.example.ui.theme.FreightRedAccent
import com.example.ui.theme.FreightRedSoft
import com.example.ui.theme.FreightWhitePrimary
import com.example.ui.theme.LightBorder
import com.example.ui.theme.LightTextPrimary
import com.example.ui.theme.LightTextSecondary

/**
 * ProfileScreen shows the owner details, the pass status and actions, and optional Google sign-in.
 */
@Composable
fun ProfileScreen(
    userProfile: UserProfile?,
    myPassRequest: PassRequest?,
    subscriptionState: SubscriptionState,
    isBusy: Boolean,
    isAuthBusy: Boolean,
    signedInEmail: String,
    strings: AppStrings,
    onSaveProfile: (String, String) -> Unit,
    onBuyPassRazorpay: () -> Unit,
    onRequestOneMonthPass: () -> Unit,
    onOpenVipAccess: () -> Unit,
    onGoogleSignInClick: () -> Unit,
    onGoogleSignOutClick: () -> Unit
) {
    // A null profile, or one not flagged as saved, counts as unlocked, so a first-time user sees
    // editable fields and the Save button rather than the pass section.
    val isLocked = userProfile?.profileSaved == true
    // The draft is keyed on the stored name and on isLocked. When either changes, for example
    // after a save sets profileSaved, the remembered state is rebuilt from the profile and any
    // unsaved typing is dropped; without the keys the field would keep showing its old draft after
    // the profile updates.
    var ownerName by remember(userProfile?.ownerName, isLocked) { mutableStateOf(userProfile?.ownerName ?: "") }
    // Same keying as the name. The initial phone comes straight from the profile, so unlike typed
    // input it is not filtered to digits or cut to ten characters.
    var phone by remember(userProfile?.phone, isLocked) { mutableStateOf(userProfile?.phone ?: "") }

    // Save is allowed only when the name has at least two characters after trimming and the phone
    // is exactly ten characters long. Example: a name of " A " trims to "A", length 1, so Save
    // stays disabled; "Ab" with nine digits fails on the phone. The trim is only for this check,
    // and the untrimmed text is what reaches onSaveProfile.
    val isProfileValid = ownerName.trim().length >= 2 && phone.length == 10

    // Padding comes after verticalScroll, so the 16 dp inset belongs to the scrolled content and
    // moves with it, while the background fills the whole viewport behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FreightOffWhite)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pins the title to the left edge and the VIP button to the right edge of the
        // header row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this title is read from strings; every other label on the screen is fixed text.
            Text(
                text = strings.profileSettings,
                color = LightTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // The VIP Access button is shown whatever the profile or pass state and is never
            // disabled here, not even while isBusy is true; a tap only forwards to
            // onOpenVipAccess.
            OutlinedButton(
                onClick = onOpenVipAccess,
                modifier = Modifier.testTag("profile_vip_access_button"),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, FreightBlue)
            ) {
                Icon(
                    Icons.Default.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = FreightBlue
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "VIP Access",
                    color = FreightBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // One card holds either the editable profile form or, once locked, the pass status and
        // pass actions under the read-only fields.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = FreightWhitePrimary),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, LightBorder)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both text fields share these colors so the name and phone inputs look the same;
                // the container stays off-white with or without focus, and only the border turns
                // blue on focus.
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = FreightOffWhite,
                    unfocusedContainerColor = FreightOffWhite,
                    focusedBorderColor = FreightBlue,
                    unfocusedBorderColor = LightBorder
                )

                // Owner name and phone become read-only once the profile is saved
                OutlinedTextField(
                    value = ownerName,
                    onValueChange = { if (!isLocked) ownerName = it.take(100) },
                    label = { Text("Transporter / Owner / Driver Name", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Default.Business, contentDescription = null, modifier = Modifier.size(18.dp)) },
                    trailingIcon = if (isLocked) {
                        { Icon(Icons.Default.Lock, contentDescription = "Locked", modifier = Modifier.size(16.dp), tint = LightTextSecondary) }
                    } else null,
                    singleLine = true,
                    readOnly = isLocked,
                    modifier = Modifier.fillMaxWidth().testTag("profile_owner_name_input"),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )

                // readOnly blocks typing on a locked field, and the isLocked check in
                // onValueChange leaves the draft unchanged as well. Typed or pasted input keeps
                // only digits, then the first ten: pasting "+91 98765-43210" yields twelve digits,
                // 919876543210, cut to "9198765432". The +91 prefix is drawn beside the text only
                // and is never part of the phone value.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { input: String -> if (!isLocked) phone = input.filter { it.isDigit() }.take(10) },
                    label = { Text("Phone Number (10 Digits)", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Default.Smartphone, contentDescription = null, modifier = Modifier.size(18.dp)) },
                    trailingIcon = if (isLocked) {
                        { Icon(Icons.Default.Lock, contentDescription = "Locked", modifier = Modifier.size(16.dp), tint = LightTextSecondary) }
                    } else null,
                    prefix = { Text("+91 ", fontSize = 12.sp, fontWeight = FontWeight.Bold) },
                    singleLine = true,
                    readOnly = isLocked,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth().testTag("profile_phone_input"),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )

                // Before the profile is saved only the Save button shows. While profileSaved is
                // true, the pass status card and pass buttons take its place instead, since
                // isLocked comes from the stored profile rather than from this screen.
                if (!isLocked) {
                    // Save is disabled both for invalid input and while isBusy is true, which
                    // keeps a second tap from calling onSaveProfile again during a pending save.
                    Button(
                        onClick = { onSaveProfile(ownerName, phone) },
                        enabled = isProfileValid && !isBusy,
                        modifier = Modifier.fillMaxWidth().height(50.dp).testTag("save_profile_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = FreightBlue),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The spinner replaces the label while busy, and since the button is
                        // disabled at the same moment, it always appears on a disabled button.
                        if (isBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = FreightWhitePrimary, strokeWidth = 2.dp)
                        } else {
                            Text("Save", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                    }
                } else {
                    // Pass status card
                    when {
                        // Only the first matching branch renders, so the order sets priority: a
                        // blocked mode hides any pending or rejected request card, and an active
                        // pass hides the request cards too. If no branch matches, for instance a
                        // request with another status and a mode that is neither blocked nor
                        // active, no status card is shown at all.
                        subscriptionState.mode == SubscriptionMode.ACCESS_BLOCKED -> {
                            Surface(
                                modifier = Modifier.fillMaxWidth().testTag("profile_blocked_card"),
                                shape = RoundedCornerShape(12.dp),
                                color = FreightRedSoft
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(Icons.Default.Block, contentDescription = null, tint = FreightRedAccent)
                                    Column {
                                        Text(
                                            text = "Access Expired / Blocked",
                                            color = FreightRedAccent,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            text = "Your trial has expired. Pay Razorpay below to get Pass / VIP code.",
                                            color = FreightRedAccent,
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                        // The heading is built from activePassName, so the wording shown depends
                        // entirely on that field of the state.
                        subscriptionState.mode == SubscriptionMode.ACTIVE_PASS -> {
                            Surface(
                                modifier = Modifier.fillMaxWidth().testTag("profile_pass_active_card"),
                                shape = RoundedCornerShape(12.dp),
                                color = FreightGreenSoft,
                                border = BorderStroke(1.dp, FreightGreenAccent.copy(alpha = 0.4f))
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(Icons.Default.Timer, contentDescription = null, tint = FreightGreenText)
                                    Column {
                                        Text(
                                            text = "${subscriptionState.activePassName} Activated",
                                            color = FreightGreenText,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // formatReverseTimer turns remainingMillis into the shown
                                        // time. This text changes only when a new
                                        // subscriptionState arrives and the screen recomposes,
                                        // since nothing here counts down by itself.
                                        Text(
                                            text = "Reverse Timer: ${SubscriptionManager.formatReverseTimer(subscriptionState.remainingMillis)} remaining",
                                            color = FreightGreenText,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                            }
                        }
                        // Request status is compared as a plain, case-sensitive string, so only
                        // the exact value PENDING matches; any other spelling falls through to the
                        // next branch.
                        myPassRequest?.status == "PENDING" -> {
                            Surface(
                                modifier = Modifier.fillMaxWidth().testTag("profile_pass_pending_card"),
                                shape = RoundedCornerShape(12.dp),
                                color = FreightAmberContainer
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(Icons.Default.HourglassTop, contentDescription = null, tint = FreightAmberAccent)
                                    Column {
                                        Text(
                                            text = "Pass 1 Month Request Pending",
                                            color = FreightAmberAccent,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            text = "Admin has not approved your 1 month pass yet. Please wait until approval to get premium access instantly.",
                                            color = FreightAmberAccent,
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                        // A rejected request only shows a notice and disables nothing, so the
                        // request button below is enabled again and a new request can be sent.
                        myPassRequest?.status == "REJECTED" -> {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = FreightRedSoft
                            ) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    Text(
                                        text = "Request Previously Rejected",
                                        color = FreightRedAccent,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "Your last pass request was not approved. You can send a new request.",
                                        color = FreightRedAccent,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }

                    // Razorpay action button
                    Button(
                        onClick = onBuyPassRazorpay,
                        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("buy_pass_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = FreightBlue),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The Razorpay button has no enabled condition, so it stays tappable in
                        // every locked state, including an active pass and while isBusy is true.
                        Icon(Icons.Default.VerifiedUser, contentDescription = null, modifier = Modifier.size(19.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Buy Pass via Razorpay",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // One month pass request button
                    val isRequestDisabled = myPassRequest?.status == "PENDING" ||
                        subscriptionState.mode == SubscriptionMode.ACTIVE_PASS

                    // Requesting is blocked while a request is pending or a pass is active, and
                    // also while isBusy is true. The border, icon and text turn gray only for the
                    // first two cases, so during a busy period the button is disabled but still
                    // drawn in blue.
                    OutlinedButton(
                        onClick = onRequestOneMonthPass,
                        enabled = !isBusy && !isRequestDisabled,
                        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("request_load_pass_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, if (isRequestDisabled) LightBorder else FreightBlue)
                    ) {
                        Icon(
                            Icons.Default.CardMembership,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = if (isRequestDisabled) LightTextSecondary else FreightBlue
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = when {
                                // The label checks the active pass before the pending request,
                                // matching the status card order above: with both at once it reads
                                // Pass Active.
                                subscriptionState.mode == SubscriptionMode.ACTIVE_PASS -> "Pass Active"
                                myPassRequest?.status == "PENDING" -> "Pass 1 Month Requested"
                                else -> "Request Pass 1 Month"
                            },
                            color = if (isRequestDisabled) LightTextSecondary else FreightBlue,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Optional Google sign-in card
        Card(
            modifier = Modifier.fillMaxWidth().testTag("profile_optional_google_signin_card"),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = FreightWhitePrimary),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, LightBorder)
        ) {
            // The Google card appears whether or not the profile is saved, and its buttons depend
            // only on signedInEmail and isAuthBusy, never on isBusy.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(
                        Icons.Default.AccountCircle,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = FreightBlue
                    )
                    // weight(1f) gives the text column the room left after the icon, so a long
                    // email is cut by the two-line limit with an ellipsis instead of pushing past
                    // the card edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Google Sign-In (Optional)",
                            color = LightTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // A blank email, including one made only of spaces, counts as signed out
                        // and shows the hint text instead.
                        Text(
                            text = if (signedInEmail.isNotBlank()) signedInEmail else "Not required to view loads. Link Google optionally if you want.",
                            color = LightTextSecondary,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The same blank check picks the button, so the text above and the button always
                // agree: blank shows sign-in, anything else shows sign-out.
                if (signedInEmail.isBlank()) {
                    OutlinedButton(
                        onClick = onGoogleSignInClick,
                        enabled = !isAuthBusy,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("profile_google_signin_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, FreightBlue)
                    ) {
                        // While isAuthBusy is true the sign-in button is disabled and shows a
                        // spinner in place of its label.
                        if (isAuthBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = FreightBlue, strokeWidth = 2.dp)
                        } else {
                            Text(
                                text = "Sign in with Google",
                                color = FreightBlue,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else {
                    // The sign-out button is disabled during isAuthBusy too, but unlike sign-in it
                    // keeps its label and shows no spinner.
                    OutlinedButton(
                        onClick = onGoogleSignOutClick,
                        enabled = !isAuthBusy,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("profile_google_signout_button"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, LightBorder)
                    ) {
                        Text(
                            text = "Sign Out Google",
                            color = LightTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Extra empty space after the last card lets it scroll fully up from the bottom edge of
        // the viewport.
        Spacer(modifier = Modifier.height(72.dp))
    }
}
