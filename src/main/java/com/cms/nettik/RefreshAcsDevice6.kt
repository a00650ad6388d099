/*
 * Fetches the raw ACS response for one device. When its first element signals success, the body
 * goes into the device JSON map and is applied to the device. A failed fetch or update returns
 * silently.
 */
package com.cms.nettik

suspend fun MikroTikViewModel.refreshAcsDevice6(deviceId: String) {
         val response = try { fetchAcsDeviceRaw(deviceId) } catch (_: Exception) { return }
         try {
             if (response.first) {
                 val body = response.second
                  // update raw JSON map
                  val mJson = _deviceJsonMap.value.toMutableMap()
                  mJson[deviceId] = body
                  _deviceJsonMap.value = mJson
                  // An exception here is swallowed after the raw body is already stored.
                  updateAcsDeviceFromRaw(deviceId, body)
              }
          } catch (_: Exception) { /* ignore */ }
      }
