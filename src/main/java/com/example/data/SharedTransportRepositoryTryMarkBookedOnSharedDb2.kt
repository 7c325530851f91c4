package com.example.data

import android.net.Uri
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SharedTransportRepository.tryMarkBookedOnSharedDb2(rawDocId: String): Boolean {
    val docId = rawDocId.trim()
    if (docId.isBlank()) return false
    if (baseLoadsUrl.isBlank()) return false
    return try {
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
        val restRequest = Request.Builder().url("$nodeUrl.json").patch(body).build()
        restClient.newCall(restRequest).execute().use { response ->
            if (response.isSuccessful) return true
            if (response.code != 401 && response.code != 403) return false
            // Unauthorized: retry once with the user's ID token, if one is available
            val token = getOptionalIdToken()
            if (token.isNullOrBlank()) return false
            val authRequest = Request.Builder().url(buildJsonUrl(nodeUrl, true)).patch(payload.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            restClient.newCall(authRequest).execute().use { it.isSuccessful }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}
