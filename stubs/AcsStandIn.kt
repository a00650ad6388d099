// Stand-in for a TR-069 ACS, for running the app and its tests on this machine: not an ACS and
// no CPE behind it. It serves the ACS REST API the app calls (device documents, tasks applied
// to the stored documents, device delete) and a WebSocket at /events/ws that sends a device's
// document when it changes. Documents are kept in memory, loaded from a seed file. A device
// without a _lastInform in the seed informs when the stand-in starts.
//
//   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AcsStandInKt \
//       -Dexec.args="--port 7557 [--user acs --password secret] [--seed stubs/acs-seed.json]"
package stubs

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArraySet

class AcsStandIn(
    port: Int = 7557,
    private val user: String? = null,
    private val password: String? = null,
    seed: File = File("stubs/acs-seed.json")
) : Closeable {
    private val seedDocs = JSONArray(seed.readText())
    private val devices = linkedMapOf<String, JSONObject>()
    private val sockets = CopyOnWriteArraySet<WsContext>()
    private val app: Javalin

    init {
        for (i in 0 until seedDocs.length()) {
            val doc = asDocument(JSONObject(seedDocs.getJSONObject(i).toString()))
            if (!doc.has("_lastInform")) doc.put("_lastInform", Instant.now().toString())
            devices[doc.getString("_id")] = doc
        }
        app = Javalin.create { it.showJavalinBanner = false }
        app.before { ctx -> if (!authorized(ctx)) { ctx.header("WWW-Authenticate", "Basic"); ctx.status(401); ctx.skipRemainingHandlers() } }
        app.get("/") { it.sendJson(JSONObject().put("devices", devices.size)) }
        app.get("/virtual_parameters/") { ctx ->
            val names = synchronized(devices) { devices.values.flatMap { it.optJSONObject("VirtualParameters")?.keys()?.asSequence()?.toList() ?: emptyList() } }
            ctx.sendJson(JSONArray(names.distinct().map { JSONObject().put("_id", it) }))
        }
        app.get("/devices/") { ctx ->
            val query = ctx.queryParam("query")?.let { JSONObject(it) }
            val matches = synchronized(devices) {
                // Each query key is compared as plain text with the stored leaf's _value or with a
                // top-level field. GenieACS also reads MongoDB operators such as $regex or $gt and
                // a projection parameter. Here an operator object is compared as its JSON text,
                // and projection is never read, so whole documents come back.
                devices.values.filter { doc -> query == null || query.keys().asSequence().all { k -> leafText(doc, k) == query.get(k).toString() } }
            }
            val skip = ctx.queryParam("skip")?.toIntOrNull() ?: 0
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: Int.MAX_VALUE
            ctx.sendJson(JSONArray(matches.drop(skip).take(limit)))
        }
        app.post("/devices/{id}/tasks") { ctx ->
            val id = ctx.pathParam("id")
            val task = JSONObject(ctx.body())
            val doc = synchronized(devices) { devices[id]?.also { apply(it, task) } }
            if (doc == null) ctx.status(404).result("No such device")
            else {
                broadcast(doc)
                // The task is already applied when this answers with Javalin's default status 200,
                // and the connection_request and timeout parameters are not read. GenieACS answers
                // 202 when it could only queue the task.
                ctx.sendJson(task.put("_id", "task-${System.nanoTime()}").put("device", id))
            }
        }
        app.delete("/devices/{id}") { ctx ->
            if (synchronized(devices) { devices.remove(ctx.pathParam("id")) } == null) ctx.status(404).result("No such device") else ctx.status(200)
        }
        app.ws("/events/ws") { ws ->
            ws.onConnect { sockets.add(it) }
            ws.onClose { sockets.remove(it) }
            ws.onError { sockets.remove(it) }
        }
        app.start("127.0.0.1", port)
    }

    val port: Int get() = app.port()

    /** A copy of one stored device document, for tests to read back. */
    fun device(id: String): JSONObject? = synchronized(devices) { devices[id]?.let { JSONObject(it.toString()) } }

    /** The value of one parameter of a stored device, for tests to read back. */
    fun value(id: String, path: String): String? = synchronized(devices) { devices[id]?.let { leafText(it, path) } }

    override fun close() { app.stop() }

    private fun Context.sendJson(value: Any) { contentType("application/json"); result(value.toString()) }

    private fun authorized(ctx: Context): Boolean {
        if (user.isNullOrEmpty()) return true
        val creds = try { ctx.basicAuthCredentials() } catch (_: Exception) { null }
        return creds?.username == user && creds?.password == password
    }

    private fun broadcast(doc: JSONObject) {
        val text = doc.toString()
        for (s in sockets) try { s.send(text) } catch (_: Exception) { sockets.remove(s) }
    }

    /** Applies one task to the stored document; every task counts as an Inform. */
    private fun apply(doc: JSONObject, task: JSONObject) {
        when (task.optString("name")) {
            "setParameterValues" -> {
                when (val values = task.opt("parameterValues")) {
                    is JSONArray -> for (i in 0 until values.length()) when (val pv = values.get(i)) {
                        is JSONObject -> setLeaf(doc, pv.getString("name"), pv.get("value"))
                        is JSONArray -> setLeaf(doc, pv.getString(0), pv.get(1))
                    }
                    is JSONObject -> for (k in values.keys()) setLeaf(doc, k, values.get(k))
                }
            }
            "addObject" -> {
                val parent = node(doc, task.getString("objectName").trimEnd('.'), create = true)
                val next = (parent.keys().asSequence().mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1
                // The new instance is the highest numeric key plus one; for example, instances 1
                // and 3 give 4. On a real CPE the device picks the instance number and returns it
                // in its AddObject response.
                parent.put("$next", JSONObject().put("_object", true).put("_writable", true))
            }
            "reboot" -> setLeaf(doc, "InternetGatewayDevice.DeviceInfo.UpTime", 0)
            "factoryReset" -> {
                val original = (0 until seedDocs.length()).map { seedDocs.getJSONObject(it) }.first { it.getString("_id") == doc.getString("_id") }
                val fresh = asDocument(JSONObject(original.toString()))
                for (k in doc.keys().asSequence().toList()) doc.remove(k)
                for (k in fresh.keys()) doc.put(k, fresh.get(k))
            }
        }
        doc.put("_lastInform", Instant.now().toString())
    }

    private fun node(doc: JSONObject, path: String, create: Boolean): JSONObject {
        var cur = doc
        for (part in path.split('.')) {
            cur = cur.optJSONObject(part) ?: if (create) JSONObject().also { cur.put(part, it) } else return JSONObject()
        }
        return cur
    }

    private fun setLeaf(doc: JSONObject, path: String, value: Any) {
        val parent = node(doc, path.substringBeforeLast('.'), create = true)
        val type = when (value) { is Boolean -> "xsd:boolean"; is Number -> "xsd:unsignedInt"; else -> "xsd:string" }
        parent.put(path.substringAfterLast('.'), JSONObject().put("_value", value).put("_type", type).put("_writable", true))
    }

    private fun leafText(doc: JSONObject, path: String): String? {
        if (!path.contains('.')) return doc.opt(path)?.toString()
        val leaf = node(doc, path.substringBeforeLast('.'), create = false).opt(path.substringAfterLast('.'))
        return if (leaf is JSONObject) leaf.opt("_value")?.toString() else leaf?.toString()
    }

    /** Seed documents give parameters as plain values; stored documents hold them as leaves. */
    private fun asDocument(seedDoc: JSONObject): JSONObject {
        fun expand(obj: JSONObject): JSONObject {
            for (k in obj.keys().asSequence().toList()) when (val v = obj.get(k)) {
                is JSONObject -> expand(v)
                else -> if (!k.startsWith("_")) obj.put(k, JSONObject().put("_value", v).put("_type", "xsd:string").put("_writable", true))
            }
            return obj
        }
        for (k in listOf("DeviceID", "VirtualParameters", "InternetGatewayDevice")) seedDoc.optJSONObject(k)?.let { expand(it) }
        return seedDoc
    }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val standIn = AcsStandIn(
        port = arg("--port")?.toInt() ?: 7557,
        user = arg("--user"),
        password = arg("--password"),
        seed = File(arg("--seed") ?: "stubs/acs-seed.json")
    )
    println("ACS stand-in listening on 127.0.0.1:${standIn.port}")
    Thread.currentThread().join()
}
