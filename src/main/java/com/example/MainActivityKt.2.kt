package com.example

import android.content.Context
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.data.LoadBid
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.data.LoadPass
import com.example.data.PassRequest
import com.example.data.SharedFilterState
import com.example.data.SubscriptionState
import com.example.data.UiState
import com.example.data.UserNotification
import com.example.data.UserProfile
import com.example.service.MatchingLoadNotifier
import com.example.ui.LoadMarketViewModel
import com.example.ui.SharedFeedStatus

/**
 * Each helper takes the State holder rather than a plain value. Reads happen when the helper is
 * called, so callbacks see the latest value instead of one captured earlier.
 */
private fun selectedTabValue(selectedTabDelegate: State<Int>): Int = selectedTabDelegate.value

private fun showDashboardValue(showDashboardDelegate: State<Boolean>): Boolean = showDashboardDelegate.value

private fun showVipAccessDialogValue(showVipAccessDialogDelegate: State<Boolean>): Boolean = showVipAccessDialogDelegate.value

private fun vipAccessUnlockedValue(vipAccessUnlockedDelegate: State<Boolean>): Boolean = vipAccessUnlockedDelegate.value

private fun languageCodeValue(languageCodeDelegate: State<String>): String = languageCodeDelegate.value

private fun userProfileValue(userProfileDelegate: State<UserProfile>): UserProfile = userProfileDelegate.value

private fun myPassRequestValue(myPassRequestDelegate: State<PassRequest?>): PassRequest? = myPassRequestDelegate.value

private fun subscriptionStateValue(subscriptionStateDelegate: State<SubscriptionState>): SubscriptionState = subscriptionStateDelegate.value

private fun allUsersForVipValue(allUsersForVipDelegate: State<List<UserProfile>>): List<UserProfile> = allUsersForVipDelegate.value

private fun allPassRequestsForVipValue(allPassRequestsForVipDelegate: State<List<PassRequest>>): List<PassRequest> = allPassRequestsForVipDelegate.value

private fun allManualPassesForVipValue(allManualPassesForVipDelegate: State<List<LoadPass>>): List<LoadPass> = allManualPassesForVipDelegate.value

private fun allLoadsStateValue(allLoadsStateDelegate: State<UiState<List<LoadListing>>>): UiState<List<LoadListing>> = allLoadsStateDelegate.value

private fun findLoadsStateValue(findLoadsStateDelegate: State<UiState<List<LoadListing>>>): UiState<List<LoadListing>> = findLoadsStateDelegate.value

private fun sharedFeedStatusValue(sharedFeedStatusDelegate: State<SharedFeedStatus>): SharedFeedStatus = sharedFeedStatusDelegate.value

private fun firebaseUserEmailValue(firebaseUserEmailDelegate: State<String>): String = firebaseUserEmailDelegate.value

private fun allBidsStateValue(allBidsStateDelegate: State<UiState<List<LoadBid>>>): UiState<List<LoadBid>> = allBidsStateDelegate.value

private fun lastDashboardSyncMillisValue(lastDashboardSyncMillisDelegate: State<Long>): Long = lastDashboardSyncMillisDelegate.value

private fun loadContactsValue(loadContactsDelegate: State<Map<String, LoadContact>>): Map<String, LoadContact> = loadContactsDelegate.value

private fun notificationsValue(notificationsDelegate: State<List<UserNotification>>): List<UserNotification> = notificationsDelegate.value

private fun receivedBidsValue(receivedBidsDelegate: State<List<LoadBid>>): List<LoadBid> = receivedBidsDelegate.value

private fun myBidsValue(myBidsDelegate: State<List<LoadBid>>): List<LoadBid> = myBidsDelegate.value

private fun sharedFiltersValue(sharedFiltersDelegate: State<SharedFilterState>): SharedFilterState = sharedFiltersDelegate.value

private fun nowMillisValue(nowMillisDelegate: State<Long>): Long = nowMillisDelegate.value

private fun bidTargetLoadValue(bidTargetLoadDelegate: State<LoadListing?>): LoadListing? = bidTargetLoadDelegate.value

private fun matchingLoadPopupValue(matchingLoadPopupDelegate: State<LoadListing?>): LoadListing? = matchingLoadPopupDelegate.value

