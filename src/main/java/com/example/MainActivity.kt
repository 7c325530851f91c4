/*
 * Hosts the app's single Compose screen: the activity gets the view model from its factory and
 * hands it to LoadMarketApp, which collects the view model's flows into Compose state and builds a
 * scaffold with a top bar, a bottom tab bar and a content area. Values flow down as State holders
 * that children read through small accessor helpers, and user actions flow back up as direct
 * view-model calls. Overlays for the matching-load popup, VIP access, bids and notifications
 * appear whenever their state is set. One back handler closes them in a fixed order before leaving
 * the dashboard or returning to the first tab. UI state the view model does not own (language
 * menu, notifications dialog, sign-in busy flag, notification permission) lives in remembered
 * MutableState objects that the root shares with its children.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.example.ui.LoadMarketViewModelFactory
import com.example.ui.theme.LoadMarketTheme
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.ui.text.style.TextOverflow
import com.example.data.LocalizationManager
import com.example.ui.theme.lightTextSecondary
import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import com.example.data.LoadBid
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.data.PassRequest
import com.example.data.SharedFilterState
import com.example.data.UiState
import com.example.data.UserProfile
import com.example.ui.SharedFeedStatus
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.example.service.MatchingLoadNotifier
import com.example.ui.components.BidDialog
import com.example.ui.components.MatchingLoadPopupDialog
import com.example.ui.components.NotificationDialog
import com.example.ui.components.VipAccessDialog
import com.example.ui.components.dialPhone
import com.example.ui.theme.FreightWhitePrimary
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.example.data.LoadPass
import com.example.data.UserNotification
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.example.data.GoogleAuthHelper
import kotlinx.coroutines.CoroutineScope

/** The launcher activity: builds the view model through its factory and shows LoadMarketApp. */
class MainActivity : ComponentActivity() {
    /**
     * Runs on every creation of the activity, including after a configuration change; the
     * view-model lookup below returns the existing instance in that case, so state held in the
     * view model survives rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scopes the view model to this activity's ViewModelStore, so the
        // factory is only used when no LoadMarketViewModel exists yet; the factory is given the
        // Application, not the activity.
        val viewModel = ViewModelProvider.create(this, LoadMarketViewModelFactory(application))[LoadMarketViewModel::class]
        // The theme wraps the whole app, so every composable below reads the same colours and
        // typography.
        setContent { LoadMarketTheme { LoadMarketApp(viewModel) } }
    }
}

/**
 * Top app bar plus the subscription strip beneath it. Values that change arrive as State holders
 * and are read through the accessor helpers at the end of the file. The two MutableState
 * parameters are the same objects LoadMarketApp reads, so the language pill and the bell write
 * directly into state the root observes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoadMarketTopBar(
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
    // Stacks the app bar and the subscription strip so the strip sits directly under the bar
    // inside the scaffold's top slot and both are measured together as the top bar.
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
                    // The transition keeps running for as long as the button is composed. With a
                    // 1000 ms tween and RepeatMode.Reverse, one full grow-and-shrink cycle of the
                    // crown takes 2000 ms, eased by FastOutSlowInEasing in both directions.
                    val infiniteTransition = rememberInfiniteTransition(label = "vip_pulse")
                    val pulseScale by infiniteTransition.animateFloat(
                        initialValue = 0.6f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                        label = "vip_glow"
                    )
                    // Uses the same 34.dp size and 10.dp corner radius as the dashboard button's
                    // surface so the two action buttons line up; the gold fill is drawn at 15
                    // percent alpha.
                    Surface(
                        modifier = Modifier.size(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFD700).copy(alpha = 0.15f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // pulseScale runs from 0.6 to 1, so the crown grows from 9.sp to 15.sp
                            // and back.
                            Text("👑", fontSize = (15 * pulseScale).sp)
                        }
                    }
                }

                // Dashboard button
                IconButton(
                    onClick = { dashboardButtonClick(viewModel, showDashboard) },
                    modifier = Modifier.testTag("top_bar_dashboard_button")
                ) {
                    // The fill switches to the stronger badge colour while the dashboard is open,
                    // which marks this button as a toggle; the click handler reads the same State
                    // to choose between opening and closing.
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
                    // Tapping the pill only sets the shared menu flag to true; the DropdownMenu
                    // below reads that flag, so opening and closing both go through the
                    // MutableState passed in from LoadMarketApp.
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
                            // The label comes from activeLang, which LoadMarketApp derives from
                            // the language code, so the pill changes only after the view model
                            // emits a new code.
                            Text(
                                text = activeLang.nativeName,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = freightBlue
                            )
                        }
                    }
                    // The menu is anchored by the surrounding Box, so it opens at the pill; a tap
                    // outside triggers onDismissRequest, which clears the same flag the pill sets.
                    DropdownMenu(
                        expanded = isLanguageMenuShown(showLanguageMenu),
                        onDismissRequest = { setLanguageMenuShown(showLanguageMenu, false) },
                        modifier = Modifier.background(freightWhitePrimary)
                    ) {
                        // The current code decides which item is highlighted, and the trailing
                        // lambda closes the menu after a pick, so one tap both changes the
                        // language and hides the menu.
                        languageMenuDropdownItems(viewModel, languageCodeValue(languageCode)) { setLanguageMenuShown(showLanguageMenu, false) }
                    }
                }

                IconButton(onClick = { setNotificationsDialogShown(showNotificationsDialog, true) }, modifier = Modifier.testTag("notification_bell_button")) {
                    // The badge slot is only filled when there are unread notifications, so with
                    // zero unread the bell is drawn without any badge.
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

            // The strip is called with the current subscription state on every recomposition, and
            // what it draws for each state is decided inside it. Pay now opens the payment page
            // through the context; Retry is a bound method reference that asks the view model to
            // reload only the subscription status.
            SubscriptionStatusStrip(
                state = subscriptionStateValue(subscriptionState),
                onPayNow = { openRazorpayPaymentPage(context) },
                onRetry = viewModel::refreshSubscriptionStatus
            )

    }
}

// Language items of the language dropdown menu; the active language is highlighted.
@Composable
private fun ColumnScope.languageMenuDropdownItems(
    viewModel: LoadMarketViewModel,
    languageCode: String,
    onDismiss: () -> Unit
) {
    // Iterates the supported languages in their declared order, so the menu order follows
    // LocalizationManager. An item is highlighted only when its code equals the current code
    // exactly, so an unknown code highlights nothing. A click calls setLanguage and then
    // onDismiss; the new strings arrive later through the view model's languageCode flow, not from
    // this menu.
    LocalizationManager.SUPPORTED_LANGUAGES.forEach { option ->
        DropdownMenuItem(
            text = {
                Text(
                    text = option.menuLabel,
                    color = if (option.code == languageCode) freightBlue else lightTextPrimary,
                    fontWeight = if (option.code == languageCode) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                viewModel.setLanguage(option.code)
                onDismiss()
            }
        )
    }
}

// Bottom navigation bar; no tab is selected while the dashboard is shown.
@Composable
private fun LoadMarketBottomBar(
    strings: AppStrings,
    viewModel: LoadMarketViewModel,
    showDashboard: Boolean,
    selectedTab: Int
) {
    NavigationBar(
        containerColor = freightWhitePrimary,
        tonalElevation = 4.dp
    ) {
        // Each triple is (tab index, label, icon). The indices 0 to 4 must match the branches of
        // the when in marketAppContent and the back handling that treats 0 as the home tab, so
        // reordering items means renumbering those as well.
        val navItems = listOf(
            Triple(0, strings.findLoads, Icons.Default.Search),
            Triple(1, strings.myLoads, Icons.Default.LocalShipping),
            Triple(2, strings.postLoad, Icons.Default.AddCircle),
            Triple(3, strings.loadData, Icons.Default.BarChart),
            Triple(4, strings.profile, Icons.Default.Person)
        )
        // Selection comes from view-model state, not from the click: onClick only asks the view
        // model to select the index, and the item lights up once selectedTab comes back with that
        // value. The test tag embeds the index, so the post-load tab is tagged nav_tab_2.
        navItems.forEach { (index, label, icon) ->
            NavigationBarItem(
                selected = !showDashboard && selectedTab == index,
                onClick = { viewModel.selectTab(index) },
                icon = { Icon(icon, contentDescription = label) },
                modifier = Modifier.testTag("nav_tab_$index"),
                label = {
                    Text(
                        text = label,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = freightBlue,
                    selectedTextColor = freightBlue,
                    indicatorColor = freightBlueBadge,
                    unselectedIconColor = lightTextSecondary,
                    unselectedTextColor = lightTextSecondary
                )
            )
        }
    }
}

/**
 * Content of the app scaffold: the subscription gate, the dashboard or the selected tab's screen,
 * and the WhatsApp channel button in the bottom start corner.
 */
@Composable
fun marketAppContent(
    context: android.content.Context,
    viewModel: LoadMarketViewModel,
    strings: AppStrings,
    postNotificationLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    allLoadsList: List<LoadListing>,
    combinedLoadsList: List<LoadListing>,
    credentialManager: androidx.credentials.CredentialManager,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    subscriptionStateDelegate: androidx.compose.runtime.State<SubscriptionState>,
    showDashboardDelegate: androidx.compose.runtime.State<Boolean>,
    selectedTabDelegate: androidx.compose.runtime.State<Int>,
    allLoadsStateDelegate: androidx.compose.runtime.State<UiState<List<LoadListing>>>,
    allBidsStateDelegate: androidx.compose.runtime.State<UiState<List<LoadBid>>>,
    sharedFiltersDelegate: androidx.compose.runtime.State<SharedFilterState>,
    nowMillisDelegate: androidx.compose.runtime.State<Long>,
    lastDashboardSyncMillisDelegate: androidx.compose.runtime.State<Long>,
    findLoadsStateDelegate: androidx.compose.runtime.State<UiState<List<LoadListing>>>,
    sharedFeedStatusDelegate: androidx.compose.runtime.State<SharedFeedStatus>,
    loadContactsDelegate: androidx.compose.runtime.State<Map<String, LoadContact>>,
    hasPostNotifPermissionDelegate: androidx.compose.runtime.MutableState<Boolean>,
    receivedBidsDelegate: androidx.compose.runtime.State<List<LoadBid>>,
    myBidsDelegate: androidx.compose.runtime.State<List<LoadBid>>,
    userProfileDelegate: androidx.compose.runtime.State<UserProfile?>,
    isBusyDelegate: androidx.compose.runtime.State<Boolean>,
    myPassRequestDelegate: androidx.compose.runtime.State<PassRequest?>,
    isAuthBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    firebaseUserEmailDelegate: androidx.compose.runtime.State<String>,
    innerPadding: PaddingValues
) {
    // Fills the area the scaffold leaves, and the inner padding keeps content clear of the bars.
    // Because a Box stacks its children, the channel button composed last is drawn over whichever
    // screen is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Read once and reused both for the gate check and as the gate's argument, so both see the
        // same state within one recomposition.
        val currentSubscriptionState = subscriptionStateValue(subscriptionStateDelegate)
        // With access blocked, the gate replaces the dashboard and tabs 0 to 3, while tab 4 still
        // opens so billing stays reachable. Example: blocked, dashboard closed and tab 4 selected
        // gives ProfileScreen. Blocked with the dashboard open gives the gate even if tab 4 is
        // selected underneath.
        if (currentSubscriptionState.isAccessBlocked && (isDashboardShown(showDashboardDelegate) || selectedTab(selectedTabDelegate) != 4)) {
            // Keyed on context, so the gate receives the same lambda instance on every
            // recomposition while the context is unchanged instead of a new one each time.
            val onOpenPayment = remember(context) {
                {
                    com.example.ui.components.openRazorpayPaymentPage(context)
                }
            }
            // Selecting tab 4 lifts the gate only when the dashboard flag is also false, because
            // the condition above checks both.
            val onSelectBilling = remember(viewModel) {
                {
                    viewModel.selectTab(4)
                }
            }
            // The gate is not dismissed by hand: it disappears on the next recomposition once the
            // collected subscription state is no longer blocked.
            val onRefresh = remember(viewModel) { viewModel::refreshData }
            com.example.ui.components.SubscriptionExpiredGate(
                subscription = currentSubscriptionState,
                onOpenPayment = onOpenPayment,
                onSelectBilling = onSelectBilling,
                onRefresh = onRefresh
            )
        } else if (isDashboardShown(showDashboardDelegate)) {
            // The dashboard reads the full load and bid states plus the shared clock. Every
            // drill-down callback below follows the same order: clear all filters, set at most one
            // filter, then select tab 0, so Find Loads opens showing only that slice.
            com.example.ui.screens.DashboardScreen(
                allLoadsState = allLoadsState(allLoadsStateDelegate),
                allBidsState = allBidsState(allBidsStateDelegate),
                sharedFilterState = sharedFilters(sharedFiltersDelegate),
                nowMillis = nowMillisOf(nowMillisDelegate),
                lastDashboardSyncMillis = lastDashboardSyncMillis(lastDashboardSyncMillisDelegate),
                strings = strings,
                onSelectTab = remember(viewModel) { viewModel::selectTab },
                onRefresh = remember(viewModel) { viewModel::refreshData },
                onViewAllLoads = remember(viewModel) {
                    {
                        // Clearing first means "view all" never inherits a filter left from an
                        // earlier search.
                        viewModel.clearFilters()
                        viewModel.selectTab(0)
                    }
                },
                onViewRouteLoads = remember(viewModel) {
                    { corridor ->
                        viewModel.clearFilters()
                        // A route drill-down filters only by the corridor's fromCity, passed as
                        // the free-text search query; the corridor's destination is not applied.
                        viewModel.updateSearchQuery(corridor.fromCity)
                        viewModel.selectTab(0)
                    }
                },
                onViewTruckTypeLoads = remember(viewModel) {
                    { truckType ->
                        viewModel.clearFilters()
                        // After clearFilters, the chosen body type is the only active filter when
                        // Find Loads opens.
                        viewModel.updateSelectedBodyType(truckType)
                        viewModel.selectTab(0)
                    }
                },
                onViewFeetLoads = remember(viewModel) {
                    { selectedFeet ->
                        viewModel.clearFilters()
                        // The feet filter takes a set, so the single size from the dashboard is
                        // wrapped; after clearFilters it is the only size selected.
                        viewModel.updateSelectedFeet(setOf(selectedFeet))
                        viewModel.selectTab(0)
                    }
                },
                onBrowseRegionLoads = remember(viewModel) {
                    { states ->
                        viewModel.clearFilters()
                        // The states chosen on the dashboard are passed through unchanged as the
                        // state filter.
                        viewModel.updateSelectedStates(states)
                        viewModel.selectTab(0)
                    }
                }
            )
        } else {
            // The selected index picks exactly one screen; an index outside 0 to 4 matches no
            // branch, so only the channel button is drawn.
            when (selectedTab(selectedTabDelegate)) {
                0 -> {
                    // Find Loads receives the same shared filter state the dashboard drill-downs
                    // write, so a drill-down arrives here already filtered. Each filter change
                    // made here goes back through an update callback to the view model.
                    com.example.ui.screens.FindLoadsScreen(
                        findLoadsState = findLoadsState(findLoadsStateDelegate),
                        sharedFeedStatus = sharedFeedStatus(sharedFeedStatusDelegate),
                        loadContacts = loadContacts(loadContactsDelegate),
                        sharedFilterState = sharedFilters(sharedFiltersDelegate),
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        strings = strings,
                        hasPostNotificationPermission = hasPostNotifPermission(hasPostNotifPermissionDelegate),
                        filterLoads = remember(viewModel) { viewModel::filterLoads },
                        onBookLoadOrBid = remember(viewModel) { viewModel::onBookLoadOrBidClicked },
                        onMarkSharedLoadBooked = remember(viewModel) { viewModel::markSharedLoadBooked },
                        onRetrySharedFeed = remember(viewModel) { viewModel::retrySharedFeed },
                        onSearchQueryChange = remember(viewModel) { viewModel::updateSearchQuery },
                        onSelectBodyType = remember(viewModel) { viewModel::updateSelectedBodyType },
                        onSelectFeet = remember(viewModel) { viewModel::updateSelectedFeet },
                        onSelectStates = remember(viewModel) { viewModel::updateSelectedStates },
                        onSelectCities = remember(viewModel, context, postNotificationLauncher) {
                            { cities ->
                                viewModel.updateSelectedCities(cities)
                                // POST_NOTIFICATIONS is a runtime permission only from API 33
                                // (TIRAMISU); below that nothing is requested. Choosing at least
                                // one city is treated as opting into matching-load alerts. The
                                // request is skipped when the permission is already held or the
                                // selection was cleared to empty.
                                if (cities.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (!com.example.service.MatchingLoadNotifier.hasPostNotificationPermission(context)) {
                                        // The answer arrives in the launcher callback in
                                        // LoadMarketApp, which stores it in the shared permission
                                        // flag and shows a snackbar when the permission is
                                        // granted.
                                        postNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                            }
                        },
                        onNotifyToggle = remember(viewModel, postNotificationLauncher) {
                            {
                                // Unlike city selection, the toggle launches the request every
                                // time on API 33 and above, even if the permission is already
                                // held. In that case the system returns the result without showing
                                // a dialog, and the launcher callback refreshes the flag.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    postNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Below API 33 there is no runtime permission to ask for, so
                                    // the toggle only confirms with a message.
                                    viewModel.showMessage("Matching load alerts are active!")
                                }
                            }
                        },
                        onRefresh = remember(viewModel) { viewModel::refreshData },
                        onClearFilters = remember(viewModel) { viewModel::clearFilters }
                    )
                }
                1 -> {
                    // Uses allLoadsList, which is empty until allLoadsState is a Success, so this
                    // screen sees no loads while loading or after an error. The carrier id is read
                    // straight from the view model, not from collected state.
                    com.example.ui.screens.MyLoadsScreen(
                        myLoadsCarrierId = viewModel.carrierId,
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        allLoadsList = allLoadsList,
                        loadContacts = loadContacts(loadContactsDelegate),
                        receivedBids = receivedBids(receivedBidsDelegate),
                        myBids = myBids(myBidsDelegate),
                        strings = strings,
                        onCancelBooking = remember(viewModel) { viewModel::cancelBooking },
                        onAccept = remember(viewModel) { viewModel::acceptBid },
                        onReject = remember(viewModel) { viewModel::rejectBid },
                        onMarkBidBooked = remember(viewModel) { viewModel::markBidBooked },
                        onMarkLoadBookedDirectly = remember(viewModel) { viewModel::markLoadBookedDirectly },
                        onSaveBidTracking = remember(viewModel) { viewModel::saveTripTrackingOnBid },
                        onSaveLoadTracking = remember(viewModel) { viewModel::saveTripTrackingOnLoad }
                    )
                }
                2 -> {
                    // Location lookups and distance calculation are passed as bound method
                    // references. The publish lambda takes 22 positional values, 21 load fields
                    // plus the form's reset function, and forwards them by name to publishLoad.
                    // resetForm and the switch to tab 0 run only when the view model invokes
                    // onSuccess, so the form is cleared and Find Loads opened only after a
                    // reported success.
                    com.example.ui.screens.PostLoadScreen(
                        userProfile = userProfile(userProfileDelegate),
                        isBusy = isBusy(isBusyDelegate),
                        isMapplsConfigured = viewModel.isMapplsConfigured(),
                        strings = strings,
                        onShowMessage = remember(viewModel) { viewModel::showMessage },
                        onAutosuggest = remember(viewModel) { viewModel::lookupAutosuggest },
                        onResolveSuggestion = remember(viewModel) { viewModel::resolveSuggestion },
                        onReverseGeocode = remember(viewModel) { viewModel::reverseGeocode },
                        onComputeDrivingKm = remember(viewModel) { viewModel::computeDrivingKm },
                        onPublishLoad = remember(viewModel) {
                            { posterName, loadingCity, loadingDistrict, loadingState, loadingLat, loadingLng, unloadingCity, unloadingDistrict, unloadingState, unloadingLat, unloadingLng, truckType, truckFeet, truckWeightTon, material, fare, distanceKm, pickupDate, pickupTime, contactPhone, secondaryPhone, resetForm ->
                                viewModel.publishLoad(
                                    posterName = posterName,
                                    loadingCity = loadingCity,
                                    loadingDistrict = loadingDistrict,
                                    loadingState = loadingState,
                                    loadingLat = loadingLat,
                                    loadingLng = loadingLng,
                                    unloadingCity = unloadingCity,
                                    unloadingDistrict = unloadingDistrict,
                                    unloadingState = unloadingState,
                                    unloadingLat = unloadingLat,
                                    unloadingLng = unloadingLng,
                                    truckType = truckType,
                                    truckFeet = truckFeet,
                                    truckWeightTon = truckWeightTon,
                                    material = material,
                                    fare = fare,
                                    distanceKm = distanceKm,
                                    pickupDate = pickupDate,
                                    pickupTime = pickupTime,
                                    contactPhone = contactPhone,
                                    secondaryPhone = secondaryPhone,
                                    onSuccess = {
                                        resetForm()
                                        viewModel.selectTab(0)
                                    }
                                )
                            }
                        }
                    )
                }
                3 -> {
                    // LoadDataScreen gets combinedLoadsList, the Success data of findLoadsState
                    // rather than the all-loads list; like allLoadsList, it is empty whenever its
                    // state is not Success.
                    com.example.ui.screens.LoadDataScreen(
                        allLoads = combinedLoadsList,
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        strings = strings
                    )
                }
                4 -> {
                    // Profile is the one tab that stays reachable when access is blocked, so it
                    // carries the pass purchase and request actions. It also shows isAuthBusy, the
                    // local flag that the sign-in and sign-out helpers set and clear.
                    com.example.ui.screens.ProfileScreen(
                        userProfile = userProfile(userProfileDelegate),
                        myPassRequest = myPassRequest(myPassRequestDelegate),
                        subscriptionState = subscriptionStateValue(subscriptionStateDelegate),
                        isBusy = isBusy(isBusyDelegate),
                        isAuthBusy = isAuthBusy(isAuthBusyDelegate),
                        signedInEmail = firebaseUserEmail(firebaseUserEmailDelegate),
                        strings = strings,
                        onSaveProfile = remember(viewModel) { viewModel::saveProfile },
                        onBuyPassRazorpay = remember(context) {
                            {
                                com.example.ui.components.openRazorpayPaymentPage(context)
                            }
                        },
                        onRequestOneMonthPass = remember(viewModel) { viewModel::requestOneMonthPass },
                        onOpenVipAccess = remember(viewModel) { viewModel::openVipAccess },
                        onGoogleSignInClick = remember(viewModel, context, credentialManager, coroutineScope) {
                            {
                                // isAuthBusyDelegate is the same remembered MutableState on every
                                // recomposition, so this remembered lambda keeps working with the
                                // current flag even though the flag is not one of its remember
                                // keys.
                                startCredentialSignIn(context, credentialManager, coroutineScope, isAuthBusyDelegate, viewModel)
                            }
                        },
                        onGoogleSignOutClick = remember(viewModel, credentialManager, coroutineScope) {
                            {
                                // Same pattern for sign-out: the helper ignores the click while
                                // the shared busy flag is set.
                                startAccountSignOut(viewModel, credentialManager, coroutineScope, isAuthBusyDelegate)
                            }
                        }
                    )
                }
            }
        }
        // The post-load tab has a bottom action bar, so the button is lifted above it there
        val liftChannelFab = !isDashboardShown(showDashboardDelegate) && selectedTab(selectedTabDelegate) == 2
        // Composed after the screen so it overlays it in the bottom start corner. Example: tab 2
        // with the dashboard closed gives 82.dp of bottom padding; every other tab, and the
        // dashboard, gives 16.dp.
        androidx.compose.material3.FloatingActionButton(
            onClick = remember(context) {
                {
                    com.example.ui.components.openWhatsAppChannel(context)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = 16.dp,
                    bottom = if (liftChannelFab) 82.dp else 16.dp
                )
                .size(48.dp)
                .testTag("whatsapp_channel_button"),
            shape = androidx.compose.foundation.shape.CircleShape,
            containerColor = androidx.compose.ui.graphics.Color(0xFF25D366),
            contentColor = com.example.ui.theme.freightWhitePrimary,
            elevation = androidx.compose.material3.FloatingActionButtonDefaults.elevation(
                defaultElevation = 4.dp
            ),
            content = {
                com.example.ui.components.WhatsAppChannelIcon()
            }
        )
    }

}

/**
 * Root composable: collects view-model state, sets up remembered helpers and effects,
 * and renders the main scaffold with its dialogs.
 */
@Composable
fun LoadMarketApp(viewModel: LoadMarketViewModel) {
    // Inside setContent this is the activity's context; it is passed down for dialing, the payment
    // page, the channel link and permission checks.
    val context = LocalContext.current
    // Used only to observe resume events for the permission re-check below.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the host and any snackbar it is showing survive recomposition; the
    // LaunchedEffect below feeds it, and the Scaffold displays it.
    val snackbarHostState = remember { SnackbarHostState() }

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and pauses
    // in the background. Each delegated val holds the latest emitted value and recomposes its
    // readers when that value changes.
    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    val showDashboard by viewModel.showDashboard.collectAsStateWithLifecycle()
    val showVipAccessDialog by viewModel.showVipAccessDialog.collectAsStateWithLifecycle()
    val vipAccessUnlocked by viewModel.vipAccessUnlocked.collectAsStateWithLifecycle()
    val languageCode by viewModel.languageCode.collectAsStateWithLifecycle()
    
    // Most of these values are forwarded wrapped in rememberUpdatedState, so remembered lambdas
    // and helpers holding the State object read the newest value instead of the one captured when
    // they were created.
    val userProfile by viewModel.userProfile.collectAsStateWithLifecycle()
    val myPassRequest by viewModel.myPassRequest.collectAsStateWithLifecycle()
    val subscriptionState by viewModel.subscriptionState.collectAsStateWithLifecycle()
    // The three VIP lists are consumed only by the VIP access dialog.
    val allUsersForVip by viewModel.allUsersForVip.collectAsStateWithLifecycle()
    val allPassRequestsForVip by viewModel.allPassRequestsForVip.collectAsStateWithLifecycle()
    val allManualPassesForVip by viewModel.allManualPassesForVip.collectAsStateWithLifecycle()
    val allLoadsState by viewModel.allLoadsState.collectAsStateWithLifecycle()
    val findLoadsState by viewModel.findLoadsState.collectAsStateWithLifecycle()
    val sharedFeedStatus by viewModel.sharedFeedStatus.collectAsStateWithLifecycle()
    val firebaseUserEmail by viewModel.firebaseUserEmail.collectAsStateWithLifecycle()
    val allBidsState by viewModel.allBidsState.collectAsStateWithLifecycle()
    val lastDashboardSyncMillis by viewModel.lastDashboardSyncMillis.collectAsStateWithLifecycle()
    val loadContacts by viewModel.loadContacts.collectAsStateWithLifecycle()
    val notifications by viewModel.notifications.collectAsStateWithLifecycle()
    val receivedBids by viewModel.receivedBids.collectAsStateWithLifecycle()
    val myBids by viewModel.myBids.collectAsStateWithLifecycle()
    val sharedFilters by viewModel.sharedFilters.collectAsStateWithLifecycle()
    val nowMillis by viewModel.nowMillis.collectAsStateWithLifecycle()
    // Both are nullable: a non-null value composes the bid dialog or the matching-load popup, and
    // once the view model sets it back to null the dialog is no longer composed.
    val bidTargetLoad by viewModel.bidTargetLoad.collectAsStateWithLifecycle()
    val matchingLoadPopup by viewModel.matchingLoadPopup.collectAsStateWithLifecycle()
    val isBusy by viewModel.isBusy.collectAsStateWithLifecycle()

    // Rebuilt only when languageCode changes; every screen receives this one object, so a language
    // switch retranslates the whole UI in a single recomposition.
    val strings = remember(languageCode) {
        com.example.data.LocalizationManager.stringsFor(languageCode)
    }
    // Derived from the same code as strings and used only for the language pill label.
    val activeLang = remember(languageCode) {
        com.example.data.LocalizationManager.languageForCode(languageCode)
    }

    // Tied to this composable's lifetime, so sign-in and sign-out coroutines launched in it are
    // cancelled if LoadMarketApp leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Created once per context and reused by every sign-in and sign-out.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    
    // Kept as MutableState objects rather than delegated vals, so the holder itself can be passed
    // to the top bar and written there.
    val showLanguageMenu = remember { mutableStateOf(false) }
    val showNotificationsDialogState = remember { mutableStateOf(false) }
    // The delegated var and the holder are the same state: the bell writes through the holder, and
    // the dialog code below reads and clears it through the var.
    var showNotificationsDialog by showNotificationsDialogState

    // Local UI state, not part of the view model. It is passed down as its holder so the sign-in
    // flow below can toggle it.
    val isAuthBusy = remember { mutableStateOf(false) }

    // Seeded with the current system answer, then kept in sync by the permission launcher's result
    // and by the resume observer below.
    val hasPostNotifPermissionState = remember { 
        mutableStateOf(MatchingLoadNotifier.hasPostNotificationPermission(context)) 
    }
    var hasPostNotifPermission by hasPostNotifPermissionState
    // The launcher has to be registered during composition. Its callback stores the grant result
    // where Find Loads reads it, and only a grant produces a snackbar.
    val postNotificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        hasPostNotifPermission = granted
        if (granted) {
            viewModel.showSnackbar("Notifications enabled! You will receive instant updates once shared load links are saved.")
        }
    }

    // Keyed on the lifecycle owner, so a new owner makes onDispose remove the old observer before
    // a new one is registered. Re-checking on ON_RESUME picks up a permission change made in
    // system settings while the app was in the background.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-verify system notification permissions when resuming
                hasPostNotifPermission = MatchingLoadNotifier.hasPostNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Keyed on Unit, so collection starts once when LoadMarketApp enters composition and lasts
    // until it leaves. showSnackbar suspends until the snackbar is dismissed or times out, so
    // messages are handled one at a time in arrival order.
    LaunchedEffect(Unit) {
        viewModel.snackbarEvents.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Closes one thing per back press, in this order: VIP dialog, bid dialog, matching popup,
    // dashboard, then tab. Example: with the dashboard open on tab 0 and a bid dialog over it, the
    // first press dismisses the bid dialog and the second closes the dashboard. A third press goes
    // to the system, because the handler is then disabled.
    fun handleBackNavigation() {
        if (showVipAccessDialog) {
            viewModel.closeVipAccess()
        } else if (bidTargetLoad != null) {
            viewModel.dismissBidDialog()
        } else if (matchingLoadPopup != null) {
            viewModel.dismissMatchingLoadPopup()
        } else if (showDashboard) {
            viewModel.setShowDashboard(false)
        } else if (selectedTab != 0) {
            viewModel.selectTab(0)
        }
    }

    // The enabled condition lists the same five cases as handleBackNavigation, so back is
    // intercepted only when the handler will act. The local function is redefined on each
    // recomposition, so the reference sees that recomposition's values.
    BackHandler(
        enabled = showVipAccessDialog || bidTargetLoad != null || matchingLoadPopup != null || showDashboard || selectedTab != 0,
        onBack = ::handleBackNavigation
    )

    // Shared transport loads carry their phone numbers on the listing itself; other loads look
    // them up in loadContacts by id. A missing contact gives empty strings through orEmpty, never
    // null.
    matchingLoadPopup?.let { matchedLoad ->
        val contact = if (matchedLoad.isSharedTransportLoad) null else loadContacts[matchedLoad.id]
        val resolvedPrimaryPhone = if (matchedLoad.isSharedTransportLoad) 
            matchedLoad.localPrimaryPhone else contact?.posterPhone.orEmpty()
        val resolvedSecondaryPhone = if (matchedLoad.isSharedTransportLoad) 
            matchedLoad.localSecondaryPhone else contact?.secondaryPhone.orEmpty()

        // View details dismisses the popup before switching to Find Loads. A call tap passes the
        // raw number and the activity context to dialPhone.
        MatchingLoadPopupDialog(
            matchedLoad = matchedLoad,
            resolvedPrimaryPhone = resolvedPrimaryPhone,
            resolvedSecondaryPhone = resolvedSecondaryPhone,
            onClose = { viewModel.dismissMatchingLoadPopup() },
            onViewDetails = {
                viewModel.dismissMatchingLoadPopup()
                viewModel.selectTab(0)
            },
            onCallPhone = { rawPhone ->
                dialPhone(context, rawPhone)
            }
        )
    }

    // Every action in the dialog is forwarded unchanged to a view-model method. The dialog is
    // given vipAccessUnlocked, and the typed password goes to unlockVipAccess.
    if (showVipAccessDialog) {
        VipAccessDialog(
            vipAccessUnlocked = vipAccessUnlocked,
            isBusy = isBusy,
            nowMillis = nowMillis,
            allUsers = allUsersForVip,
            allRequests = allPassRequestsForVip,
            allManualPasses = allManualPassesForVip,
            onVerifyPassword = { viewModel.unlockVipAccess(it) },
            onApproveRequest = { req, hours -> viewModel.approvePassRequest(req, hours) },
            onRejectRequest = { req -> viewModel.rejectPassRequest(req) },
            onGrantPass = { targetUser, hours -> viewModel.grantUserPass(targetUser, hours) },
            onRemovePass = { targetUser, isActive -> viewModel.removeUserPass(targetUser, isActive) },
            onUnblockUser = { targetUser -> viewModel.unblockUser(targetUser) },
            onGrantManualPass = { clientName, hrs -> viewModel.grantManualLoadPass(clientName, hrs) },
            onDeleteManualPass = { passId -> viewModel.revokeManualPass(passId) },
            onLockVipAccess = { viewModel.lockVipAccess() },
            onClose = { viewModel.closeVipAccess() }
        )
    }

    // The bid is submitted for the same listing the dialog was opened with. Closing calls
    // dismissBidDialog, and the dialog leaves the composition once bidTargetLoad is null again.
    bidTargetLoad?.let { targetLoad ->
        BidDialog(
            targetListing = targetLoad,
            userProfile = userProfile,
            isBusy = isBusy,
            onClose = { viewModel.dismissBidDialog() },
            onSubmit = { amount, driverName, driverPhone ->
                viewModel.submitBid(targetLoad, amount, driverName, driverPhone)
            }
        )
    }

    // Visibility here is plain remembered state owned by this composable, not view-model state,
    // and it is not one of the cases handleBackNavigation checks; dismissing sets it back to
    // false.
    if (showNotificationsDialog) {
        NotificationDialog(
            notifications = notifications,
            strings = strings,
            onDismiss = { showNotificationsDialog = false },
            onNotifClick = { notif ->
                if (!notif.read) {
                    // Writes only for unread items, so tapping an already read notification sends
                    // no update.
                    viewModel.markNotificationRead(notif.id)
                }
                if (notif.type in listOf(
                    "BID_RECEIVED", "BID_ACCEPTED", "BID_BOOKED", 
                    "BID_REJECTED", "BOOKING_CANCELLED"
                )) {
                    showNotificationsDialog = false
                    viewModel.selectTab(1)
                }
            },
            onMarkAllRead = { viewModel.markAllNotificationsRead() }
        )
    }

    // Recounted only when the notifications list changes. For example, five items with two already
    // read give 3, which the bell badge shows.
    val notificationsUnreadCount = remember(notifications) { notifications.count { !it.read } }
    // Both lists turn any state other than Success, such as loading or error, into an empty list,
    // so the screens below never receive null.
    val allLoadsList = remember(allLoadsState) { (allLoadsState as? UiState.Success)?.data ?: emptyList() }
    val combinedLoadsList = remember(findLoadsState) { (findLoadsState as? UiState.Success)?.data ?: emptyList() }

    // With safeDrawing as contentWindowInsets, innerPadding covers system bars and display cutouts
    // as well as the top and bottom bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            LoadMarketTopBar(
                context = context,
                viewModel = viewModel,
                strings = strings,
                showDashboard = rememberUpdatedState(showDashboard),
                subscriptionState = rememberUpdatedState(subscriptionState),
                languageCode = rememberUpdatedState(languageCode),
                activeLang = activeLang,
                showLanguageMenu = showLanguageMenu,
                unreadCount = notificationsUnreadCount,
                showNotificationsDialog = showNotificationsDialogState
            )
        },
        bottomBar = {
            if (!showDashboard) {
                // Called only when showDashboard is false, so the flag passed here is false and
                // the highlighted tab follows selectedTab alone.
                LoadMarketBottomBar(strings, viewModel, showDashboard, selectedTab)
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = FreightWhitePrimary,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        marketAppContent(
            viewModel = viewModel,
            strings = strings,
            context = context,
            subscriptionStateDelegate = rememberUpdatedState(subscriptionState),
            selectedTabDelegate = rememberUpdatedState(selectedTab),
            showDashboardDelegate = rememberUpdatedState(showDashboard),
            userProfileDelegate = rememberUpdatedState(userProfile),
            firebaseUserEmailDelegate = rememberUpdatedState(firebaseUserEmail),
            myPassRequestDelegate = rememberUpdatedState(myPassRequest),
            allLoadsList = allLoadsList,
            combinedLoadsList = combinedLoadsList,
            allLoadsStateDelegate = rememberUpdatedState(allLoadsState),
            findLoadsStateDelegate = rememberUpdatedState(findLoadsState),
            sharedFeedStatusDelegate = rememberUpdatedState(sharedFeedStatus),
            allBidsStateDelegate = rememberUpdatedState(allBidsState),
            loadContactsDelegate = rememberUpdatedState(loadContacts),
            receivedBidsDelegate = rememberUpdatedState(receivedBids),
            myBidsDelegate = rememberUpdatedState(myBids),
            sharedFiltersDelegate = rememberUpdatedState(sharedFilters),
            nowMillisDelegate = rememberUpdatedState(nowMillis),
            lastDashboardSyncMillisDelegate = rememberUpdatedState(lastDashboardSyncMillis),
            hasPostNotifPermissionDelegate = hasPostNotifPermissionState,
            postNotificationLauncher = postNotificationLauncher,
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            isAuthBusyDelegate = isAuthBusy,
            isBusyDelegate = rememberUpdatedState(isBusy),
            innerPadding = innerPadding
        )
    }
}

/**
 * The helpers from here on just read or write a State holder's value. When one is called during
 * composition the read is tracked, so the calling scope recomposes when the value changes.
 */
private fun selectedTab(selectedTabDelegate: State<Int>): Int = selectedTabDelegate.value

private fun isDashboardShown(showDashboardDelegate: State<Boolean>): Boolean = showDashboardDelegate.value

private fun showVipAccessDialogValue(showVipAccessDialogDelegate: State<Boolean>): Boolean = showVipAccessDialogDelegate.value

private fun vipAccessUnlockedValue(vipAccessUnlockedDelegate: State<Boolean>): Boolean = vipAccessUnlockedDelegate.value

private fun languageCodeValue(languageCodeDelegate: State<String>): String = languageCodeDelegate.value

private fun userProfile(userProfileDelegate: State<UserProfile?>): UserProfile? = userProfileDelegate.value

private fun myPassRequest(myPassRequestDelegate: State<PassRequest?>): PassRequest? = myPassRequestDelegate.value

private fun subscriptionStateValue(subscriptionStateDelegate: State<SubscriptionState>): SubscriptionState = subscriptionStateDelegate.value

private fun allUsersForVipValue(allUsersForVipDelegate: State<List<UserProfile>>): List<UserProfile> = allUsersForVipDelegate.value

private fun allPassRequestsForVipValue(allPassRequestsForVipDelegate: State<List<PassRequest>>): List<PassRequest> = allPassRequestsForVipDelegate.value

private fun allManualPassesForVipValue(allManualPassesForVipDelegate: State<List<LoadPass>>): List<LoadPass> = allManualPassesForVipDelegate.value

private fun allLoadsState(allLoadsStateDelegate: State<UiState<List<LoadListing>>>): UiState<List<LoadListing>> = allLoadsStateDelegate.value

private fun findLoadsState(findLoadsStateDelegate: State<UiState<List<LoadListing>>>): UiState<List<LoadListing>> = findLoadsStateDelegate.value

private fun sharedFeedStatus(sharedFeedStatusDelegate: State<SharedFeedStatus>): SharedFeedStatus = sharedFeedStatusDelegate.value

private fun firebaseUserEmail(firebaseUserEmailDelegate: State<String>): String = firebaseUserEmailDelegate.value

private fun allBidsState(allBidsStateDelegate: State<UiState<List<LoadBid>>>): UiState<List<LoadBid>> = allBidsStateDelegate.value

private fun lastDashboardSyncMillis(lastDashboardSyncMillisDelegate: State<Long>): Long = lastDashboardSyncMillisDelegate.value

private fun loadContacts(loadContactsDelegate: State<Map<String, LoadContact>>): Map<String, LoadContact> = loadContactsDelegate.value

private fun notificationsValue(notificationsDelegate: State<List<UserNotification>>): List<UserNotification> = notificationsDelegate.value

private fun receivedBids(receivedBidsDelegate: State<List<LoadBid>>): List<LoadBid> = receivedBidsDelegate.value

private fun myBids(myBidsDelegate: State<List<LoadBid>>): List<LoadBid> = myBidsDelegate.value

private fun sharedFilters(sharedFiltersDelegate: State<SharedFilterState>): SharedFilterState = sharedFiltersDelegate.value

private fun nowMillisOf(nowMillisDelegate: State<Long>): Long = nowMillisDelegate.value

private fun bidTargetLoadValue(bidTargetLoadDelegate: State<LoadListing?>): LoadListing? = bidTargetLoadDelegate.value

private fun matchingLoadPopupValue(matchingLoadPopupDelegate: State<LoadListing?>): LoadListing? = matchingLoadPopupDelegate.value

private fun isBusy(isBusyDelegate: State<Boolean>): Boolean = isBusyDelegate.value

private fun isLanguageMenuShown(showLanguageMenuDelegate: MutableState<Boolean>): Boolean = showLanguageMenuDelegate.value

/**
 * The write is a snapshot state write, so the top bar recomposes and the dropdown opens or closes
 * accordingly.
 */
private fun setLanguageMenuShown(
    showLanguageMenuDelegate: MutableState<Boolean>,
    value: Boolean
) {
    showLanguageMenuDelegate.value = value
}

private fun showNotificationsDialogValue(showNotificationsDialogDelegate: MutableState<Boolean>): Boolean = showNotificationsDialogDelegate.value

/**
 * The bell sets the same holder that LoadMarketApp reads as showNotificationsDialog, which is what
 * brings up the notifications dialog.
 */
private fun setNotificationsDialogShown(
    showNotificationsDialogDelegate: MutableState<Boolean>,
    value: Boolean
) {
    showNotificationsDialogDelegate.value = value
}

private fun isAuthBusy(isAuthBusyDelegate: MutableState<Boolean>): Boolean = isAuthBusyDelegate.value

private fun setIsAuthBusy(isAuthBusyDelegate: MutableState<Boolean>, value: Boolean) {
    isAuthBusyDelegate.value = value
}

private fun hasPostNotifPermission(hasPostNotifPermissionDelegate: MutableState<Boolean>): Boolean = hasPostNotifPermissionDelegate.value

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
    when {
        matchingLoadPopupValue(matchingLoadPopupDelegate) != null -> viewModel.dismissMatchingLoadPopup()
        showVipAccessDialogValue(showVipAccessDialogDelegate) -> viewModel.closeVipAccess()
        bidTargetLoadValue(bidTargetLoadDelegate) != null -> viewModel.dismissBidDialog()
        isDashboardShown(showDashboardDelegate) -> viewModel.closeDashboard()
        selectedTab(selectedTabDelegate) != 0 -> viewModel.selectTab(0)
    }
}

