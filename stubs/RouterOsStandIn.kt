// Stand-in for a MikroTik router, for running the app and its tests on this machine: not a router.
// It speaks the RouterOS API (length-prefixed words, sentences ending in an empty word, replies
// !re / !done / !trap) on 127.0.0.1 and keeps one in-memory table per menu, filled only by what
// the app adds and by an optional seed file. /interface byte counters grow between prints, and
// /system/resource reports the stand-in's own uptime and memory.
//
//   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.RouterOsStandInKt \
//       -Dexec.args="--port 8728 --user admin --password secret [--challenge] [--seed stubs/router-seed.json]"
package stubs

import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread

class RouterOsStandIn(
    port: Int = 8728,
    private val user: String = "admin",
    private val password: String = "",
    private val challengeLogin: Boolean = false,
    seed: File? = null
) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val started = System.currentTimeMillis()
    private val tables = mutableMapOf<String, MutableList<MutableMap<String, String>>>()
    private var nextId = 1
    private val clients = java.util.concurrent.CopyOnWriteArrayList<Socket>()

    /** Menus whose rows may share a name. */
    private val unnamed = setOf("/log", "/ppp/active", "/ip/hotspot/active", "/ip/hotspot/cookie")

    init {
        add("/system/identity", mapOf("name" to "StandIn"))
        add("/system/resource", mapOf("version" to "7.14 (stable)", "board-name" to "stand-in", "platform" to "MikroTik",
            "architecture-name" to "x86_64", "cpu-count" to "${Runtime.getRuntime().availableProcessors()}", "cpu-frequency" to "1000"))
        add("/ip/hotspot/user/profile", mapOf("name" to "default"))
        add("/system/health", mapOf("name" to "temperature", "value" to "40"))
        add("/system/health", mapOf("name" to "voltage", "value" to "24.0"))
        for (name in listOf("ether1", "ether2")) add("/interface", mapOf("name" to name, "type" to "ether", "running" to "true", "disabled" to "false", "rx-byte" to "0", "tx-byte" to "0"))
        seed?.let { loadSeed(it) }
        thread(isDaemon = true, name = "routeros-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                clients.add(socket)
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
    }

    /** Seed file: {"/menu": [{"prop": "value", ...}, ...], ...} */
    private fun loadSeed(file: File) {
        val json = JSONObject(file.readText())
        for (menu in json.keys()) {
            val rows = json.getJSONArray(menu)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                add(menu, row.keys().asSequence().associateWith { row.get(it).toString() })
            }
        }
    }

    /** Adds a row as the app's `add` would; returns its id. */
    @Synchronized fun add(menu: String, props: Map<String, String>): String {
        val id = "*" + Integer.toHexString(nextId++).uppercase()
        tables.getOrPut(menu) { mutableListOf() }.add((mapOf(".id" to id) + props).toMutableMap())
        return id
    }

    /** A copy of a menu's rows, for tests to read back. */
    @Synchronized fun rows(menu: String): List<Map<String, String>> = tables[menu].orEmpty().map { it.toMap() }

    /** Stops listening and drops every open API connection, as a router that goes down would. */
    override fun close() { server.close(); clients.forEach { it.close() } }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream().buffered()
        var loggedIn = false
        var challenge: ByteArray? = null
        while (true) {
            val words = readSentence(input) ?: return
            if (words.isEmpty()) continue
            val command = words[0]
            val attrs = words.drop(1).filter { it.startsWith("=") }.associate { it.substring(1).substringBefore('=') to it.substring(1).substringAfter('=', "") }
            val queries = words.drop(1).filter { it.startsWith("?") }.associate { it.substring(1).substringBefore('=') to it.substring(1).substringAfter('=', "") }
            val reply = mutableListOf<List<String>>()
            if (command == "/login") {
                val response = attrs["response"]
                when {
                    response != null -> {
                        val expected = "00" + md5(byteArrayOf(0) + password.toByteArray() + (challenge ?: ByteArray(0)))
                        loggedIn = attrs["name"] == user && challenge != null && response == expected
                    }
                    challengeLogin -> {
                        challenge = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
                        reply.add(listOf("!done", "=ret=" + challenge!!.joinToString("") { "%02x".format(it) }))
                    }
                    else -> loggedIn = attrs["name"] == user && attrs["password"] == password
                }
                if (reply.isEmpty()) {
                    if (loggedIn) log("system,info,account", "user ${attrs["name"]} logged in via api")
                    else reply.add(listOf("!trap", "=message=invalid user name or password (6)"))
                    reply.add(listOf("!done"))
                }
            } else if (!loggedIn) {
                reply.add(listOf("!fatal", "not logged in"))
            } else {
                reply.addAll(run(command, attrs, queries))
            }
            for (sentence in reply) writeSentence(output, sentence)
            output.flush()
            if (reply.firstOrNull()?.firstOrNull() == "!fatal") return
        }
    }

    @Synchronized private fun run(command: String, attrs: Map<String, String>, queries: Map<String, String>): List<List<String>> {
        val menu = command.substringBeforeLast('/')
        val rows = tables.getOrPut(menu) { mutableListOf() }
        fun find(): MutableMap<String, String>? {
            // Takes a single id or name only. RouterOS also accepts a comma-separated list, and on
            // single-row menus such as /system/identity its set needs no id at all. Here both
            // cases end in the no-such-item trap.
            val key = attrs[".id"] ?: attrs["numbers"] ?: return null
            return rows.firstOrNull { it[".id"] == key || it["name"] == key }
        }
        fun trap(message: String) = listOf(listOf("!trap", "=message=$message"), listOf("!done"))
        return when (command.substringAfterLast('/')) {
            "print", "getall" -> {
                refresh(menu)
                val proplist = attrs[".proplist"]?.split(',')
                // Queries are plain equality, with a missing property read as empty. Operator
                // words that RouterOS evaluates, such as ?>name=5, ?-name or ?#|, are not
                // understood. Those with an empty value, like ?-name and ?#|, match every row.
                rows.filter { row -> queries.all { (k, v) -> (row[k] ?: "") == v } }
                    .map { row -> listOf("!re") + row.filterKeys { proplist == null || it in proplist }.map { (k, v) -> "=$k=$v" } } +
                    listOf(listOf("!done"))
            }
            "add" -> {
                val name = attrs["name"]
                // Like the router, a hotspot user must name a profile that exists.
                val profile = attrs["profile"]
                if (menu == "/ip/hotspot/user" && profile != null && tables["/ip/hotspot/user/profile"].orEmpty().none { it["name"] == profile })
                    return trap("input does not match any value of profile")
                if (name != null && menu !in unnamed && name.isBlank()) trap("failure: name must not be empty")
                else if (name != null && menu !in unnamed && rows.any { it["name"] == name }) trap("failure: already have such name")
                else {
                    val id = add(menu, attrs)
                    log("system,info", "${menu.trim('/').replace('/', ' ')} added by $user")
                    listOf(listOf("!done", "=ret=$id"))
                }
            }
            "set" -> {
                val row = find() ?: return trap("no such item")
                val name = attrs["name"]
                if (name != null && menu !in unnamed && rows.any { it !== row && it["name"] == name }) return trap("failure: already have such name")
                row.putAll(attrs - ".id" - "numbers")
                listOf(listOf("!done"))
            }
            "remove" -> {
                val row = find() ?: return trap("no such item")
                rows.remove(row)
                log("system,info", "${menu.trim('/').replace('/', ' ')} removed by $user")
                listOf(listOf("!done"))
            }
            else -> trap("no such command")
        }
    }

    /** Live figures: the stand-in's uptime and memory, and traffic counters that grow between prints. */
    private fun refresh(menu: String) {
        when (menu) {
            "/system/resource" -> tables[menu]?.firstOrNull()?.let { r ->
                val rt = Runtime.getRuntime()
                val s = (System.currentTimeMillis() - started) / 1000
                // Always writes days, hours, minutes and seconds: 90061 s gives 1d1h1m1s, and 61 s
                // gives 0d0h1m1s. RouterOS leaves out the leading zero parts and also counts
                // weeks.
                r["uptime"] = "${s / 86400}d${s / 3600 % 24}h${s / 60 % 60}m${s % 60}s"
                r["free-memory"] = "${rt.freeMemory()}"
                r["total-memory"] = "${rt.totalMemory()}"
                r["free-hdd-space"] = "${File("/").freeSpace}"
                r["total-hdd-space"] = "${File("/").totalSpace}"
                // The load comes from the host's load average divided by the core count, clamped
                // to 0–100. Where the JVM has no load average it returns a negative number, so the
                // figure reads 0.
                r["cpu-load"] = "${(java.lang.management.ManagementFactory.getOperatingSystemMXBean().systemLoadAverage * 100 / rt.availableProcessors()).toInt().coerceIn(0, 100)}"
            }
            "/interface" -> tables[menu]?.forEachIndexed { i, r ->
                if (r["running"] == "true") {
                    // Each print adds fixed amounts whatever the real traffic is. The first row
                    // gains 125,000 rx and 50,000 tx bytes, the second twice that, and so on. A
                    // row whose running is not "true" keeps its counters.
                    r["rx-byte"] = "${(r["rx-byte"]?.toLongOrNull() ?: 0) + 125_000L * (i + 1)}"
                    r["tx-byte"] = "${(r["tx-byte"]?.toLongOrNull() ?: 0) + 50_000L * (i + 1)}"
                }
            }
        }
    }

    private fun log(topics: String, message: String) {
        val time = java.time.LocalTime.now().withNano(0).toString()
        tables.getOrPut("/log") { mutableListOf() }.add(mutableMapOf(".id" to "*" + Integer.toHexString(nextId++).uppercase(), "time" to time, "topics" to topics, "message" to message))
    }

    private fun md5(d: ByteArray) = MessageDigest.getInstance("MD5").digest(d).joinToString("") { "%02x".format(it) }

    private fun readSentence(input: DataInputStream): List<String>? {
        val words = mutableListOf<String>()
        while (true) {
            val len = readLength(input) ?: return null
            if (len == 0) return words
            val buf = ByteArray(len)
            input.readFully(buf)
            words.add(String(buf, Charsets.UTF_8))
        }
    }

    private fun readLength(input: DataInputStream): Int? {
        val c = input.read()
        if (c < 0) return null
        return when {
            c and 0x80 == 0 -> c
            c and 0xC0 == 0x80 -> ((c and 0x3F) shl 8) or input.read()
            c and 0xE0 == 0xC0 -> ((c and 0x1F) shl 16) or (input.read() shl 8) or input.read()
            c and 0xF0 == 0xE0 -> ((c and 0x0F) shl 24) or (input.read() shl 16) or (input.read() shl 8) or input.read()
            else -> input.readInt()
        }
    }

    private fun writeSentence(out: OutputStream, words: List<String>) {
        for (w in words) {
            val b = w.toByteArray(Charsets.UTF_8)
            val n = b.size
            when {
                n < 0x80 -> out.write(n)
                n < 0x4000 -> { out.write((n shr 8) or 0x80); out.write(n and 0xFF) }
                n < 0x200000 -> { out.write((n shr 16) or 0xC0); out.write((n shr 8) and 0xFF); out.write(n and 0xFF) }
                else -> { out.write((n shr 24) or 0xE0); out.write((n shr 16) and 0xFF); out.write((n shr 8) and 0xFF); out.write(n and 0xFF) }
            }
            out.write(b)
        }
        out.write(0)
    }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val standIn = RouterOsStandIn(
        port = arg("--port")?.toInt() ?: 8728,
        user = arg("--user") ?: "admin",
        password = arg("--password") ?: "",
        challengeLogin = "--challenge" in args,
        seed = arg("--seed")?.let { File(it) }
    )
    println("RouterOS stand-in listening on 127.0.0.1:${standIn.port}")
    Thread.currentThread().join()
}
