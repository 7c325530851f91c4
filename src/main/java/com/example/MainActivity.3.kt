package com.example

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.AppStrings
import com.example.data.LoadBid
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.data.PassRequest
import com.example.data.SharedFilterState
import com.example.data.SubscriptionState
import com.example.data.UiState
import com.example.data.UserProfile
import com.example.ui.LoadMarketViewModel
import com.example.ui.SharedFeedStatus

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
    userProfileDelegate: androidx.compose.runtime.State<UserProfile>,
    isBusyDelegate: androidx.compose.runtime.State<Boolean>,
    myPassRequestDelegate: androidx.compose.runtime.State<PassRequest>,
    isAuthBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    firebaseUserEmailDelegate: androidx.compose.runtime.State<String?>,
    innerPadding: PaddingValues
) {
    // innerPadding keeps the content and the button clear of the scaffold's bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Read once so the condition and the gate see the same subscription value.
        val currentSubscriptionState = subscriptionState(subscriptionStateDelegate)
        // The gate covers every screen while access is blocked, except tab 4 with the dashboard
        // hidden. That tab stays reachable so billing and pass details can still be seen and acted
        // on.
        if (currentSubscriptionState.isAccessBlocked && (showDashboard(showDashboardDelegate) || selectedTab(selectedTabDelegate) != 4)) {
            // Lambdas are remembered against their captured values so recompositions pass the same
            // instance and the gate is not recomposed for a new callback.
            val onOpenPayment = remember(context) {
                {
                    com.example.ui.components.openRazorpayPaymentPage(context)
                }
            }
            val onSelectBilling = remember(viewModel) {
                {
                    // Billing lives on tab 4, the one view the gate condition above leaves open
                    // while access is blocked.
                    viewModel.selectTab(4)
                }
            }
            val onRefresh = remember(viewModel) { viewModel::refreshData }
            com.example.ui.components.SubscriptionExpiredGate(
                subscription = currentSubscriptionState,
                onOpenPayment = onOpenPayment,
                onSelectBilling = onSelectBilling,
                onRefresh = onRefresh
            )
        } else if (showDashboard(showDashboardDelegate)) {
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
                        // Filters are cleared before the new one is set. In the reverse order the
                        // clear call would come after the chosen value.
                        viewModel.clearFilters()
                        viewModel.selectTab(0)
                    }
                },
                onViewRouteLoads = remember(viewModel) {
                    { corridor ->
                        viewModel.clearFilters()
                        // A corridor narrows the feed only by its origin city, through the
                        // free-text search query.
                        viewModel.updateSearchQuery(corridor.fromCity)
                        viewModel.selectTab(0)
                    }
                },
                onViewTruckTypeLoads = remember(viewModel) {
                    { truckType ->
                        viewModel.clearFilters()
                        viewModel.updateSelectedBodyType(truckType)
                        viewModel.selectTab(0)
                    }
                },
                onViewFeetLoads = remember(viewModel) {
                    { selectedFeet ->
                        viewModel.clearFilters()
                        // The feet filter takes a set, so the single tapped value becomes a
                        // one-element set.
                        viewModel.updateSelectedFeet(setOf(selectedFeet))
                        viewModel.selectTab(0)
                    }
                }
            )
        } else {
            // Tabs are 0 find loads, 1 my loads, 2 post load, 3 load data, 4 profile. Any other
            // index shows no screen, only the channel button.
            when (selectedTab(selectedTabDelegate)) {
                0 -> {
                    com.example.ui.screens.FindLoadsScreen(
                        findLoadsState = findLoadsState(findLoadsStateDelegate),
                        sharedFeedStatus = sharedFeedStatus(sharedFeedStatusDelegate),
                        loadContacts = loadContacts(loadContactsDelegate),
                        sharedFilterState = sharedFilters(sharedFiltersDelegate),
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        strings = strings,
                        hasPostNotificationPermission = hasPostNotifPermission(hasPostNotifPermissionDelegate),
                        onCopyContact = remember(viewModel) { viewModel::markContactCopied },
                        onSubmitBid = remember(viewModel) { viewModel::submitBid },
                        onSearchQueryChange = remember(viewModel) { viewModel::updateSearchQuery },
                        onSelectBodyType = remember(viewModel) { viewModel::updateSelectedBodyType },
                        onSelectFeet = remember(viewModel) { viewModel::updateSelectedFeet },
                        onSelectWeightRange = remember(viewModel) { viewModel::updateSelectedWeightRange },
                        onSelectCities = remember(viewModel, context, postNotificationLauncher) {
                            { cities ->
                                viewModel.updateSelectedCities(cities)
                                // POST_NOTIFICATIONS is a runtime permission only from API 33.
                                // Below that it is granted at install, so no request is made. An
                                // empty city selection sets up no alerts, so no permission is
                                // asked for.
                                if (cities.isNotEmpty() && Build.VERSION.SDK_INT >= 33) {
                                    // The prompt is skipped when the permission is already held,
                                    // so picking cities again does not show the request each time.
                                    if (!com.example.service.MatchingLoadNotifier.hasPostNotificationPermission(context)) {
                                        postNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                            }
                        },
                        onPostAlert = remember(viewModel) { viewModel::postMatchingLoadAlert },
                        onClearCity = remember(viewModel) { viewModel::removeSelectedCity },
                        onSortChange = remember(viewModel) { viewModel::updateSortOrder },
                        onNotifyToggle = remember(viewModel, postNotificationLauncher) {
                            {
                                // The request is launched without checking for an existing grant.
                                // Its result goes to the launcher's callback, not to this lambda.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    postNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Below API 33 there is nothing to request, so the toggle only
                                    // confirms with a message.
                                    viewModel.showMessage("Matching load alerts are active!")
                                }
                            }
                        },
                        onRefresh = remember(viewModel) { viewModel::refreshData },
                        onClearFilters = remember(viewModel) { viewModel::clearFilters }
                    )
                }
                1 -> {
                    com.example.ui.screens.MyLoadsScreen(
                        myLoadsCarrierId = viewModel.carrierId,
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        allLoadsList = allLoadsList,
                        loadContacts = loadContacts(loadContactsDelegate),
                        receivedBids = receivedBids(receivedBidsDelegate),
                        myBids = myBids(myBidsDelegate),
                        strings = strings,
                        onCancelBooking = remember(viewModel) { viewModel::cancelBooking },
                        onEdit = remember(viewModel) { viewModel::editLoad },
                        onDelete = remember(viewModel) { viewModel::deleteLoad },
                        onAccept = remember(viewModel) { viewModel::acceptBid },
                        onReject = remember(viewModel) { viewModel::rejectBid },
                        onRelist = remember(viewModel) { viewModel::relistLoadWithVerificationAndPayment },
                        onMarkDone = remember(viewModel) { viewModel::markLoadCompleted }
                    )
                }
                2 -> {
                    com.example.ui.screens.PostLoadScreen(
                        userProfile = userProfile(userProfileDelegate),
                        isBusy = isBusy(isBusyDelegate),
                        mapplsConfigured = viewModel.isMapplsConfigured(),
                        strings = strings,
                        onSaveProfile = remember(viewModel) { viewModel::saveProfile },
                        onUpdateProfilePhoto = remember(viewModel) { viewModel::updateProfilePhoto },
                        onUpdateEmail = remember(viewModel) { viewModel::updateFirebaseEmail },
                        onUpdateMobileNumber = remember(viewModel) { viewModel::updateFirebaseMobile },
                        onUpdateAddress = remember(viewModel) { viewModel::updateAddress },
                        onPublishLoad = remember(viewModel) {
                            { pName, lCity, lDist, lState, lLat, lLng, uCity, uDist, uState, uLat, uLng, vType, ft, wt, mat, fare, km, pDate, pTime, phone, secPhone, resetForm ->
                                viewModel.publishLoad(
                                    pickupName = pName,
                                    loadingCity = lCity,
                                    loadingDistrict = lDist,
                                    loadingState = lState,
                                    loadingLat = lLat,
                                    loadingLng = lLng,
                                    unloadingCity = uCity,
                                    unloadingDistrict = uDist,
                                    unloadingState = uState,
                                    unloadingLat = uLat,
                                    unloadingLng = uLng,
                                    truckType = vType,
                                    truckFeet = ft,
                                    truckWeightTon = wt,
                                    material = mat,
                                    fare = fare,
                                    distanceKm = km,
                                    pickupDate = pDate,
                                    pickupTime = pTime,
                                    contactPhone = phone,
                                    serviceSupportphone = secPhone,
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
                    // This tab gets combinedLoadsList while My Loads gets allLoadsList. The two
                    // lists come from the caller and are not interchangeable here.
                    com.example.ui.screens.LoadDataScreen(
                        loads = combinedLoadsList,
                        nowMillis = nowMillisOf(nowMillisDelegate),
                        strings = strings
                    )
                }
                4 -> {
                    com.example.ui.screens.ProfileScreen(
                        userProfile = userProfile(userProfileDelegate),
                        myPassRequest = myPassRequest(myPassRequestDelegate),
                        subscriptionState = subscriptionState(subscriptionStateDelegate),
                        isBusy = isBusy(isBusyDelegate),
                        isAuthBusy = isAuthBusy(isAuthBusyDelegate),
                        firebaseUserEmail = firebaseUserEmail(firebaseUserEmailDelegate),
                        strings = strings,
                        onEditProfile = remember(viewModel) { viewModel::updateProfile },
                        onRequestPass = remember(context) {
                            {
                                // A pass request opens the same payment page as the subscription
                                // gate.
                                com.example.ui.components.openRazorpayPaymentPage(context)
                            }
                        },
                        onCancelPass = remember(viewModel) { viewModel::cancelPassRequest },
                        onRefresh = remember(viewModel) { viewModel::refreshData },
                        onSignIn = remember(viewModel, context, credentialManager, coroutineScope) {
                            {
                                // The busy flag is passed as MutableState so the sign-in flow can
                                // set and clear it itself.
                                startCredentialSignIn(context, credentialManager, coroutineScope, isAuthBusyDelegate, viewModel)
                            }
                        },
                        onSignOut = remember(viewModel, credentialManager, coroutineScope) {
                            {
                                // Sign-out shares the busy flag with sign-in, so the profile
                                // screen sees one busy state for both.
                                startAccountSignOut(viewModel, credentialManager, coroutineScope, isAuthBusyDelegate)
                            }
                        }
                    )
                }
            }
        }
        // The post-load tab has a bottom action bar, so the button is lifted above it there
        val showChannelFab = !showDashboard(showDashboardDelegate) && selectedTab(selectedTabDelegate) == 2
        // Declared after the screen content so the Box draws it on top. Its bottom padding is
        // 82.dp on the post-load tab and 16.dp elsewhere.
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
                    bottom = if (showChannelFab) 82.dp else 16.dp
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
