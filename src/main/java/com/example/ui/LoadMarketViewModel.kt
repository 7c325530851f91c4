/*
 * Holds the app's screen state as StateFlows and turns UI actions into repository writes. The
 * Firebase uid in userId drives every per-user stream: when it changes, flatMapLatest cancels the
 * old user's listeners and starts new ones. Ticker flows let refresh actions restart the load,
 * bid, shared-feed and subscription streams. All derived flows start eagerly in viewModelScope,
 * the init block starts the alert and popup collectors, and an auth listener makes sure some user
 * is always signed in. Writes go through runWrite, which toggles isBusy and reports results on the
 * snackbar channel.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.IndianTransportConstants
import com.example.data.LoadBid
import com.example.data.LoadContact
import com.example.data.LoadListing
import com.example.data.LoadMarketRepository
import com.example.data.LoadPass
import com.example.data.LocalizationManager
import com.example.data.MapplsService
import com.example.data.PassRequest
import com.example.data.PlaceSuggestion
import com.example.data.PreferredFiltersStore
import com.example.data.ReverseGeocodeResult
import com.example.data.SharedFilterState
import com.example.data.SharedTransportRepository
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionState
import com.example.data.UiState
import com.example.data.UserNotification
import com.example.data.UserProfile
import com.example.service.MatchingLoadNotifier
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions behind every screen. carrierId is the Firebase Auth uid: an anonymous user
 * until Google sign-in links to it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LoadMarketViewModel(
    val appContext: Context,
    val repository: LoadMarketRepository,
    val sharedTransportRepository: SharedTransportRepository,
    private val mapplsService: MapplsService
) : ViewModel() {
    // Backing state comes first: Eagerly started flows below may run during construction.
    private val auth = Firebase.auth
    /**
     * Starts blank when nobody is signed in yet; per-user flows wait for a non-blank uid, which
     * arrives through onGoogleAuthUpdated.
     */
    private val userId = MutableStateFlow(auth.currentUser?.uid.orEmpty())
    /**
     * Read at call time, so each write uses the uid that is current when its coroutine runs.
     */
    val carrierId: String get() = userId.value
    /**
     * onGoogleAuthUpdated stores the uid here only for a non-anonymous user; prepareSignOut resets
     * it to null.
     */
    internal val _firebaseUserUid = MutableStateFlow<String?>(null)
    private val _firebaseUserEmail = MutableStateFlow("")
    val firebaseUserEmail: StateFlow<String> = _firebaseUserEmail.asStateFlow()

    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()
    private val _showDashboard = MutableStateFlow(false)
    val showDashboard: StateFlow<Boolean> = _showDashboard.asStateFlow()
    /**
     * The saved language and filters are read synchronously, once, at construction.
     */
    private val _languageCode = MutableStateFlow(LocalizationManager.loadSavedLanguage(appContext))
    val languageCode: StateFlow<String> = _languageCode.asStateFlow()
    private val _sharedFilters = MutableStateFlow(PreferredFiltersStore.loadSavedFilterState(appContext))
    val sharedFilters: StateFlow<SharedFilterState> = _sharedFilters.asStateFlow()
    private val _bidTargetLoad = MutableStateFlow<LoadListing?>(null)
    val bidTargetLoad: StateFlow<LoadListing?> = _bidTargetLoad.asStateFlow()
    internal val _matchingLoadPopup = MutableStateFlow<LoadListing?>(null)
    val matchingLoadPopup: StateFlow<LoadListing?> = _matchingLoadPopup.asStateFlow()
    private val _showVipAccessDialog = MutableStateFlow(false)
    val showVipAccessDialog: StateFlow<Boolean> = _showVipAccessDialog.asStateFlow()
    private val _vipAccessUnlocked = MutableStateFlow(false)
    val vipAccessUnlocked: StateFlow<Boolean> = _vipAccessUnlocked.asStateFlow()
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()
    internal val _lastDashboardSyncMillis = MutableStateFlow(0L)
    val lastDashboardSyncMillis: StateFlow<Long> = _lastDashboardSyncMillis.asStateFlow()
    /**
     * trySend never suspends: messages wait in the buffer until the UI collects, each message goes
     * to one collector only, and a full buffer drops the new message.
     */
    private val snackbarChannel = Channel<String>(Channel.BUFFERED)
    val snackbarEvents: Flow<String> = snackbarChannel.receiveAsFlow()

    // Bumping a ticker restarts the subscriptions keyed on it.
    private val refreshTicker = MutableStateFlow(0)
    private val sharedFeedTicker = MutableStateFlow(0)
    private val subscriptionTicker = MutableStateFlow(0)

    // Match alerts: both feeds share the seen ids, each records its own baseline.
    internal var appBaselineCaptured = false
    internal var sharedBaselineCaptured = false
    internal val seenActiveLoadIds: MutableSet<String> = mutableSetOf()
    internal var lastAlertSignature: String? = null

    /**
     * Eager sharing runs every derived flow from construction, whether or not the UI is
     * subscribed; the initial value is shown until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** Flows of the signed-in user; they restart when the uid changes. */
    private fun <T> perUser(block: (String) -> Flow<T>): Flow<T> =
        userId.filter { it.isNotBlank() }.flatMapLatest(block)

    /**
     * Seeded with the construction time until the clock flow emits.
     */
    val nowMillis: StateFlow<Long> = nowMillisFlow().state(System.currentTimeMillis())

    /**
     * Each refreshData bump hands the helper a new ticker value and cancels the previous fetch;
     * SyncTimeUpdater sees every emission, and upstream errors go to LoadsErrorHandler.
     */
    val allLoadsState: StateFlow<UiState<List<LoadListing>>> = LoadsSuccessFlow(
        refreshTicker.flatMapLatest { flow { allLoadsFlatMapLatest(this@LoadMarketViewModel, it) } }
            .onEach(SyncTimeUpdater(this))
    ).catch(LoadsErrorHandler()).state(UiState.Loading)

    val bookedSharedLoadIds: Flow<Set<String>> = repository.observeBookedSharedLoadIds()

    /**
     * retrySharedFeed bumps this ticker, which cancels the running feed helper and starts a new
     * one.
     */
    val sharedFeedStatus: StateFlow<SharedFeedStatus> = sharedFeedTicker
        .flatMapLatest { flow { sharedFeedStatusFlatMapLatest(this@LoadMarketViewModel, it) } }
        .state(SharedFeedStatus.Loading)

    /** App loads and live shared-feed loads together, newest first; not filtered. */
    val findLoadsState: StateFlow<UiState<List<LoadListing>>> =
        combine(allLoadsState, sharedFeedStatus) { loads, feed ->
            if (loads !is UiState.Success) return@combine loads
            // Only an Active feed adds loads, and a non-Success app state passes through
            // unchanged. For example, app loads still Loading with an active feed still gives
            // Loading.
            val shared = (feed as? SharedFeedStatus.Active)?.loads.orEmpty()
            // The two lists are joined without removing duplicate ids, then sorted by the
            // shared-transport tie-breaker around newest-first order.
            UiState.Success((loads.data + shared).sortedWith(SharedTransportTieBreaker(NewestFirstComparator())))
        }.state(UiState.Loading)

    /**
     * Uses the same ticker as allLoadsState, so one refresh refetches loads and bids together.
     */
    val allBidsState: StateFlow<UiState<List<LoadBid>>> = BidsSuccessFlow(
        refreshTicker.flatMapLatest { flow { allBidsFlatMapLatest(this@LoadMarketViewModel, it) } }
    ).catch { BidsStateErrorHandler().handle(this, it) }.state(UiState.Loading)

    /**
     * combine waits until each of the three contact streams has emitted once before
     * mergeLoadContacts produces a map; until then the map stays empty.
     */
    val loadContacts: StateFlow<Map<String, LoadContact>> = perUser { uid ->
        combine(
            repository.observeActiveLoadContacts(),
            repository.observeBookedLoadContactsForPoster(uid),
            repository.observeBookedLoadContactsForBidder(uid),
            ::mergeLoadContacts
        )
    }.state(emptyMap())

    /**
     * The catch sits inside the per-user flow, so an error ends only that user's stream, and a
     * later uid change starts a fresh one.
     */
    val receivedBids: StateFlow<List<LoadBid>> = perUser { uid ->
        repository.observeBidsForPoster(uid).catch { emitEmptyOnReceivedBidsError(it) }
    }.state(emptyList())

    val myBids: StateFlow<List<LoadBid>> = perUser { uid ->
        repository.observeBidsByBidder(uid).catch { emitEmptyOnFirestoreError(it) }
    }.state(emptyList())

    val notifications: StateFlow<List<UserNotification>> = perUser { uid ->
        repository.observeNotifications(uid).catch { emitEmptyOnFirestoreError(it) }
    }.state(emptyList())

    /**
     * Not de-duplicated: a subscriptionTicker bump emits the same uid again, and flatMapLatest
     * then restarts the profile and pass-request listeners. This is how refreshSubscriptionStatus
     * forces a re-read.
     */
    private val passKey = combine(userId, subscriptionTicker) { uid, _ -> uid }.filter { it.isNotBlank() }

    val userProfile: StateFlow<UserProfile?> = passKey.flatMapLatest { uid ->
        repository.observeUserProfile(uid).catch { UserProfileCatchHandler()(this, it) }
    }.state(null)

    val myPassRequest: StateFlow<PassRequest?> = passKey.flatMapLatest { uid ->
        repository.observeMyPassRequest(uid)
    }.state(null)

    /**
     * distinctUntilChanged stops profile updates that map to an equal value from restarting the
     * manual pass lookup.
     */
    private val manualPhonePass: Flow<LoadPass?> = PhoneMapFlow(userProfile)
        .distinctUntilChanged()
        .flatMapLatest { flow { loadPassForPhoneFlatMapLatest(this@LoadMarketViewModel, it) } }

    /**
     * Recomputed on every input change, including each nowMillis tick, so an expiry takes effect
     * without new data. The initial value is evaluated during construction and reads carrierId, so
     * userId has to be initialised above this property.
     */
    val subscriptionState: StateFlow<SubscriptionState> =
        combine(userProfile, firebaseUserEmail, myPassRequest, manualPhonePass, nowMillis) { profile, email, request, pass, now ->
            evaluateSubscription(profile, email, request, pass, now)
        }.state(evaluateSubscription(null, "", null, null, System.currentTimeMillis()))

    // The VIP lists are only observed while VIP access is unlocked.
    val allUsersForVip: StateFlow<List<UserProfile>> = _vipAccessUnlocked
        .flatMapLatest { flow { allUsersFlatMapLatest(this@LoadMarketViewModel, it) } }.state(emptyList())
    /**
     * Locking cancels these VIP observations; each helper receives the unlock flag every time it
     * changes.
     */
    val allPassRequestsForVip: StateFlow<List<PassRequest>> = _vipAccessUnlocked
        .flatMapLatest { flow { allPassRequestsFlatMapLatest(this@LoadMarketViewModel, it) } }.state(emptyList())
    val allManualPassesForVip: StateFlow<List<LoadPass>> = _vipAccessUnlocked
        .flatMapLatest { unlocked -> flow { FlatMapLatestLoads(this@LoadMarketViewModel)(this, unlocked) } }.state(emptyList())

    // Signs in anonymously whenever nobody is signed in (also after a Google sign-out).
    private val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        if (firebaseAuth.currentUser == null) firebaseAuth.signInAnonymously() else onGoogleAuthUpdated()
    }

    /**
     * Runs after all property initialisers, so the collected flows already exist. Registering the
     * listener invokes it at once with the current state: with no user it starts anonymous
     * sign-in, whose completion fires the listener again and reaches onGoogleAuthUpdated, which
     * sets userId.
     */
    init {
        viewModelScope.launch { allLoadsState.collect(AlertBaselineCollector(this@LoadMarketViewModel)) }
        viewModelScope.launch { sharedFeedStatus.collect(SharedFeedCollector(this@LoadMarketViewModel)) }
        viewModelScope.launch { sharedFilters.collect(FilterAlertCollector(this@LoadMarketViewModel)) }
        viewModelScope.launch { MatchingLoadNotifier.matchingLoads.collect(MatchingLoadPopupCollector(this@LoadMarketViewModel)) }
        auth.addAuthStateListener(authListener)
    }

    /**
     * FirebaseAuth outlives the view model, so the listener has to be removed here; the launched
     * collectors end with viewModelScope on their own.
     */
    override fun onCleared() {
        auth.removeAuthStateListener(authListener)
    }

    private fun evaluateSubscription(
        profile: UserProfile?,
        email: String,
        request: PassRequest?,
        pass: LoadPass?,
        now: Long
    ): SubscriptionState {
        // The trial start is keyed by the current uid, not by the profile's uid.
        val uid = carrierId
        // A blank uid gives 0. A profile with a positive server trial start is copied into local
        // storage; otherwise the local start is read or created. profile!! cannot fail here,
        // because a null profile yields 0L and falls to the last branch.
        val fallbackTrialStart = when {
            uid.isBlank() -> 0L
            (profile?.trialStartMillis ?: 0L) > 0L ->
                SubscriptionManager.syncLocalTrialStart(appContext, uid, profile!!.trialStartMillis)
            else -> SubscriptionManager.getOrCreateLocalTrialStart(appContext, uid)
        }
        return SubscriptionManager.evaluate(
            profile, email, auth.currentUser?.displayName, request, pass, fallbackTrialStart, now
        )
    }

    /** Runs one repository write with isBusy set; a failure becomes a message. */
    private fun runWrite(
        successMessage: String? = null,
        onSuccess: () -> Unit = {},
        write: suspend () -> Result<*>
    ) {
        // isBusy is cleared in finally, so it resets even if write throws. A thrown exception then
        // escapes the coroutine, while a failed Result becomes a snackbar message.
        viewModelScope.launch {
            _isBusy.value = true
            val result = try {
                write()
            } finally {
                _isBusy.value = false
            }
            // The success message is queued before onSuccess runs.
            result.onSuccess {
                successMessage?.let(::showMessage)
                onSuccess()
            }.onFailure { showMessage(it.message ?: "Something went wrong. Please try again.") }
        }
    }

    // Navigation
    fun selectTab(index: Int) {
        // Picking a tab always leaves the dashboard.
        _selectedTab.value = index
        setShowDashboard(false)
    }

    fun openDashboard() = setShowDashboard(true)
    fun closeDashboard() = setShowDashboard(false)
    fun setShowDashboard(show: Boolean) {
        _showDashboard.value = show
    }

    /**
     * One refresh bumps all three tickers, restarting loads and bids, the shared feed and the
     * subscription inputs.
     */
    fun refreshData() {
        refreshTicker.update { it + 1 }
        retrySharedFeed()
        refreshSubscriptionStatus()
    }

    fun refreshCurrentView() = refreshData()

    fun refreshSubscriptionStatus() {
        subscriptionTicker.update { it + 1 }
    }

    // Language
    fun setLanguage(code: String) {
        // Saved before the state changes, so the stored code matches what the UI shows next.
        LocalizationManager.saveLanguage(appContext, code)
        _languageCode.value = code
    }

    fun selectLanguageCode(code: String) = setLanguage(code)

    // Messages
    fun showMessage(message: String) {
        snackbarChannel.trySend(message)
    }

    fun showSnackbar(message: String) = showMessage(message)

    // Filters: all but the search query are saved as preferences.
    fun updateSearchQuery(query: String) {
        // The search query is the only filter kept just in memory.
        _sharedFilters.update { it.copy(searchQuery = query) }
    }

    fun updateSelectedBodyType(bodyType: String) {
        PreferredFiltersStore.savePreferredBodyType(appContext, bodyType)
        _sharedFilters.update { it.copy(selectedBodyType = bodyType) }
    }

    fun updateSelectedFeet(feet: Set<String>) {
        PreferredFiltersStore.savePreferredFeet(appContext, feet)
        _sharedFilters.update { it.copy(selectedFeet = feet) }
    }

    fun updateSelectedStates(states: Set<String>) {
        PreferredFiltersStore.savePreferredStates(appContext, states)
        _sharedFilters.update { it.copy(selectedStates = states) }
    }

    fun updateSelectedCities(cities: Set<String>) {
        PreferredFiltersStore.savePreferredCities(appContext, cities)
        _sharedFilters.update { it.copy(selectedCities = cities) }
    }

    /**
     * Goes through updateSelectedCities, so the smaller set is saved too; removing a city that is
     * not selected saves the same set again.
     */
    fun removeSelectedCity(city: String) = updateSelectedCities(_sharedFilters.value.selectedCities - city)

    fun clearFilters() {
        // A default SharedFilterState also clears the search query, and each default is written to
        // preferences before the state is replaced.
        val cleared = SharedFilterState()
        PreferredFiltersStore.savePreferredBodyType(appContext, cleared.selectedBodyType)
        PreferredFiltersStore.savePreferredFeet(appContext, cleared.selectedFeet)
        PreferredFiltersStore.savePreferredStates(appContext, cleared.selectedStates)
        PreferredFiltersStore.savePreferredCities(appContext, cleared.selectedCities)
        _sharedFilters.value = cleared
    }

    /** The query matches any place field; the other criteria as saved preferences do. */
    fun filterLoads(loads: List<LoadListing>, queryOverride: SharedFilterState): List<LoadListing> {
        // A blank or whitespace-only query matches every load.
        val query = queryOverride.searchQuery.trim()
        // The query is blanked before asking hasActiveFilter, so text alone does not turn on
        // preference matching. For example, the query "pune" with no other filter keeps every load
        // where any place field contains "pune", ignoring case.
        val hasCriteria = queryOverride.copy(searchQuery = "").hasActiveFilter
        return loads.filter { load ->
            val matchesQuery = query.isEmpty() || listOf(
                load.loadingCity, load.loadingDistrict, load.loadingState,
                load.unloadingCity, load.unloadingDistrict, load.unloadingState
            ).any { it.contains(query, ignoreCase = true) }
            // A load must pass the text check and, when other criteria are set,
            // PreferredFiltersStore.matchesPreferences as well.
            matchesQuery && (!hasCriteria || PreferredFiltersStore.matchesPreferences(
                load,
                queryOverride.selectedCities,
                queryOverride.selectedStates,
                queryOverride.selectedFeet,
                queryOverride.selectedBodyType
            ))
        }
    }

    // Shared feed
    fun retrySharedFeed() {
        sharedFeedTicker.update { it + 1 }
    }

    fun markSharedLoadBooked(load: LoadListing) {
        // The feed id is mapped to the raw document id, which both writes use.
        val rawId = SharedTransportRepository.rawDocId(load.id)
        runWrite("Load marked as booked") {
            // onSuccess returns the original Result, so the snackbar reflects only
            // markSharedLoadBooked; the shared database update runs only after that call succeeds.
            repository.markSharedLoadBooked(carrierId, rawId).onSuccess {
                sharedTransportRepository.tryMarkBookedByOthersOnSharedDb(rawId)
            }
        }
    }

    // Bids
    fun onBookLoadOrBidClicked(load: LoadListing) {
        // A non-null target load opens the bid dialog; dismissBidDialog clears it.
        _bidTargetLoad.value = load
    }

    fun dismissBidDialog() {
        _bidTargetLoad.value = null
    }

    /**
     * The dialog closes only after a successful write; on failure it stays open and the error
     * message is shown.
     */
    fun submitBid(load: LoadListing, amount: Long, driverName: String, driverPhone: String) =
        runWrite("Bid submitted", ::dismissBidDialog) {
            repository.placeBid(carrierId, load, driverName, driverPhone, amount)
        }

    /**
     * These pass straight to the repository with the current uid, and only failures produce a
     * message.
     */
    fun acceptBid(bid: LoadBid) = runWrite { repository.acceptBid(carrierId, bid) }
    fun rejectBid(bid: LoadBid) = runWrite { repository.rejectBid(carrierId, bid) }

    // Bookings
    fun markBidBooked(load: LoadListing, bid: LoadBid, bids: List<LoadBid>) =
        runWrite { repository.markBidBooked(carrierId, load, bid, bids) }

    fun markLoadBookedDirectly(load: LoadListing, bids: List<LoadBid>) =
        runWrite { repository.markLoadBookedDirectly(carrierId, load, bids) }

    fun cancelBooking(load: LoadListing, bids: List<LoadBid>) =
        runWrite { repository.cancelBooking(carrierId, load, bids) }

    fun saveTripTrackingOnBid(bid: LoadBid, advance: Long, balance: Long, vehicleNumber: String) =
        runWrite { repository.updateTripTrackingOnBid(carrierId, bid.id, advance, balance, vehicleNumber) }

    fun saveTripTrackingOnLoad(loadId: String, advance: Long, balance: Long, vehicleNumber: String) =
        runWrite { repository.updateTripTrackingOnLoad(carrierId, loadId, advance, balance, vehicleNumber) }

    // Post load: only the jittered loading point is stored.
    fun publishLoad(
        posterName: String,
        loadingCity: String,
        loadingDistrict: String,
        loadingState: String,
        loadingLat: Double,
        loadingLng: Double,
        unloadingCity: String,
        unloadingDistrict: String,
        unloadingState: String,
        unloadingLat: Double,
        unloadingLng: Double,
        truckType: String,
        truckFeet: String,
        truckWeightTon: Double,
        material: String,
        fare: Long,
        distanceKm: Int,
        pickupDate: String,
        pickupTime: String,
        contactPhone: String,
        secondaryPhone: String,
        onSuccess: () -> Unit
    ) {
        // The jitter is applied synchronously before the write. The unloading coordinates are not
        // sent to the repository, and contactPhone is stored as posterPhone.
        val (lat, lng) = IndianTransportConstants.jitterCoordinates(loadingLat, loadingLng)
        runWrite("Load published", onSuccess) {
            repository.publishLoad(
                carrierId = carrierId,
                posterName = posterName,
                posterPhone = contactPhone,
                secondaryPhone = secondaryPhone,
                loadingCity = loadingCity,
                loadingDistrict = loadingDistrict,
                loadingState = loadingState,
                unloadingCity = unloadingCity,
                unloadingDistrict = unloadingDistrict,
                unloadingState = unloadingState,
                vehicleType = truckType,
                feet = truckFeet,
                weightTons = truckWeightTon,
                materialType = material,
                tripFare = fare,
                tripKm = distanceKm,
                pickupDate = pickupDate,
                pickupTime = pickupTime,
                jitteredLat = lat,
                jitteredLng = lng
            )
        }
    }

    /**
     * Place lookups and distances pass straight through to MapplsService.
     */
    fun isMapplsConfigured(): Boolean = mapplsService.hasConfiguredKey()
    suspend fun lookupAutosuggest(query: String): List<PlaceSuggestion> = mapplsService.autosuggest(query)
    suspend fun resolveSuggestion(suggestion: PlaceSuggestion): PlaceSuggestion? = mapplsService.resolveSuggestion(suggestion)
    suspend fun reverseGeocode(lat: Double, lng: Double): ReverseGeocodeResult? = mapplsService.reverseGeocode(lat, lng)
    suspend fun computeDrivingKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int =
        mapplsService.computeDrivingKm(lat1, lng1, lat2, lng2)

    // Profile and pass
    fun saveProfile(name: String, phone: String) = runWrite("Profile saved") {
        // The local trial start is sent with the profile; the email is empty unless a Google
        // account is linked.
        repository.saveAndLockProfile(
            carrierId, name, phone, firebaseUserEmail.value,
            SubscriptionManager.getOrCreateLocalTrialStart(appContext, carrierId)
        )
    }

    fun requestOneMonthPass() {
        // Does nothing, not even show a message, while the profile has not loaded.
        val profile = userProfile.value ?: return
        runWrite("Pass request sent") { repository.requestOneMonthPass(carrierId, profile, firebaseUserEmail.value) }
    }

    // VIP admin
    fun openVipAccess() {
        _showVipAccessDialog.value = true
    }

    fun requestVipAccessDialogOpen() = openVipAccess()

    fun closeVipAccess() {
        _showVipAccessDialog.value = false
    }

    fun unlockVipAccess(password: String) {
        // Unlocking starts the VIP list observations; a wrong passcode leaves them stopped.
        if (SubscriptionManager.verifyVipPasscode(password)) _vipAccessUnlocked.value = true
        else showMessage("Incorrect VIP passcode.")
    }

    fun lockVipAccess() {
        _vipAccessUnlocked.value = false
    }

    fun approvePassRequest(request: PassRequest, days: Int) =
        runWrite { repository.approvePassRequest(carrierId, request, days) }

    fun rejectPassRequest(request: PassRequest) = runWrite { repository.rejectPassRequest(carrierId, request) }

    fun grantUserPass(user: UserProfile, days: Int) = runWrite { repository.grantUserPass(carrierId, user, days) }

    fun removeUserPass(user: UserProfile, blockAccess: Boolean) =
        runWrite { repository.removeUserPassAndUpdateBlock(carrierId, user, blockAccess) }

    fun unblockUser(user: UserProfile) = runWrite { repository.unblockUserAccess(carrierId, user) }

    /** Manual passes are keyed by the 10-digit phone. */
    fun grantManualLoadPass(phone: String, days: Int) =
        runWrite { repository.grantManualLoadPass(carrierId, phone, days) }

    fun revokeManualPass(phone: String) = runWrite { repository.revokeManualLoadPass(carrierId, phone) }

    // Notifications
    fun markNotificationRead(id: String) = runWrite { repository.markNotificationRead(carrierId, id) }

    fun markAllNotificationsRead() {
        // Uses the notification list as last emitted; when nothing is unread there is no write and
        // no busy state.
        val unreadIds = notifications.value.filterNot { it.read }.map { it.id }
        if (unreadIds.isNotEmpty()) runWrite { repository.markAllNotificationsRead(carrierId, unreadIds) }
    }

    fun dismissMatchingLoadPopup() {
        _matchingLoadPopup.value = null
    }

    // Google sign-in
    /** Re-reads the Firebase user; only a Google-linked (not anonymous) user counts as signed in. */
    fun onGoogleAuthUpdated() {
        // With no user, the auth listener's anonymous sign-in will call this again.
        val user = auth.currentUser ?: return
        // StateFlow ignores an equal uid, so per-user streams restart only when the uid really
        // changes, for example after a collision sign-in that switches to another account.
        userId.value = user.uid
        val google = !user.isAnonymous
        _firebaseUserUid.value = user.uid.takeIf { google }
        _firebaseUserEmail.value = if (google) user.email.orEmpty() else ""
        // Runs for anonymous and Google users alike, passing the local trial start for this uid.
        viewModelScope.launch {
            repository.ensureUserDocument(
                user.uid, user.email.orEmpty(), user.displayName.orEmpty(),
                SubscriptionManager.getOrCreateLocalTrialStart(appContext, user.uid)
            )
        }
    }

    /** Runs before GoogleAuthHelper.signOut; the auth listener then signs in anonymously. */
    fun prepareSignOut() {
        // Clears the Google fields at once. userId keeps the old uid until the anonymous sign-in
        // fires the listener, and locking VIP access stops the VIP observations.
        _firebaseUserUid.value = null
        _firebaseUserEmail.value = ""
        lockVipAccess()
    }
}
