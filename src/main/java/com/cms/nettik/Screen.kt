/*
 * Declares the fixed set of app screens as a sealed class whose subclasses are all singleton
 * objects, each pairing a route string with a display title and a rounded Material icon. Because
 * the class is sealed, a when over Screen can cover every case without an else branch.
 */
package com.cms.nettik

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrandingWatermark
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The eleven routes are all distinct, so a route string identifies exactly one screen.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    object Login: Screen("login", "Login", Icons.Rounded.Lock)
    object AppLogin: Screen("app_login", "App Login", Icons.Rounded.Person)
    object Dashboard: Screen("dashboard", "Dashboard", Icons.Rounded.Dashboard)
    object PPPoE: Screen("pppoe", "PPP", Icons.Rounded.Router)
    object Hotspot: Screen("hotspot", "Hotspot", Icons.Rounded.Wifi)
    /**
     * Only this title is in Indonesian; the others are English or acronyms.
     */
    object PPPReport: Screen("ppp_report", "Laporan PPP", Icons.Rounded.ReceiptLong)
    object Branding: Screen("branding", "Branding", Icons.Rounded.BrandingWatermark)
    object Settings: Screen("settings", "Settings", Icons.Rounded.Settings)
    object Acs: Screen("acs", "ACS", Icons.Rounded.Cloud)
    object Olt: Screen("olt", "OLT", Icons.Rounded.Devices)
    object TemplateEditor: Screen("template_editor", "Template Editor", Icons.Rounded.Edit)
}
