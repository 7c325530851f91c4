// Stand-in for the Firebase Realtime Database server (Firebase can't be had here). It holds a JSON
// tree in memory, optionally seeded from a JSON file, and answers the REST API on loopback: GET, PUT,
// PATCH and DELETE on `<path>.json` (an `auth=` parameter is accepted and not checked). A GET with
// `Accept: text/event-stream` streams server-sent events: a `put` of the current tree at that path,
// then a `put` or `patch` for every later write, and keep-alives in between.
// Run: java -cp <classes, kotlin-stdlib, android-all (org.json)> com.example.rtdb.RtdbServerKt <port|loads url> [seed.json]
package com.example.rtdb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class RtdbServer(port: Int = 0, seed: Any? = null) : AutoCloseable {
    private class Listener(val path: List<String>) {
        val queue = LinkedBlockingQueue<String>()
        fun send(event: String, relPath: List<String>, data: Any?) {
            val payload = JSONObject().put("path", "/" + relPath.joinToString("/")).put("data", data ?: JSONObject.NULL)
            queue.put("event: $event\ndata: $payload\n\n")
        }
    }

    private val lock = Any()
    private var root: Any? = seed
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val threads = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = threads
        createContext("/") { handle(it) }
        start()
    }

    /** The port actually bound (a free one when 0 was asked for). */
    val port: Int get() = server.address.port

    override fun close() {
        threads.shutdownNow()
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val rawPath = ex.requestURI.path
        if (!rawPath.endsWith(".json")) return@use respond(ex, 404, """{"error":"404 Not Found"}""")
        val path = rawPath.removeSuffix(".json").split('/').filter { it.isNotEmpty() }
        try {
            when (ex.requestMethod) {
                "GET" -> if (ex.requestHeaders.getFirst("Accept").orEmpty().contains("text/event-stream")) {
                    stream(ex, path)
                } else {
                    respond(ex, 200, toJson(synchronized(lock) { valueAt(path) }))
                }
                "PUT" -> parse(ex.requestBody.reader().readText()).let { value ->
                    synchronized(lock) { set(path, value); notify(path, "put", value) }
                    respond(ex, 200, toJson(value))
                }
                "PATCH" -> (parse(ex.requestBody.reader().readText()) as? JSONObject)?.let { changes ->
                    synchronized(lock) {
                        changes.keys().forEach { key -> set(path + key.split('/').filter { it.isNotEmpty() }, parseValue(changes.opt(key))) }
                        notify(path, "patch", changes)
                    }
                    respond(ex, 200, changes.toString())
                } ?: respond(ex, 400, """{"error":"Invalid data; couldn't parse JSON object."}""")
                "DELETE" -> {
                    synchronized(lock) { set(path, null); notify(path, "put", null) }
                    respond(ex, 200, "null")
                }
                else -> respond(ex, 405, """{"error":"Method not allowed"}""")
            }
        } catch (e: JSONException) {
            respond(ex, 400, """{"error":"Invalid data; couldn't parse JSON object."}""")
        }
    }

    private fun valueAt(path: List<String>): Any? = path.fold(root) { node, key -> (node as? JSONObject)?.opt(key) }

    /** Sets or (for null or an empty object) removes the value at [path], making parents as needed. */
    private fun set(path: List<String>, value: Any?) {
        val v = value.takeUnless { it is JSONObject && it.length() == 0 }
        if (path.isEmpty()) {
            root = v
            return
        }
        var node = root as? JSONObject ?: JSONObject().also { root = it }
        for (key in path.dropLast(1)) node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
        if (v == null) node.remove(path.last()) else node.put(path.last(), v)
    }

    /** Tells each stream of a write at [path]: below it as the event itself, above it as a new put of its whole tree. */
    private fun notify(path: List<String>, event: String, data: Any?) {
        for (l in listeners) when {
            path.take(l.path.size) == l.path -> l.send(event, path.drop(l.path.size), data)
            l.path.take(path.size) == path -> l.send("put", emptyList(), valueAt(l.path))
        }
    }

    private fun stream(ex: HttpExchange, path: List<String>) {
        val listener = Listener(path)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        synchronized(lock) {
            listener.send("put", emptyList(), valueAt(path))
            listeners += listener
        }
        try {
            while (true) {
                val message = listener.queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS) ?: "event: keep-alive\ndata: null\n\n"
                ex.responseBody.write(message.toByteArray())
                ex.responseBody.flush()
            }
        } catch (_: Exception) {
            // The client went away or the server is closing.
        } finally {
            listeners -= listener
        }
    }

    private fun respond(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private const val KEEP_ALIVE_SECONDS = 30L

        fun parse(json: String): Any? = parseValue(JSONTokener(json.ifBlank { "null" }).nextValue())

        private fun parseValue(value: Any?): Any? = value.takeUnless { it == JSONObject.NULL }

        private fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}

fun main(args: Array<String>) {
    val arg = args.firstOrNull() ?: error("usage: RtdbServerKt <port|loads url> [seed.json]")
    val port = (Regex(""":(\d+)""").find(arg)?.groupValues?.get(1) ?: arg).toInt()
    val server = RtdbServer(port, args.getOrNull(1)?.let { RtdbServer.parse(File(it).readText()) })
    println("Realtime Database stand-in on http://127.0.0.1:${server.port}")
}
