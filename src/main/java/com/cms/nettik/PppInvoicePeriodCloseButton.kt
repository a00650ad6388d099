/*
 * Renders a cancel text button that only hides the invoice period dialog by setting its flag to
 * false.
 */
package com.cms.nettik

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PppInvoicePeriodCloseButton(showInvoicePeriodDialog: MutableState<Boolean>) {
    TextButton(onClick = { showInvoicePeriodDialog.value = false }) { Text("Batal") }
}
