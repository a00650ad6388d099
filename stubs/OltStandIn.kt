// Stand-in for an OLT, for running the app and its tests on this machine: not an OLT. It is an
// SNMP v2c agent (SNMP4J's command responder) on 127.0.0.1 that answers GET, GETNEXT and GETBULK
// from an in-memory MIB: the system group, the interface table, and the PON ports and ONU tables
// of one vendor (huawei) at the OIDs that src/main/assets/vendor_profiles.json names. Two PONs,
// a few ONUs each; sysUpTime counts from the stand-in's start.
//
//   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.OltStandInKt \
//       -Dexec.args="--port 1161 --community public"
package stubs

import org.snmp4j.CommandResponder
import org.snmp4j.CommandResponderEvent
import org.snmp4j.PDU
import org.snmp4j.Snmp
import org.snmp4j.mp.StatusInformation
import org.snmp4j.smi.Address
import org.snmp4j.smi.Integer32
import org.snmp4j.smi.Null
import org.snmp4j.smi.OID
import org.snmp4j.smi.OctetString
import org.snmp4j.smi.TimeTicks
import org.snmp4j.smi.UdpAddress
import org.snmp4j.smi.Variable
import org.snmp4j.smi.VariableBinding
import org.snmp4j.transport.DefaultUdpTransportMapping
import java.io.Closeable
import java.net.InetAddress
import java.util.TreeMap

class OltStandIn(port: Int = 1161, private val community: String = "public") : Closeable {
    private val started = System.currentTimeMillis()
    private val mib = TreeMap<OID, Variable>()
    private val transport = DefaultUdpTransportMapping(UdpAddress(InetAddress.getByName("127.0.0.1"), port))
    private val snmp = Snmp(transport)
    val port: Int get() = transport.listenAddress.port

    /** The PON ports: ifIndex to name, and their ONUs: (serial, online, rx power in 0.01 dBm). */
    val pons = linkedMapOf(
        4194304 to ("GPON 0/1/0" to listOf(Triple("HWTC1A2B3C01", true, -1952), Triple("HWTC1A2B3C02", true, -2310), Triple("HWTC1A2B3C03", false, -3000))),
        4194560 to ("GPON 0/1/1" to listOf(Triple("HWTC1A2B3C11", true, -1875), Triple("HWTC1A2B3C12", false, -2899)))
    )

    init {
        set("1.3.6.1.2.1.1.1.0", OctetString("Huawei Integrated Access Software MA5608T"))
        set("1.3.6.1.2.1.1.2.0", OID("1.3.6.1.4.1.2011.2.248"))
        set("1.3.6.1.2.1.1.3.0", TimeTicks(0))
        set("1.3.6.1.2.1.1.5.0", OctetString("OLT-STANDIN"))
        set("1.3.6.1.4.1.2011.6.3.4.1.2.0.1.0", Integer32(12))
        val ifaces = listOf(1L to "ethernet0/0/1") + pons.map { (ifIndex, pon) -> ifIndex to pon.first }
        for ((i, pair) in ifaces.withIndex()) {
            set("1.3.6.1.2.1.2.2.1.2.${pair.first}", OctetString(pair.second))
            set("1.3.6.1.2.1.2.2.1.6.${pair.first}", OctetString(byteArrayOf(0x00, 0x25, 0x9E.toByte(), 0x10, 0x00, i.toByte())))
        }
        for ((ifIndex, pon) in pons) pon.second.forEachIndexed { n, (serial, online, rx) ->
            set("1.3.6.1.4.1.2011.6.128.1.1.2.43.1.3.$ifIndex.$n", OctetString(serial))
            set("1.3.6.1.4.1.2011.6.128.1.1.2.46.1.15.$ifIndex.$n", Integer32(if (online) 1 else 2))
            set("1.3.6.1.4.1.2011.6.128.1.1.2.51.1.4.$ifIndex.$n", Integer32(rx))
        }
        snmp.addCommandResponder(object : CommandResponder {
            override fun <A : Address> processPdu(event: CommandResponderEvent<A>) = respond(event)
        })
        snmp.listen()
    }

    private fun set(oid: String, value: Variable) { mib[OID(oid)] = value }

    private fun value(oid: OID): Variable? =
        if (oid == OID("1.3.6.1.2.1.1.3.0")) TimeTicks((System.currentTimeMillis() - started) / 10) else mib[oid]

    private fun next(oid: OID): VariableBinding {
        val key = mib.higherKey(oid) ?: return VariableBinding(oid, Null.endOfMibView)
        return VariableBinding(key, value(key))
    }

    private fun <A : Address> respond(event: CommandResponderEvent<A>) {
        val request = event.pdu ?: return
        if (String(event.securityName) != community) return
        val response = PDU().apply { type = PDU.RESPONSE; requestID = request.requestID }
        // Only GET, GETNEXT and GETBULK are answered. Any other PDU, a SET included, is dropped
        // with no response, where an SNMP agent replies with an error.
        when (request.type) {
            // A missing OID always gives noSuchInstance, where an SNMPv2 agent gives noSuchObject
            // when no object of that type exists at all.
            PDU.GET -> request.variableBindings.forEach { response.add(VariableBinding(it.oid, value(it.oid) ?: Null.noSuchInstance)) }
            PDU.GETNEXT -> request.variableBindings.forEach { response.add(next(it.oid)) }
            PDU.GETBULK -> {
                val bindings = request.variableBindings
                val nonRepeaters = request.nonRepeaters.coerceIn(0, bindings.size)
                bindings.take(nonRepeaters).forEach { response.add(next(it.oid)) }
                var cursors = bindings.drop(nonRepeaters).map { it.oid }
                // Makes at least one repetition even when max-repetitions is 0, where RFC 3416
                // asks for none. The response is also never trimmed to fit maxSizeResponsePDU.
                repeat(request.maxRepetitions.coerceAtLeast(1)) {
                    cursors = cursors.map { c -> next(c).also { response.add(it) }.oid }
                }
            }
            else -> return
        }
        event.messageDispatcher.returnResponsePdu(event.messageProcessingModel, event.securityModel, event.securityName,
            event.securityLevel, response, event.maxSizeResponsePDU, event.stateReference, StatusInformation())
        event.isProcessed = true
    }

    override fun close() = snmp.close()
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val standIn = OltStandIn(port = arg("--port")?.toInt() ?: 1161, community = arg("--community") ?: "public")
    println("OLT stand-in (SNMP v2c) listening on 127.0.0.1:${standIn.port}")
    Thread.currentThread().join()
}