private fun onNotificationPermissionResult(
    context: Context,
    viewModel: LoadMarketViewModel,
    hasPostNotifPermissionDelegate: MutableState<Boolean>,
    granted: Boolean
) {
    setHasPostNotifPermission(
        hasPostNotifPermissionDelegate,
        granted || MatchingLoadNotifier.hasPostNotificationPermission(context)
    )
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
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            setHasPostNotifPermission(
                hasPostNotifPermissionDelegate,
                MatchingLoadNotifier.hasPostNotificationPermission(context)
            )
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

// Back button shown only while the dashboard is open.
@Composable
private fun topBarNavigationIcon(
    viewModel: LoadMarketViewModel,
    showDashboard: State<Boolean>,
    strings: AppStrings
) {
    // Emits nothing while the dashboard is closed, leaving the navigation slot empty. The arrow
    // calls closeDashboard directly rather than the toggle used by the dashboard button.
    if (isDashboardShown(showDashboard)) {
        IconButton(onClick = { viewModel.closeDashboard() }, modifier = Modifier.testTag("dashboard_back_button")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.close, tint = lightTextPrimary)
        }
    }
}

/**
 * Shows a 32.dp logo clipped to rounded corners next to a one-line title. The title switches to
 * the dashboard title while the dashboard is open, and long titles end in an ellipsis.
 */
