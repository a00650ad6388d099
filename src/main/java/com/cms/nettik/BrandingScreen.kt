package com.cms.nettik

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File

/** The ISP's details, logo and signature that the invoice carries. */
@Composable
fun BrandingScreen(viewModel: MikroTikViewModel, navController: NavHostController) {
    val ctx = LocalContext.current
    val name = remember { mutableStateOf(viewModel.getIspName()) }
    val address = remember { mutableStateOf(viewModel.getIspAddress()) }
    val phone = remember { mutableStateOf(viewModel.getIspPhone()) }
    val message = remember { mutableStateOf<String?>(null) }
    val logoNotice = remember { mutableStateOf<String?>(null) }
    val sigNotice = remember { mutableStateOf<String?>(null) }
    val pickLogo = imagePicker(ctx, BrandingFiles.logo(ctx), logoNotice, "Logo")
    val pickSignature = imagePicker(ctx, BrandingFiles.signature(ctx), sigNotice, "Tanda tangan")
    ScreenColumn(Screen.Branding.title, navController) {
        Field("Nama ISP", name); Field("Alamat", address); Field("Telepon", phone)
        Button(onClick = {
            if (name.value.isBlank()) message.value = "Nama ISP wajib diisi"
            else {
                viewModel.saveIspName(name.value); viewModel.saveIspAddress(address.value); viewModel.saveIspPhone(phone.value)
                message.value = "Data ISP tersimpan"
            }
        }) { Text("Simpan") }
        message.value?.let { Text(it) }
        ImageRow("Logo", BrandingFiles.logo(ctx), logoNotice) { pickLogo() }
        if (logoNotice.value != null) BrandingLogoNoticeClearer(logoNotice)
        ImageRow("Tanda tangan", BrandingFiles.signature(ctx), sigNotice) { pickSignature() }
        if (sigNotice.value != null) BrandingSigNoticeClearer(sigNotice)
    }
}

/** The voucher/invoice HTML template, kept in the app's files, and the logo. */
@Composable
fun TemplateEditorScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    val file = BrandingFiles.template(ctx)
    val html = remember { mutableStateOf(if (file.exists()) file.readText() else "") }
    val message = remember { mutableStateOf<String?>(null) }
    val logoNotice = remember { mutableStateOf<String?>(null) }
    val pickLogo = imagePicker(ctx, BrandingFiles.logo(ctx), logoNotice, "Logo")
    ScreenColumn(Screen.TemplateEditor.title, navController) {
        OutlinedTextField(value = html.value, onValueChange = { html.value = it }, label = { Text("HTML template") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp), textStyle = inputTextStyle(true))
        Button(onClick = {
            file.parentFile?.mkdirs(); file.writeText(html.value)
            message.value = "Template tersimpan"
        }) { Text("Simpan") }
        message.value?.let { Text(it) }
        ImageRow("Logo", BrandingFiles.logo(ctx), logoNotice) { pickLogo() }
        if (logoNotice.value != null) BrandingLogoNoticeClearer(logoNotice)
    }
}

@Composable
private fun ScreenColumn(title: String, navController: NavHostController, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Kembali") }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
        }
        content()
    }
}

@Composable
private fun ImageRow(label: String, file: File, notice: MutableState<String?>, pick: () -> Unit) {
    Row {
        Text(if (file.exists()) "$label: tersimpan" else "$label: belum ada", modifier = Modifier.weight(1f).padding(top = 10.dp))
        OutlinedButton(onClick = pick) { Text("Pilih") }
    }
    notice.value?.let { Text(it, color = CyanAccent) }
}

/** Android's content picker for an image, copied into [target] in the app's files. */
@Composable
private fun imagePicker(ctx: Context, target: File, notice: MutableState<String?>, label: String): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            notice.value = try {
                target.parentFile?.mkdirs()
                ctx.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
                "$label tersimpan"
            } catch (e: Exception) {
                "$label gagal disimpan: ${e.message}"
            }
        }
    }
    return { launcher.launch("image/*") }
}
