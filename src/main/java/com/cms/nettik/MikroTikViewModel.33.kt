package com.cms.nettik

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file is an excerpt of the MikroTikViewModel class. It holds the PPPoE secret
// add and convert operations, which run as coroutines in the view model scope.
// Members used here but declared in other parts of the class:
// fun setLoading(loading: Boolean)
// fun setErrorMessage(message: String?)
// suspend fun fetchActiveUsers()
// suspend fun fetchPPPoEUsers()
// suspend fun getSchedulerForName(name: String): PppUtils.SchedulerInfo?
class MikroTikViewModel(application: Application) : AndroidViewModel(application) {

    private val client = MikroTikClient()

    // ─── Add PPPoE ───
    fun addPppSecret(
        rawName: String, password: String, mainProfile: String, fupProfile: String,
        localAddress: String, remoteAddress: String, validity: String, gracePeriod: String,
        startDate: String, price: String
    ) = viewModelScope.launch {
        setLoading(true)
        try {
            // The sanitized name is used for the secret, the scheduler name and its on-event, so
            // all three match.
            val name = PppUtils.sanitizeName(rawName)
            var endDate = ""
            // If the end date cannot be computed, it stays empty and the scheduler is still built
            // with it.
            try { endDate = PppUtils.computeEndDate(startDate, validity) } catch (_: Exception) { }

            // Add to /ppp/secret
            val params = mutableListOf("=name=$name", "=password=$password", "=profile=$mainProfile", "=service=pppoe")
            if (localAddress.isNotBlank()) params.add("=local-address=$localAddress")
            if (remoteAddress.isNotBlank()) params.add("=remote-address=$remoteAddress")
            params.add("=comment=")
            client.execute("/ppp/secret/add", params)

            // Build scheduler on-event
            val onEvent = PppUtils.buildSchedulerOnevent(
                mainProfile, fupProfile, gracePeriod, validity, startDate, endDate, name, price
            )
            var schedulerStartDate = startDate
            // Falls back to the raw start date when it cannot be reformatted.
            try { schedulerStartDate = PppUtils.formatSchedulerStartDate(startDate) } catch (_: Exception) { }

            // Remove existing scheduler with same name
            try {
                // A scheduler already named like this user is removed first so the add below does
                // not collide with it. Any lookup or removal failure is ignored and the add still
                // runs.
                val existing = getSchedulerForName(name)
                if (existing != null) {
                    client.execute("/system/scheduler/remove", listOf("=.id=${existing.id}"))
                }
            } catch (_: Exception) { }

            // Runs from midnight on the start date and repeats every grace period.
            client.execute("/system/scheduler/add", listOf(
                "=name=$name", "=start-date=$schedulerStartDate", "=start-time=00:00:00",
                "=interval=$gracePeriod", "=on-event=$onEvent", "=disabled=no",
                "=comment=PPPoE Monitor $name"
            ))

            // The lists refresh only after both adds succeed. Loading is cleared on both paths.
            fetchPPPoEUsers(); fetchActiveUsers(); setLoading(false)
        } catch (e: Exception) {
            setLoading(false); setErrorMessage(e.message)
        }
    }

    // ─── Convert PPPoE ───
    fun convertPppSecret(
        convertName: String, convertSecretId: String, pppActiveId: String?,
        schId: String?, convertMainProfile: String, convertFupProfile: String,
        convertValidity: String, convertGperiod: String, convertStartDate: String,
        convertHarga: String
    ) = viewModelScope.launch {
        setLoading(true)
        try {
            // Update secret profile
            client.execute("/ppp/secret/set", listOf("=.id=$convertSecretId", "=profile=$convertMainProfile"))
            // Remove old scheduler
            if (!schId.isNullOrBlank()) {
                try { client.execute("/system/scheduler/remove", listOf("=.id=${schId}")) } catch (_: Exception) { }
            }
            // Disconnect active session from old profile
            if (!pppActiveId.isNullOrBlank()) {
                // This runs after the profile is changed, so a reconnect uses the new profile.
                // Errors are ignored, so a session that has already ended does not stop the
                // conversion.
                try { client.execute("/ppp/active/remove", listOf("=.id=${pppActiveId}")) } catch (_: Exception) { }
            }
            // Create new scheduler with updated profile
            var endDate = ""; try { endDate = PppUtils.computeEndDate(convertStartDate, convertValidity) } catch (_: Exception) { }
            val onEvent = PppUtils.buildSchedulerOnevent(convertMainProfile, convertFupProfile, convertGperiod, convertValidity, convertStartDate, endDate, convertName, convertHarga)
            var schedulerStartDate = convertStartDate
            try { schedulerStartDate = PppUtils.formatSchedulerStartDate(convertStartDate) } catch (_: Exception) { }
            // Only the scheduler given by schId was removed beforehand. None is looked up by name
            // here.
            client.execute("/system/scheduler/add", listOf(
                "=name=$convertName", "=start-date=$schedulerStartDate", "=start-time=00:00:00",
                "=interval=$convertGperiod", "=on-event=$onEvent", "=disabled=no",
                "=comment=PPPoE Monitor $convertName"
            ))
            fetchPPPoEUsers(); fetchActiveUsers(); setLoading(false)
        } catch (e: Exception) {
            setLoading(false); setErrorMessage(e.message)
        }
    }

}