private fun isBusyValue(isBusyDelegate: State<Boolean>): Boolean = isBusyDelegate.value

private fun showLanguageMenuValue(showLanguageMenuDelegate: MutableState<Boolean>): Boolean = showLanguageMenuDelegate.value

/**
 * Setters write straight into the MutableState. Readers of the same holder observe the change on
 * their next read.
 */
private fun setShowLanguageMenu(
    showLanguageMenuDelegate: MutableState<Boolean>,
    value: Boolean
) {
    showLanguageMenuDelegate.value = value
}

private fun showNotificationsDialogValue(showNotificationsDialogDelegate: MutableState<Boolean>): Boolean = showNotificationsDialogDelegate.value

private fun setShowNotificationsDialog(
    showNotificationsDialogDelegate: MutableState<Boolean>,
    value: Boolean
) {
    showNotificationsDialogDelegate.value = value
}

private fun isAuthBusyValue(isAuthBusyDelegate: MutableState<Boolean>): Boolean = isAuthBusyDelegate.value

private fun setIsAuthBusy(isAuthBusyDelegate: MutableState<Boolean>, value: Boolean) {
    isAuthBusyDelegate.value = value
}

private fun hasPostNotifPermissionValue(hasPostNotifPermissionDelegate: MutableState<Boolean>): Boolean = hasPostNotifPermissionDelegate.value

private fun setHasPostNotifPermission(
    hasPostNotifPermissionDelegate: MutableState<Boolean>,
    value: Boolean
) {
    hasPostNotifPermissionDelegate.value = value
}

// Closes the topmost open overlay, or falls back to the first tab.
private fun handleBack(
    viewModel: LoadMarketViewModel,
    matchingLoadPopupDelegate: State<LoadListing?>,
    showVipAccessDialogDelegate: State<Boolean>,
    bidTargetLoadDelegate: State<LoadListing?>,
    showDashboardDelegate: State<Boolean>,
    selectedTabDelegate: State<Int>
) {
    // Only the first matching branch runs, so each back press closes a single layer in this order:
    // matching-load popup, VIP dialog, bid dialog, dashboard, then a non-first tab. Moving a
    // branch changes which overlay a press closes. With nothing open on tab 0, the press does
    // nothing here.
    when {
        matchingLoadPopupValue(matchingLoadPopupDelegate) != null -> viewModel.dismissMatchingLoadPopup()
        showVipAccessDialogValue(showVipAccessDialogDelegate) -> viewModel.closeVipAccess()
        bidTargetLoadValue(bidTargetLoadDelegate) != null -> viewModel.dismissBidDialog()
        showDashboardValue(showDashboardDelegate) -> viewModel.closeDashboard()
        selectedTabValue(selectedTabDelegate) != 0 -> viewModel.selectTab(0)
    }
}

private fun onNotificationPermissionResult(
    context: Context,
    viewModel: LoadMarketViewModel,
    hasPostNotifPermissionDelegate: MutableState<Boolean>,
    granted: Boolean
) {
    // The stored flag is true if either the dialog result says granted or a fresh system check
    // finds the permission. So a denied result still leaves the flag true when the permission was
    // already held.
    setHasPostNotifPermission(
        hasPostNotifPermissionDelegate,
        granted || MatchingLoadNotifier.hasPostNotificationPermission(context)
    )
    // The message follows only the dialog result, not the combined flag. A denied result therefore
    // shows the denial text even if the flag was set true above.
    if (granted) {
        viewModel.showMessage("Matching load popup & vibration alerts enabled!")
    } else {
        viewModel.showMessage("Notification permission denied. Outer-app popups are disabled.")
    }
}

// Re-checks the notification permission every time the screen resumes.
private fun DisposableEffectScope.observeNotificationPermission(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    hasPostNotifPermissionDelegate: MutableState<Boolean>
): DisposableEffectResult {
    // The permission can be changed in system settings while the screen is paused. Re-reading it
    // on resume keeps the flag current without a new request.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            setHasPostNotifPermission(
                hasPostNotifPermissionDelegate,
                MatchingLoadNotifier.hasPostNotificationPermission(context)
            )
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from writing to state after this effect leaves
    // composition. Each new run of the effect would otherwise add another observer.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
