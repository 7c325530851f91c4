package com.example

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.rememberCoroutineScope
import com.example.data.UiState
import com.example.service.MatchingLoadNotifier
import com.example.ui.LoadMarketViewModel
import com.example.ui.components.BidDialog
import com.example.ui.components.MatchingLoadPopupDialog
import com.example.ui.components.NotificationDialog
import com.example.ui.components.VipAccessDialog
import com.example.ui.components.dialPhone
import com.example.ui.theme.FreightWhitePrimary

/**
 * Root composable: collects view-model state, sets up remembered helpers and effects,
 * and renders the main scaffold with its dialogs.
 */
@Composable
fun LoadMarketApp(viewModel: LoadMarketViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }

    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    val showDashboard by viewModel.showDashboard.collectAsStateWithLifecycle()
    val showVipAccessDialog by viewModel.showVipAccessDialog.collectAsStateWithLifecycle()
    val vipAccessUnlocked by viewModel.vipAccessUnlocked.collectAsStateWithLifecycle()
    val languageCode by viewModel.languageCode.collectAsStateWithLifecycle()
    
    val userProfile by viewModel.userProfile.collectAsStateWithLifecycle()
    val myPassRequest by viewModel.myPassRequest.collectAsStateWithLifecycle()
    val subscriptionState by viewModel.subscriptionState.collectAsStateWithLifecycle()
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
    val bidTargetLoad by viewModel.bidTargetLoad.collectAsStateWithLifecycle()
    val matchingLoadPopup by viewModel.matchingLoadPopup.collectAsStateWithLifecycle()
    val isBusy by viewModel.isBusy.collectAsStateWithLifecycle()

    // Rebuilt only when languageCode changes, so every screen gets the same strings instance
    // between language switches.
    val strings = remember(languageCode) {
        com.example.data.LocalizationManager.stringsFor(languageCode)
    }
    val activeLang = remember(languageCode) {
        com.example.data.LocalizationManager.languageForCode(languageCode)
    }

    val coroutineScope = rememberCoroutineScope()
    
    // Keyed on context so a new CredentialManager is created if the context changes.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    
    var showLanguageMenu by remember { mutableStateOf(false) }
    var showNotificationsDialog by remember { mutableStateOf(false) }

    // Local UI state, not part of the view model. It is passed down together with its setter so
    // the sign-in flow below can toggle it.
    var isAuthBusy by remember { mutableStateOf(false) }

    // Read once when first composed. After that it is updated only by the launcher result and the
    // ON_RESUME observer.
    var hasPostNotifPermission by remember { 
        mutableStateOf(MatchingLoadNotifier.hasPostNotificationPermission(context)) 
    }
    val postNotificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        hasPostNotifPermission = granted
        // A denial updates the state silently. Only a grant shows a message.
        if (granted) {
            viewModel.showSnackbar("Notifications enabled! You will receive instant updates once shared load links are saved.")
        }
    }

    // The user can change notification permission in system settings while the app is in the
    // background, so ON_RESUME re-reads it. The observer is removed on dispose and re-added if
    // lifecycleOwner changes.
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

    // Keyed on Unit, so this collects for the whole time the composable is in the composition.
    // showSnackbar suspends until the snackbar is dismissed, so events are shown one after
    // another.
    LaunchedEffect(Unit) {
        viewModel.snackbarEvents.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Each back press closes only the topmost layer: VIP dialog, then bid dialog, then
    // matching-load popup, then dashboard, then a return to tab 0. Reordering changes which layer
    // closes first when several are open.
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

    // Must stay true exactly when one of the branches of handleBackNavigation would act. If it is
    // enabled with nothing to close, the back press is swallowed. If it is disabled while a layer
    // is open, the system back exits instead.
    BackHandler(
        enabled = showVipAccessDialog || bidTargetLoad != null || matchingLoadPopup != null || showDashboard || selectedTab != 0,
        onBack = ::handleBackNavigation
    )

    // Shared transport loads carry their own phone numbers. Other loads look up loadContacts by
    // id, and a missing entry gives empty strings rather than null.
    matchingLoadPopup?.let { matchedLoad ->
        val linkedUrl = if (matchedLoad.isSharedTransportLoad()) null else loadContacts[matchedLoad.id]
        val resolvedPrimaryPhone = if (matchedLoad.isSharedTransportLoad()) 
            matchedLoad.localPrimaryPhone else linkedUrl?.posterPhone.orEmpty()
        val resolvedSecondaryPhone = if (matchedLoad.isSharedTransportLoad()) 
            matchedLoad.localSecondaryPhone else linkedUrl?.secondaryPhone.orEmpty()

        MatchingLoadPopupDialog(
            matchedLoad = matchedLoad,
            resolvedPrimaryPhone = resolvedPrimaryPhone,
            resolvedSecondaryPhone = resolvedSecondaryPhone,
            onClose = { viewModel.dismissMatchingLoadPopup() },
            onViewDetails = {
                viewModel.selectTab(0)
            },
            onCallPhone = { rawPhone ->
                dialPhone(context, rawPhone)
            }
        )
    }

    // Visibility comes only from view-model state, so back, close and lock all use the same flag.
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

    // Shown for as long as bidTargetLoad is non-null. Closing goes through the view model so the
    // back handler and the dialog stay in step.
    bidTargetLoad?.let { active ->
        BidDialog(
            targetListing = active,
            userProfile = userProfile,
            isBusy = isBusy,
            onClose = { viewModel.dismissBidDialog() },
            onSubmit = { amount, driverName, driverPhone ->
                viewModel.submitBid(active, amount.toLong(), driverName, driverPhone)
            }
        )
    }

    if (showNotificationsDialog) {
        NotificationDialog(
            notifications = notifications,
            strings = strings,
            onDismiss = { showNotificationsDialog = false },
            onNotifClick = { notif ->
                if (!notif.read) {
                    // Already-read notifications are not marked again.
                    viewModel.markNotificationRead(notif.id)
                }
                if (notif.type in listOf(
                    "BID_RECEIVED", "BID_ACCEPTED", "BID_BOOKED", 
                    "BID_REJECTED", "BOOKING_CANCELLED"
                )) {
                    // Only bid and booking types close the dialog and jump to tab 1. Other types
                    // leave the dialog open.
                    showNotificationsDialog = false
                    viewModel.selectTab(1)
                }
            },
            onMarkAllRead = { viewModel.markAllNotificationsRead() }
        )
    }

    // Recounted only when the notifications list changes, not on every recomposition.
    val notificationsUnreadCount = remember(notifications) { notifications.count { !it.read } }
    // Any state other than Success, such as loading or error, becomes an empty list, so the
    // content always gets a non-null list.
    val activeAllLoadsList = remember(allLoadsState) { (allLoadsState as? UiState.Success)?.data ?: emptyList() }
    val activeCombinedSavedLoads = remember(findLoadsState) { (findLoadsState as? UiState.Success)?.data ?: emptyList() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            FreightTopBar(
                strings = strings,
                showDashboard = showDashboard,
                subscriptionState = subscriptionState,
                activeLangCode = languageCode,
                activeLang = activeLang,
                showLanguageMenu = showLanguageMenu,
                notificationsCount = notificationsUnreadCount,
                onSyncClick = { viewModel.refreshCurrentView() },
                onOpenHomeVipAccess = {
                    if (showDashboard) viewModel.setShowDashboard(false)
                    viewModel.requestVipAccessDialogOpen()
                },
                onShowLanguageMenuChanged = { showLanguageMenu = it },
                onLanguageSelected = { langCode ->
                    viewModel.selectLanguageCode(langCode)
                    showLanguageMenu = false
                },
                onOpenNotifications = { showNotificationsDialog = true },
                onOpenMyPass = {
                    viewModel.selectTab(5)
                }
            )
        },
        bottomBar = {
            if (!showDashboard) {
                // Hidden while the dashboard is shown. Back then closes the dashboard instead of
                // switching tabs.
                FreightBottomBar(
                    strings = strings,
                    selectedTab = selectedTab,
                    onSelectTab = { viewModel.selectTab(it) }
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = FreightWhitePrimary,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        FreightRootNavigationContent(
            viewModel = viewModel,
            strings = strings,
            context = context,
            subscriptionState = subscriptionState,
            selectedTab = selectedTab,
            showDashboard = showDashboard,
            userProfile = userProfile,
            firebaseUserEmail = firebaseUserEmail,
            myPassRequest = myPassRequest,
            allLoadsList = activeAllLoadsList,
            combinedLoadsList = activeCombinedSavedLoads,
            allLoadsState = allLoadsState,
            findLoadsState = findLoadsState,
            sharedFeedStatus = sharedFeedStatus,
            allBidsState = allBidsState,
            loadContacts = loadContacts,
            receivedBids = receivedBids,
            myBids = myBids,
            sharedFilters = sharedFilters,
            currentTimeMillis = nowMillis,
            lastDashboardSyncTime = lastDashboardSyncMillis,
            hasPostNotifPermission = hasPostNotifPermission,
            postNotificationLauncher = postNotificationLauncher,
            credentialManager = credentialManager,
            coroutineScope = coroutineScope,
            isAuthBusy = isAuthBusy,
            onAuthBusyChanged = { isAuthBusy = it },
            isBusy = isBusy,
            localInnerPadding = innerPadding
        )
    }
}
