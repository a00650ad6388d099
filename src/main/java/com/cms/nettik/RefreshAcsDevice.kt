/*
 * Fetches one ACS device's raw response; on success, stores the body in the device JSON map and
 * applies it to the device. Any failure is silently dropped.
 */
package com.cms.nettik

suspend fun MikroTikViewModel.refreshAcsDevice(deviceId: String) {
    val response = try { fetchAcsDeviceRaw(deviceId) } catch (_: Exception) { return }
    try {
        if (response.first) {
            val body = response.second
             // update raw JSON map
             val mJson = _deviceJsonMap.value.toMutableMap()
             mJson[deviceId] = body
             // Assigns a new copy instead of mutating the current map.
             _deviceJsonMap.value = mJson
             updateAcsDeviceFromRaw(deviceId, body)
         }
     } catch (_: Exception) { /* ignore */ }
 }
