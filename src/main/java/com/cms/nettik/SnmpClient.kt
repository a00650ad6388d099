package com.cms.nettik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.snmp4j.CommunityTarget
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.mp.SnmpConstants.version2c
import org.snmp4j.smi.Null
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.UdpAddress
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping
import org.snmp4j.util.DefaultPDUFactory
import org.snmp4j.util.TreeUtils
import java.net.InetAddress

/**
 * SNMP v2c client of the OLT screens, on SNMP4J: GET and subtree walk to host:port with the
 * community, and the vendor's PON and ONU tables as the asset vendor_profiles.json names them.
 * Every call opens its own session; timeout and retries are fixed here.
 */
class SnmpClient {
    private var profiles = JSONObject()

    fun loadVendorProfilesFromJson(json: String) {
        profiles = JSONObject(json)
    }

    private fun <T> session(block: (Snmp) -> T): T {
        val snmp = Snmp(DefaultUdpTransportMapping())
        try {
            snmp.listen()
            return block(snmp)
        } finally {
            snmp.close()
        }
    }

    private fun target(host: String, community: String, port: Int) =
        CommunityTarget(UdpAddress(InetAddress.getByName(host), port), OctetString(community)).apply {
            version = version2c
            timeout = 1500
            retries = 1
        }

    suspend fun snmpGet(host: String, community: String, oid: String, port: Int = 161): String? = withContext(Dispatchers.IO) {
        session { snmp ->
            val pdu = PDU().apply { type = PDU.GET; add(VariableBinding(OID(oid))) }
            val vb = snmp.send(pdu, target(host, community, port))?.response?.variableBindings?.firstOrNull()
            if (vb == null || vb.isException || vb.variable is Null) null else vb.variable.toString()
        }
    }

    /** Dotted OIDs without a leading dot, with their values, in the agent's order. */
    suspend fun snmpWalk(host: String, community: String, rootOid: String, port: Int = 161): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        session { snmp ->
            val events = TreeUtils(snmp, DefaultPDUFactory(PDU.GETBULK)).getSubtree(target(host, community, port), OID(rootOid))
            val error = events.firstOrNull { it.isError }
            if (error != null && events.all { it.variableBindings.isNullOrEmpty() }) throw java.io.IOException(error.errorMessage)
            events.flatMap { it.variableBindings?.toList() ?: emptyList() }
                .map { it.oid.toDottedString() to it.variable.toString() }
        }
    }

    /** The key of the first profile whose sysObjectID prefix or sysDescr word matches, else "unknown". */
    suspend fun detectVendor(host: String, community: String, port: Int = 161): String {
        val objectId = snmpGet(host, community, "1.3.6.1.2.1.1.2.0", port) ?: ""
        val descr = (snmpGet(host, community, "1.3.6.1.2.1.1.1.0", port) ?: "").lowercase()
        for (vendor in profiles.keys()) {
            val match = profiles.getJSONObject(vendor).optJSONObject("match") ?: continue
            val prefix = match.optString("sysObjectID")
            val word = match.optString("sysDescr").lowercase()
            if ((prefix.isNotEmpty() && objectId.startsWith(prefix)) || (word.isNotEmpty() && descr.contains(word))) return vendor
        }
        return "unknown"
    }

    private suspend fun profileOf(olt: Olt): JSONObject =
        profiles.optJSONObject(detectVendor(olt.host, olt.community, olt.port)) ?: throw IllegalStateException("Unknown OLT vendor")

    /** Each scalar is read with GET, or, where the OID names a table, as the first value of its walk. */
    suspend fun fetchDeviceScalars(olt: Olt): Map<String, String> {
        val scalars = profileOf(olt).getJSONObject("scalars")
        val out = mutableMapOf<String, String>()
        for (key in scalars.keys()) {
            val oid = scalars.getString(key)
            val v = snmpGet(olt.host, olt.community, oid, olt.port)
                ?: snmpWalk(olt.host, olt.community, oid, olt.port).firstOrNull()?.second
            if (v != null) out[key] = v
        }
        return out
    }

    /** PON ports are the interfaces whose ifDescr matches the profile; counts come from the ONU status column. */
    suspend fun fetchPonsForOlt(olt: Olt): List<Pon> {
        val profile = profileOf(olt)
        val ponName = Regex(profile.getString("ponDescr"))
        val ports = snmpWalk(olt.host, olt.community, "1.3.6.1.2.1.2.2.1.2", olt.port)
            .filter { ponName.containsMatchIn(it.second) }
            .map { it.first.substringAfterLast('.').toInt() to it.second }
        val statusOid = profile.getJSONObject("onu").getString("status")
        val online = profile.getString("onlineValue")
        val byPon = snmpWalk(olt.host, olt.community, statusOid, olt.port)
            .groupBy { it.first.removePrefix("$statusOid.").substringBefore('.').toIntOrNull() }
        return ports.mapIndexed { i, (ifIndex, name) ->
            val rows = byPon[ifIndex] ?: emptyList()
            val up = rows.count { it.second == online }
            Pon(index = i + 1, rawIndex = ifIndex, name = name, total = rows.size, online = up, offline = rows.size - up)
        }
    }

    /** ONUs of one PON (its ifIndex), with the requested fields: "status", "rxPower", "serial". */
    suspend fun fetchOnusForPon(olt: Olt, ponIndex: Int, fields: Set<String>): List<Onu> {
        val profile = profileOf(olt)
        val columns = profile.getJSONObject("onu")
        val values = mutableMapOf<Int, MutableMap<String, String>>()
        for (field in fields + "status") {
            if (!columns.has(field)) continue
            val oid = columns.getString(field) + ".$ponIndex"
            for ((o, v) in snmpWalk(olt.host, olt.community, oid, olt.port)) {
                val onuIndex = o.removePrefix("$oid.").toIntOrNull() ?: continue
                values.getOrPut(onuIndex) { mutableMapOf() }[field] = v
            }
        }
        val scale = profile.optDouble("rxPowerScale", 1.0)
        return values.toSortedMap().map { (onuIndex, v) ->
            Onu(
                id = "${olt.id}/$ponIndex.$onuIndex",
                onuIndex = onuIndex,
                serial = v["serial"] ?: "",
                status = if (v["status"] == profile.getString("onlineValue")) "online" else "offline",
                rxPower = v["rxPower"]?.toDoubleOrNull()?.let { String.format(java.util.Locale.US, "%.2f", it * scale) } ?: ""
            )
        }
    }
}
