/*
 * Keeps a live list of shared load listings from a Realtime Database `/loads` node over its REST
 * API, and writes booking flags back to it. observeActiveSharedLoads first fills an in-memory map
 * of raw nodes by id with a full GET. It then follows the server-sent event stream, applying each
 * put or patch to the map and re-emitting, while a 2-second ticker drops expired nodes. emitMapped
 * turns the map into listings and fills missing trip distances through mapplsService lookups,
 * cached per city pair. Requests start unauthenticated and switch to an appended Firebase ID token
 * after a 401 or 403.
 */
package com.example.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.R
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.io.BufferedReader
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles realtime loads via Firebase Realtime Database REST + SSE.
 *
 * Data contract:
 * - Root listen stream: `.../loads.json` (SSE event `put|patch` with `{path,data}`)
 *
 * This implementation listens to the entire `/loads` subtree and keeps an in-memory map by doc id.
 */
class SharedTransportRepository(
    rawLoadsBaseUrl: String,
    internal val mapplsService: MapplsService? = null,
    private val sseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build(),
    private val restClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    /** Production constructor: loads URL from `R.string.shared_rtdb_loads_url`. */
    constructor(context: Context, mapplsService: MapplsService? = null) : this(
        rawLoadsBaseUrl = context.applicationContext.getString(R.string.shared_rtdb_loads_url),
        mapplsService = mapplsService
    )

    /**
     * Written by every getOptionalIdToken call, null included, and read by buildJsonUrl on other
     * threads. The SSE loop also compares it with a freshly obtained token to tell whether a
     * refused token has since changed.
     */
    @Volatile
    private var lastCachedIdToken: String? = null

    /** Active shared loads as a hot-ish cold flow (SSE while collecting). */
    fun observeActiveSharedLoads(authUid: String? = null): Flow<List<LoadListing>> = channelFlow {
        // A blank configured URL yields a single empty list and a completed flow instead of an
        // error.
        if (baseLoadsUrl.isBlank()) {
            send(emptyList())
            return@channelFlow
        }

        // Raw field maps keyed by node id, which can be a 'group/doc' path from flattening. The
        // REST snapshots, SSE events and the ticker all mutate them concurrently.
        // firstSeenMillisMap records when each id was first mapped and is passed to the mapper.
        val nodeMap = ConcurrentHashMap<String, MutableMap<String, Any?>>()
        val firstSeenMillisMap = ConcurrentHashMap<String, Long>()
        // Every 2 s this drops nodes that no longer map to a listing or whose expiresAtMillis has
        // passed, prunes first-seen entries of removed ids and re-emits. Listings thus vanish on
        // expiry even when the server sends nothing. As a child of the flow's scope it stops with
        // the flow; the explicit cancels below stop it before deliberate exits.
        val expiryTicker = launch {
            while (isActive) {
                delay(2_000L)
                val now = System.currentTimeMillis()
                nodeMap.keys.removeIf { id ->
                    val d = nodeMap[id] ?: return@removeIf true
                    // A node not yet emitted has no first-seen time, so the current time stands in
                    // for this check.
                    val m = SharedTransportMapper.fromDocumentMap(id, d, firstSeenMillisMap[id] ?: now)
                        ?: return@removeIf true
                    m.expiresAtMillis <= now
                }
                firstSeenMillisMap.keys.retainAll(nodeMap.keys)
                emitMapped(nodeMap, this@channelFlow, firstSeenMillisMap)
            }
        }

        // haveInitialSuccess records that some sync or stream completed, which later decides
        // whether a failure is fatal. useOptionalAuth stays on once a 401/403 has moved the flow
        // to token URLs.
        var haveInitialSuccess = false
        var useOptionalAuth = false

        try {
            // fetchFullSnapshotInto returns true or throws, so ok is true whenever this line
            // completes.
            val ok = fetchFullSnapshotInto(nodeMap, false)
            if (ok) {
                haveInitialSuccess = true
                emitMapped(nodeMap, this, firstSeenMillisMap)
            }
        } catch (e: CancellationException) {
            expiryTicker.cancel()
            throw e
        } catch (e: RtdbUnauthorizedException) {
            // With no signed-in user or no obtainable token there is nothing to retry with, so the
            // flow fails with a rules hint. This call also caches the token that the retry URL
            // below needs.
            if (getOptionalIdToken().isNullOrBlank()) {
                expiryTicker.cancel()
                throw IllegalStateException(
                    "RTDB permission denied (HTTP ${e.code}). Set \"/loads\": { \".read\": true } in Realtime Database Rules."
                )
            }
            useOptionalAuth = true
            try {
                val ok = fetchFullSnapshotInto(nodeMap, withOptionalAuth = true)
                if (ok) {
                    haveInitialSuccess = true
                    emitMapped(nodeMap, this, firstSeenMillisMap)
                }
            } catch (e2: RtdbUnauthorizedException) {
                expiryTicker.cancel()
                throw IllegalStateException(
                    "RTDB permission denied (HTTP ${e2.code}). Allow read access on /loads in Realtime Database Rules."
                )
            }
        } catch (e: Exception) {
            // Any other initial failure (network, non-auth HTTP status, bad JSON) is only logged.
            // The SSE loop still starts, and its failure branch decides whether the flow fails.
            Log.w(TAG, "RTDB initial REST sync failed, trying SSE: ${e.message}")
        }

        var backoffMs = 2_000L
        while (isActive) {
            try {
                // Blocks for the life of one stream, updating the map and emitting on each put or
                // patch. A normal return means the server ended the stream, so the loop reconnects
                // at once with the backoff reset.
                streamSseEvents(
                    withOptionalAuth = useOptionalAuth,
                    onMutation = { event, payload ->
                        applyRtdbEvent(nodeMap, event, payload)
                        emitMapped(nodeMap, this, firstSeenMillisMap)
                    }
                )
                haveInitialSuccess = true
                backoffMs = 2_000L
            } catch (e: CancellationException) {
                expiryTicker.cancel()
                throw e
            } catch (e: RtdbUnauthorizedException) {
                // A token refreshed since the one refused (an expired one) is tried as well.
                val refusedToken = lastCachedIdToken
                val token = getOptionalIdToken()
                // Retries when a token exists and either the last attempt was unauthenticated or
                // the token differs from the one cached before this refresh. Otherwise the same
                // refused token would be resent, so the flow fails. The loop restarts without
                // waiting; the 500 ms backoff only applies if the next attempt fails another way.
                if (!token.isNullOrBlank() && (!useOptionalAuth || token != refusedToken)) {
                    useOptionalAuth = true
                    backoffMs = 500L
                    continue
                }
                expiryTicker.cancel()
                throw IllegalStateException(
                    "RTDB permission denied (HTTP ${e.code}). Set \"/loads\": { \".read\": true } in Realtime Database Rules."
                )
            } catch (e: Exception) {
                Log.w(TAG, "RTDB SSE disconnected: ${e.message}. Refreshing via REST...")
                // A full REST snapshot rebuilds the map so changes made while disconnected are not
                // missed. Its own failure just yields false.
                val refreshedOk = runCatching {
                    val ok = fetchFullSnapshotInto(nodeMap, withOptionalAuth = useOptionalAuth)
                    if (ok) {
                        haveInitialSuccess = true
                        emitMapped(nodeMap, this, firstSeenMillisMap)
                    }
                    ok
                }.getOrDefault(false)
                // The flow fails only if nothing ever succeeded, this refresh failed and no data
                // is held. Otherwise it keeps the current list and reconnects.
                if (!haveInitialSuccess && !refreshedOk && nodeMap.isEmpty()) {
                    expiryTicker.cancel()
                    throw IllegalStateException(e.localizedMessage ?: "Unable to connect to Realtime Database /loads")
                }
                // Successive failures wait 2 s, 4 s, 8 s, then 15 s each time, because 16 s is
                // capped to 15 s.
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
            }
        }
        // Reached only once the coroutine is no longer active.
        expiryTicker.cancel()
    }

    /**
     * Initialised during construction, so it is set before observeActiveSharedLoads can be
     * collected, even though it is declared after it.
     */
    private val baseLoadsUrl: String = normalizeBaseUrl(rawLoadsBaseUrl)
    /**
     * Route distances by city-pair key, shared by all collectors for the repository's lifetime;
     * only positive values are stored.
     */
    internal val routeKmCache = ConcurrentHashMap<String, Int>()
    /**
     * City-pair keys whose lookup is running, so concurrent emissions start at most one lookup per
     * pair.
     */
    internal val inFlightKmLookups = ConcurrentHashMap.newKeySet<String>()

    /** Maps the current nodes to unexpired listings, newest first, and emits them. */
    internal fun emitMapped(
        nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
        producer: ProducerScope<List<LoadListing>>,
        firstSeenMillisMap: ConcurrentHashMap<String, Long>
    ) {
        val now = System.currentTimeMillis()
        val raw = nodeMap.mapNotNull { (id, data) ->
            val firstSeen = firstSeenMillisMap.getOrPut(id) { now }
            val baseListing = SharedTransportMapper.fromDocumentMap(id, data, firstSeen)
                ?: return@mapNotNull null
            if (baseListing.expiresAtMillis <= now) return@mapNotNull null

            // Nodes that carry their own distance, and all nodes when no mapplsService is set, are
            // emitted as mapped.
            val hasKm = SharedTransportMapper.hasExplicitDistance(data)
            if (hasKm || mapplsService == null) return@mapNotNull baseListing

            // Cities are lowercased but states are not. For example, Alpha, S1 to Beta, S2 gives
            // 'alpha|S1|beta|S2'.
            val cityKey = "${baseListing.loadingCity.lowercase()}|${baseListing.loadingState}|" +
                "${baseListing.unloadingCity.lowercase()}|${baseListing.unloadingState}"
            val cached = routeKmCache[cityKey]
            if (cached != null && cached > 0) {
                return@mapNotNull baseListing.copy(tripKm = cached)
            }
            // add returns false while a lookup for this key runs, and the listing is then emitted
            // without a distance for now. The lookup runs on IO in the producer's scope, so it
            // ends with the flow.
            if (inFlightKmLookups.add(cityKey)) {
                producer.launch(Dispatchers.IO) {
                    try {
                        val km = runCatching {
                            mapplsService.getRouteDistanceKm(
                                "${baseListing.loadingCity}, ${baseListing.loadingState}",
                                "${baseListing.unloadingCity}, ${baseListing.unloadingState}"
                            )
                        }.getOrNull()
                        // A failed or non-positive result is not cached, so a later emission
                        // retries. A positive one is cached, and the re-emission finds it in the
                        // cache instead of starting another lookup.
                        if (km != null && km > 0) {
                            routeKmCache[cityKey] = km
                            emitMapped(nodeMap, producer, firstSeenMillisMap)
                        }
                    } finally {
                        // Cleared in finally so a failed or cancelled lookup does not block future
                        // lookups for the same pair.
                        inFlightKmLookups.remove(cityKey)
                    }
                }
            }
            baseListing
        }.sortedByDescending { it.createdAtMillis }
        // emitMapped is not a suspend function, so it sends with trySend and ignores the result.
        producer.trySend(raw)
    }

    suspend fun tryMarkBookedOnSharedDb(rawDocId: String): Boolean = withContext(Dispatchers.IO) {
        if (baseLoadsUrl.isBlank() || rawDocId.isBlank()) return@withContext false
        runCatching {
            // Called only to refresh lastCachedIdToken, which buildJsonUrl appends when a user is
            // signed in. The PUT writes the JSON literal true to the node's isBooked field; any
            // exception or non-2xx status gives false.
            getOptionalIdToken()
            val request = Request.Builder()
                .url(buildJsonUrl("$baseLoadsUrl/$rawDocId/isBooked", withOptionalAuth = true))
                .put("true".toRequestBody("application/json".toMediaType()))
                .build()
            restClient.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    suspend fun tryMarkBookedByOthersOnSharedDb(rawDocId: String): Boolean = withContext(Dispatchers.IO) {
        // The id is trimmed here and percent-encoded into the node path below.
        val docId = rawDocId.trim()
        if (docId.isBlank()) return@withContext false
        if (baseLoadsUrl.isBlank()) return@withContext false
        try {
            // A PATCH merges these five fields into the node and leaves its other fields in place.
            val dto = JSONObject().apply {
                put("booked", true)
                put("visibility", "BOOKED")
                put("status", "BOOKED")
                put("bookedStatus", "BOOKED_BY_OTHERS")
                put("bookedAtMillis", System.currentTimeMillis())
            }
            val payload = dto.toString()
            val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
            val nodeUrl = "$baseLoadsUrl/${Uri.encode(docId)}"
            // The first attempt carries no auth parameter.
            val restRequest = Request.Builder().url("$nodeUrl.json").patch(body).build()
            restClient.newCall(restRequest).execute().use { response ->
                if (response.isSuccessful) return@withContext true
                // Only 401 or 403 earns a retry; any other failed status returns false.
                if (response.code != 401 && response.code != 403) return@withContext false
                // Unauthorized: retry once with the user's ID token, if one is available
                val token = getOptionalIdToken()
                // getOptionalIdToken has just cached this token, so buildJsonUrl can append it.
                // The retry's success is the result.
                if (token.isNullOrBlank()) return@withContext false
                val authRequest = Request.Builder().url(buildJsonUrl(nodeUrl, true)).patch(payload.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                restClient.newCall(authRequest).execute().use { it.isSuccessful }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates to the caller instead of turning into false.
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Marks 401/403 responses so callers can switch to or refresh token auth; the status code is
     * kept for error messages.
     */
    private class RtdbUnauthorizedException(val code: Int) : RuntimeException("HTTP $code")

    private suspend fun fetchFullSnapshotInto(
        nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
        withOptionalAuth: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        /**
         * A 401/403 raises RtdbUnauthorizedException and any other non-2xx status an
         * IllegalStateException with the code. Success replaces the whole map through
         * applyRootData.
         */
        val url = buildJsonUrl(baseLoadsUrl, withOptionalAuth = withOptionalAuth)
        val request = Request.Builder().url(url).get().build()
        restClient.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw RtdbUnauthorizedException(response.code)
            }
            if (!response.isSuccessful) throw IllegalStateException("${response.code}")
            // A missing body becomes an empty string, which applyRootData treats as no loads and
            // clears the map.
            val rootJson = response.body?.string()?.trim().orEmpty()
            applyRootData(nodeMap, rootJson)
            true
        }
    }

    /**
     * Runs until the server ends the stream, the coroutine is cancelled or an error is thrown; a
     * normal return means end of stream.
     */
    private suspend fun streamSseEvents(withOptionalAuth: Boolean, onMutation: suspend (String, String) -> Unit) = withContext(Dispatchers.IO) {
        val url = buildJsonUrl(baseLoadsUrl, withOptionalAuth = withOptionalAuth)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .get()
            .build()

        // sseClient has a zero read timeout, which OkHttp treats as none, so an idle stream is not
        // cut off. use closes the response on every exit.
        sseClient.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                throw RtdbUnauthorizedException(response.code)
            }
            if (!response.isSuccessful) throw IllegalStateException("${response.code}")
            val body = response.body ?: throw IllegalStateException("Empty RTDB SSE stream")
            BufferedReader(body.charStream()).use { reader ->
                var eventType: String = ""
                val dataBuffer = StringBuilder()
                // isActive is checked only between lines, since readLine blocks until a line or
                // end of stream arrives.
                while (isActive) {
                    val line = reader.readLine() ?: break
                    when {
                        line.startsWith("event:") -> {
                            eventType = line.removePrefix("event:").trim().lowercase()
                        }
                        line.startsWith("data:") -> {
                            // Several data lines of one event are joined with newlines, as the SSE
                            // format requires.
                            if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                            dataBuffer.append(line.removePrefix("data:").trim())
                        }
                        // A blank line ends an event: its type and data are taken and reset before
                        // dispatch. Lines with any other prefix, such as ':' comments, are
                        // ignored.
                        line.isEmpty() -> {
                            val event = eventType
                            val payload = dataBuffer.toString().trim()
                            eventType = ""
                            dataBuffer.clear()
                            // cancel and auth_revoked are raised as errors so the caller's generic
                            // branch resyncs through REST and reconnects. Other events, such as
                            // keep-alive, carry no mutation and are dropped.
                            if (event == "cancel" || event == "auth_revoked") {
                                throw IllegalStateException("RTDB stream closed ($event)")
                            }
                            if (event == "put" || event == "patch") {
                                if (payload.isNotEmpty()) onMutation(event, payload)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the cached token as the auth query parameter only when asked, a user is signed in and a
     * token is cached. For example '…/loads' becomes '…/loads.json' or '…/loads.json?auth=<encoded
     * token>'. It never fetches a token itself, so callers run getOptionalIdToken first.
     */
    private fun buildJsonUrl(base: String, withOptionalAuth: Boolean): String {
        val urlBase = "$base.json"
        if (!withOptionalAuth) return urlBase
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        val token = lastCachedIdToken
        if (uid.isBlank() || token == null) return urlBase
        return "$urlBase?auth=${Uri.encode(token)}"
    }

    /**
     * getIdToken(false) returns Firebase's cached token unless it needs refreshing. Any failure
     * yields null, and the result overwrites lastCachedIdToken either way.
     */
    private suspend fun getOptionalIdToken(): String? = withContext(Dispatchers.IO) {
        val user = Firebase.auth.currentUser ?: return@withContext null
        runCatching {
            user.getIdToken(false).await().token
        }.getOrNull().also { lastCachedIdToken = it }
    }

    @Throws(JSONException::class)
    private fun applyRootData(nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>, rawJson: String) {
        // An empty body or the literal null, which is what an empty node returns, clears all
        // loads.
        if (rawJson.isBlank() || rawJson == "null") {
            nodeMap.clear()
            return
        }
        // A body starting with anything but { or [ leaves the map unchanged.
        when (rawJson.firstOrNull()) {
            '{' -> replaceAllFromJsonObject(nodeMap, JSONObject(rawJson))
            '[' -> replaceAllFromJsonArray(nodeMap, JSONArray(rawJson))
        }
    }

    /** Replaces the whole map with the load nodes found under [root]. */
    private fun replaceAllFromJsonObject(nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>, root: JSONObject) {
        // Clearing first makes ids missing from the new snapshot disappear.
        nodeMap.clear()
        flattenJsonObjectLoads(prefix = "", obj = root, out = nodeMap)
    }

    /**
     * Stores each object child of obj under its path id. A child is kept as a load if the mapper
     * accepts it, if it is already one level down, or if none of its values is an object.
     * Otherwise it is a group whose object children are stored as 'group/child': {g:{d1:{…}}} with
     * g unmappable yields id 'g/d1'.
     */
    private fun flattenJsonObjectLoads(
        prefix: String,
        obj: JSONObject,
        out: ConcurrentHashMap<String, MutableMap<String, Any?>>,
        depth: Int = 0
    ) {
        val it = obj.keys()
        while (it.hasNext()) {
            val id = it.next()
            val child = obj.optJSONObject(id) ?: continue
            val fullId = if (prefix.isEmpty()) id else "$prefix/$id"
            val fields = SharedTransportMapper.jsonObjectToMap(child).toMutableMap()
            // At depth 1 every child of a group is stored as is, even an unmappable one, which
            // bounds the recursion to one extra level.
            if (SharedTransportMapper.fromDocumentMap(fullId, fields) != null || depth >= 1) {
                out[fullId] = fields
                continue
            }
            val childKeys = child.keys()
            var hasNestedDocs = false
            while (childKeys.hasNext()) {
                val ck = childKeys.next()
                if (child.optJSONObject(ck) != null) {
                    hasNestedDocs = true
                    break
                }
            }
            if (hasNestedDocs) {
                flattenJsonObjectLoads(fullId, child, out, depth + 1)
            } else {
                out[fullId] = fields
            }
        }
    }

    /**
     * Null and non-object elements are skipped. When the id lookup below yields a blank string,
     * the element's index becomes its id, for example '2' for the third element.
     */
    private fun replaceAllFromJsonArray(nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>, arr: JSONArray) {
        nodeMap.clear()
        for (i in 0 until arr.length()) {
            val child = arr.optJSONObject(i) ?: continue
            val id = child.optString("").takeIf { it.isNotBlank() } ?: i.toString()
            nodeMap[id] = SharedTransportMapper.jsonObjectToMap(child).toMutableMap()
        }
    }

    /**
     * Applies one SSE put or patch to the map; the path segments name the root, a load id, or a
     * field within a load. A put replaces what sits at the path: all loads, one whole load, or one
     * field keyed by the second segment. A patch merges fields, either per load id at the root or
     * into one load. Deeper patches and unknown events are ignored.
     */
    internal fun applyRtdbEvent(
        nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
        eventName: String,
        payloadJson: String
    ) {
        // An unparsable payload changes nothing, though the caller still emits afterwards.
        val root = runCatching { JSONObject(payloadJson) }.getOrElse { return }
        val path = root.optString("path", "/")
        val data = root.opt("data")
        val parts = path.trim('/').split('/').filter { it.isNotEmpty() }

        when (eventName) {
            "put" -> {
                when (parts.size) {
                    0 -> {
                        // Full node set/replace from root
                        when (data) {
                            null, JSONObject.NULL -> nodeMap.clear()
                            is JSONObject -> replaceAllFromJsonObject(nodeMap, data)
                            is JSONArray -> replaceAllFromJsonArray(nodeMap, data)
                            else -> Unit
                        }
                    }
                    1 -> {
                        val loadDocId = parts[0]
                        when (data) {
                            null, JSONObject.NULL -> nodeMap.remove(loadDocId)
                            is JSONObject -> nodeMap[loadDocId] = SharedTransportMapper.jsonObjectToMap(data).toMutableMap()
                            else -> Unit
                        }
                    }
                    else -> {
                        val loadDocId = parts[0]
                        val fieldPath = parts[1]
                        // A field update for an unknown id creates a partial node. emitMapped
                        // skips it while it does not map, and the ticker removes it within about 2
                        // s.
                        val doc = nodeMap.getOrPut(loadDocId) { mutableMapOf() }
                        when (data) {
                            null, JSONObject.NULL -> doc.remove(fieldPath)
                            else -> doc[fieldPath] = SharedTransportMapper.unwrapJsonValue(data)
                        }
                    }
                }
            }
            "patch" -> {
                when (parts.size) {
                    0 -> {
                        if (data is JSONObject) {
                            val kit = data.keys()
                            while (kit.hasNext()) {
                                val key = kit.next()
                                val value = data.opt(key)
                                when (value) {
                                    // A null value deletes that load. An object merges its fields
                                    // into the node, overwriting same-named fields and keeping
                                    // others; other values are ignored.
                                    null, JSONObject.NULL -> nodeMap.remove(key)
                                    is JSONObject -> {
                                        val doc = nodeMap.getOrPut(key) { mutableMapOf() }
                                        doc.putAll(SharedTransportMapper.jsonObjectToMap(value))
                                    }
                                    else -> Unit
                                }
                            }
                        }
                    }
                    1 -> {
                        val id = parts[0]
                        if (data is JSONObject) {
                            // Merges fields into the load, creating it if absent; fields the patch
                            // does not name are kept.
                            nodeMap.getOrPut(id) { mutableMapOf() }.putAll(SharedTransportMapper.jsonObjectToMap(data))
                        }
                    }
                    else -> Unit
                }
            }
            else -> Unit
        }

    }

    companion object {
        private const val TAG = "SharedTransportRepo"

        /**
         * Trims, strips a trailing .json, then trailing slashes, so '…/loads.json' and '…/loads/'
         * both become '…/loads'.
         */
        fun normalizeBaseUrl(rawUrl: String): String =
            rawUrl.trim().removeSuffix(".json").trimEnd('/')

        /**
         * 'shared_abc' becomes 'abc'; ids without the prefix are returned unchanged.
         */
        fun rawDocId(loadId: String): String = loadId.removePrefix("shared_")

        /**
         * Slashes become underscores and the result is cut to 128 characters, so 'a/b' becomes
         * 'a_b'.
         */
        fun sanitizeBookingDocId(rawId: String): String = rawId.trim()
            .replace(Regex("[/]"), "_")
            .take(128)
    }

}

/** The feed's emitter as the ticker, event handler and km lookup pieces call it. */
internal object SharedLoadsEmitter {
    /**
     * Delegates to the repository, so the route-distance cache and in-flight set used are the
     * repository's own.
     */
    fun emitMapped(
        nodeMap: ConcurrentHashMap<String, MutableMap<String, Any?>>,
        scope: ProducerScope<List<LoadListing>>,
        firstSeenMillisMap: ConcurrentHashMap<String, Long>,
        repository: SharedTransportRepository
    ) = repository.emitMapped(nodeMap, scope, firstSeenMillisMap)
}
