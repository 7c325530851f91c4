/*
 * Drives SharedTransportRepository against a local RtdbServer seeded with load nodes, and against
 * a hand-built HTTP server, and checks the live feed, the booking patch, the mapper and the id
 * helpers. The feed test collects the event stream on an IO coroutine into a channel while it
 * writes through the REST endpoint with OkHttp. It then waits until an emitted list shows each
 * change. The other tests cover reconnecting with a refreshed token after auth_revoked, field
 * parsing in SharedTransportMapper, and the error raised when nothing listens on the port.
 */
package com.example.data

import com.example.rtdb.RtdbServer
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.example.ui.unbookedListings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedTransportFeedTest {
    private val now = System.currentTimeMillis()
    /**
     * Builds a minimal load node; postedAt defaults to the test's start time, so the node counts
     * as fresh.
     */
    private fun node(from: String, to: String, postedAt: Long = now) =
        JSONObject().put("loadingCity", from).put("unloadingCity", to).put("postedAtMillis", postedAt)

    /**
     * Seeds three nodes under loads: one fresh, one posted two hours earlier and one nested a
     * level deeper under grp.
     */
    private val server = RtdbServer(
        seed = JSONObject().put(
            "loads", JSONObject()
                .put("a", node("Pune, MH", "Mumbai (MH)"))
                .put("old", node("Pune", "Nashik", now - 2 * 3_600_000L))
                .put("grp", JSONObject().put("x", node("Hosur", "Salem")))
        )
    )
    // The trailing '/' is as a configured URL may carry it.
    private val repo = SharedTransportRepository("http://127.0.0.1:${server.port}/loads/")

    @After
    fun stop() = server.close()

    /**
     * Sends a raw REST call to the same server, with a path relative to loads and ".json"
     * appended, and returns the response body as text; use closes the response.
     */
    private fun rest(method: String, path: String, body: String? = null): String = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${server.port}/loads/$path.json")
            .method(method, body?.toRequestBody()).build()
    ).execute().use { it.body!!.string() }

    @Test
    fun feedFollowsSnapshotAndLiveWrites() = runBlocking {
        withTimeout(20_000) {
            // Unlimited capacity means send in the collector never suspends while the test is
            // between receives.
            val updates = Channel<List<LoadListing>>(Channel.UNLIMITED)
            // Not a child: the stream's blocking read ends only when the server closes.
            val feed = CoroutineScope(Dispatchers.IO).launch { repo.observeActiveSharedLoads().collect { updates.send(it) } }
            // Skips emitted lists until one whose id set passes check, so a write may produce
            // several emissions; it has no timeout of its own and relies on the enclosing
            // withTimeout.
            suspend fun awaitIds(check: (Set<String>) -> Boolean): List<LoadListing> {
                while (true) updates.receive().let { if (check(it.map { l -> l.id }.toSet())) return it }
            }

            // The expired node is dropped; the nested one is flattened to "grp/x".
            val first = awaitIds { it.isNotEmpty() }
            assertEquals(setOf("shared_a", "shared_grp/x"), first.map { it.id }.toSet())
            val a = first.single { it.id == "shared_a" }
            // Both "Pune, MH" and "Mumbai (MH)" must be split into a city and a state code.
            assertEquals(listOf("Pune", "MH", "Mumbai", "MH"), listOf(a.loadingCity, a.loadingState, a.unloadingCity, a.unloadingState))

            rest("PUT", "b", node("Delhi", "Jaipur").toString())
            awaitIds { "shared_b" in it && "shared_a" in it }
            rest("DELETE", "a")
            awaitIds { "shared_a" !in it && "shared_b" in it }
            // Setting isBooked on b removes it from the feed, which leaves only the nested node.
            rest("PUT", "b/isBooked", "true")
            awaitIds { it == setOf("shared_grp/x") }
            // The feed runs outside runBlocking's scope, so it has to be cancelled explicitly.
            feed.cancel()
        }
    }

    @Test
    fun feedReconnectsWithTheRefreshedTokenWhenItsTokenExpires() = runBlocking {
        Firebase.auth.signInAnonymously()
        val user = Firebase.auth.currentUser!!
        // A feed whose rules want a signed-in reader: a token is refused once it has expired.
        val expired = ConcurrentHashMap.newKeySet<String>()
        // A cached pool lets the handler that holds b's stream open sleep without blocking other
        // requests.
        val threads = Executors.newCachedThreadPool()
        val secured = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = threads
            createContext("/") { ex ->
                val token = ex.requestURI.query.orEmpty().removePrefix("auth=")
                if (token.isEmpty() || token in expired) return@createContext ex.use { it.sendResponseHeaders(401, -1) }
                ex.sendResponseHeaders(200, 0)
                val out = ex.responseBody.bufferedWriter()
                // A request that is not a stream gets an empty JSON object.
                if (ex.requestHeaders.getFirst("Accept") != "text/event-stream") return@createContext out.use { it.write("{}") }
                // The first stream, opened before any token has expired, announces a; a reconnect
                // after the expiry announces b.
                val id = if (expired.isEmpty()) "a" else "b"
                out.write("event: put\ndata: ${JSONObject().put("path", "/$id").put("data", node("Pune", "Surat"))}\n\n")
                out.flush()
                // The second stream stays open, so b remains in the feed until the test cancels
                // it.
                if (id == "b") return@createContext Thread.sleep(20_000)
                // The token expires: the server revokes the stream and the client refreshes it.
                expired += token
                // Forces a token refresh, so the client's next connection carries a token that is
                // not in expired.
                user.getIdToken(true)
                out.use { it.write("event: auth_revoked\ndata: null\n\n") }
            }
            start()
        }
        val updates = Channel<List<LoadListing>>(Channel.UNLIMITED)
        val feed = CoroutineScope(Dispatchers.IO).launch {
            // A failure of the stream closes the channel with that cause, so the receive in the
            // wait loop throws instead of hanging until the timeout.
            runCatching { SharedTransportRepository("http://127.0.0.1:${secured.address.port}/loads").observeActiveSharedLoads().collect { updates.send(it) } }
                .onFailure { updates.close(it) }
        }
        try {
            // Passes only once b appears, which needs a reconnect with an accepted token.
            withTimeout(20_000) { while ("shared_b" !in updates.receive().map { it.id }) Unit }
        } finally {
            feed.cancel()
            threads.shutdownNow()
            secured.stop(0)
            Firebase.auth.signOut()
        }
    }

    @Test
    fun mapperReadsRouteTextSpacedPhonesUnitSizesAndDecimalAmounts() {
        val listing = SharedTransportMapper.fromDocumentMap("n", mapOf(
            "source" to "Truckers Net", "route" to "Pune to Surat", "contactNumber" to "98765 43210",
            "truckSize" to "32ft", "fare" to "12500.50", "distance" to "412.5"
        ))!!
        // Expected: "Pune to Surat" split on " to ", spaces removed from the phone, "32ft" spaced
        // as "32 ft", and the fare "12500.50" and distance "412.5" cut to 12500 and 412.
        assertEquals(listOf("Pune", "Surat", "Truckers Net", "9876543210", "32 ft", 12500L, 412),
            listOf(listing.loadingCity, listing.unloadingCity, listing.sharedSourceLabel, listing.localPrimaryPhone,
                listing.feet, listing.tripFare, listing.tripKm))
    }

    @Test
    fun markBookedPatchesNodeAndBookedIdIsFirestoreSafe() = runBlocking {
        // Returns true once the patch is accepted.
        assertTrue(repo.tryMarkBookedByOthersOnSharedDb("a"))
        val stored = JSONObject(rest("GET", "a"))
        // The patch sets booked, status and visibility and keeps the node's other fields, such as
        // loadingCity.
        assertEquals(listOf(true, "BOOKED", "BOOKED", "Pune, MH"),
            listOf(stored.get("booked"), stored.get("status"), stored.get("visibility"), stored.get("loadingCity")))
        // A booked node maps to null, so it cannot come back as a listing.
        assertEquals(null, SharedTransportMapper.fromDocumentMap("a", SharedTransportMapper.jsonObjectToMap(stored)))

        // A nested node's booked id must be one Firestore document id, of the same length.
        val bookedId = SharedTransportRepository.sanitizeBookingDocId(SharedTransportRepository.rawDocId("shared_grp/x"))
        assertEquals("grp_x", bookedId)
        // A booked shared load is hidden from the feed.
        val listings = listOf(LoadListing(id = "shared_a"), LoadListing(id = "shared_grp/x"))
        // unbookedListings has to match "shared_grp/x" against "grp_x", so it applies the same
        // conversion; "shared_a" stays because "a" is not in the set.
        assertEquals(listOf("shared_a"), unbookedListings(listings, setOf(bookedId)).map { it.id })
        // Both the ".json" suffix and the trailing slash are dropped.
        assertEquals("http://h/loads", SharedTransportRepository.normalizeBaseUrl("http://h/loads/.json"))
    }

    @Test
    fun feedEndsInErrorWhenServerIsDown() {
        // Binds a free port and closes it at once, so the URL points at a port with nothing
        // listening.
        val port = ServerSocket(0).use { it.localPort }
        val error = runCatching {
            runBlocking { withTimeout(20_000) { SharedTransportRepository("http://127.0.0.1:$port/loads").observeActiveSharedLoads().toList() } }
        }.exceptionOrNull()
        // On the JVM a CancellationException is itself an IllegalStateException, so it is excluded
        // to stop a timeout from passing; the error text is the failure message.
        assertTrue("$error", error is IllegalStateException && error !is CancellationException)
    }
}
