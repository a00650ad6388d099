/*
 * Two account profile kinds: hotspot and PPPoE.
 */
package com.cms.nettik

enum class ProfileType {
    HOTSPOT, PPPOE
}