@Composable
private fun topBarTitle(strings: AppStrings, showDashboard: State<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(id = R.drawable.ic_brand_m_logo),
            contentDescription = "Load Market brand logo",
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (isDashboardShown(showDashboard)) strings.dashboardTitle else strings.appTitle,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Toggles based on the current State value: an open dashboard is closed and a closed one is
 * opened. The screen changes once the view model's flag comes back through collected state.
 */
private fun dashboardButtonClick(viewModel: LoadMarketViewModel, showDashboard: State<Boolean>) {
    if (isDashboardShown(showDashboard)) {
        viewModel.closeDashboard()
    } else {
        viewModel.openDashboard()
    }
}

/**
 * Sets the busy flag before handing off to the sign-in helper, then relies on its callbacks to
 * clear it. Success, error and complete each set it to false, so it is reset whichever of them
 * runs.
 */
private fun startCredentialSignIn(
    context: Context,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    isAuthBusyState: MutableState<Boolean>,
    viewModel: LoadMarketViewModel
) {
    // Ignore clicks while a sign-in or sign-out is already running
    if (!isAuthBusyState.value) {
        // Set synchronously, before the helper starts, so a second tap arriving right after
        // already sees true and is ignored.
        isAuthBusyState.value = true
        GoogleAuthHelper.onGoogleSignInClicked(
            context = context,
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            onSuccess = { onSignInSuccess(viewModel, isAuthBusyState) },
            onError = { error -> onSignInError(viewModel, isAuthBusyState, error) },
            onComplete = { isAuthBusyState.value = false }
        )
    }
}

/**
 * Clears the flag, lets the view model react to the new sign-in, then shows a message. If
 * onComplete also runs, setting the flag to false a second time has no further effect.
 */
private fun onSignInSuccess(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>) {
    isAuthBusyState.value = false
    viewModel.onGoogleAuthUpdated()
    viewModel.showMessage("Signed in with Google (optional)")
}

/**
 * The helper's error text is shown to the user as-is.
 */
private fun onSignInError(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>, error: String) {
    isAuthBusyState.value = false
    viewModel.showMessage(error)
}

/**
 * prepareSignOut runs before the helper clears credential state. The busy flag then stays set
 * until the helper calls onComplete, since this call passes no separate error callback.
 */
private fun startAccountSignOut(
    viewModel: LoadMarketViewModel,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    isAuthBusyState: MutableState<Boolean>
) {
    // Ignore clicks while a sign-in or sign-out is already running
    if (!isAuthBusyState.value) {
        isAuthBusyState.value = true
        viewModel.prepareSignOut()
        GoogleAuthHelper.signOut(
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            onComplete = { onSignOutSuccess(viewModel, isAuthBusyState) }
        )
    }
}

/**
 * Runs from the helper's onComplete, clearing the busy flag so the profile buttons respond again,
 * then confirms the sign-out with a message.
 */
private fun onSignOutSuccess(viewModel: LoadMarketViewModel, isAuthBusyState: MutableState<Boolean>) {
    isAuthBusyState.value = false
    viewModel.showMessage("Signed out of Google.")
}
