package com.cms.nettik.snmp

object SnmpConstants {
    // How long a polled PON list of one OLT counts as fresh
    const val PON_LIST_CACHE_TTL_MS = 5 * 60 * 1000L
}
