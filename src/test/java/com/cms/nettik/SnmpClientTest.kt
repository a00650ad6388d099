/*
 * Calls the view model's SNMP functions directly inside runBlocking against an OltStandIn, in the
 * order they depend on. addOlt creates the id that the fetches use, and fetchOnusForPon needs the
 * rawIndex that fetchPonsForOlt stores. The vendor, uptime and CPU maps are checked last, as the
 * earlier calls filled them.
 */
package com.cms.nettik

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OltStandIn

/** The view model's SNMP calls return what the OLT stand-in serves. */
@RunWith(RobolectricTestRunner::class)
class SnmpClientTest {
    private val olt = OltStandIn(port = 0, community = "rahasia")

    @After fun stop() = olt.close()

    @Test fun readsTheOltsSystemInterfacesPonsAndOnus() = runBlocking {
        freshInstall()
        val vm = MikroTikViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(true to "Huawei Integrated Access Software MA5608T", vm.testSnmp("127.0.0.1", "rahasia", olt.port))
        // The wrong community gets a false result; only the flag is compared, not the message.
        assertEquals(false, vm.testSnmp("127.0.0.1", "salah", olt.port).first)
        vm.addOlt("127.0.0.1", "rahasia", olt.port, "OLT Pusat")
        val id = vm.olts.value.single().id
        vm.fetchIfDescrForOlt(id)
        assertEquals(listOf("ethernet0/0/1", "GPON 0/1/0", "GPON 0/1/1"), vm.oltIfDescrMap.value[id]!!.map { it.second })
        vm.fetchPonsForOlt(id, true)
        val pons = vm.olts.value.single().pons
        assertEquals(listOf("GPON 0/1/0" to 3, "GPON 0/1/1" to 2), pons.map { it.name to it.total })
        // Online counts per PON: 2 of 3 and 1 of 2.
        assertEquals(listOf(2, 1), pons.map { it.online })
        assertEquals("huawei", vm.oltVendorMap.value[id])
        vm.fetchOnusForPon(id, pons[0].rawIndex, setOf("status", "rxPower", "serial"))
        val onus = vm.olts.value.single().pons[0].onuList
        assertEquals(listOf("HWTC1A2B3C01", "HWTC1A2B3C02", "HWTC1A2B3C03"), onus.map { it.serial })
        assertEquals(listOf("online", "online", "offline"), onus.map { it.status })
        // rxPower comes back as text, exactly as served, not as a number.
        assertEquals("-19.52", onus[0].rxPower)
        assertTrue(vm.oltUptimeMap.value[id]!!.isNotBlank())
        assertEquals("12", vm.oltCpuMap.value[id])
    }
}
