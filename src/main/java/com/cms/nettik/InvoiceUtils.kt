package com.cms.nettik

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/** Where the branding screen keeps the invoice's logo and signature, and the template editor its HTML. */
object BrandingFiles {
    fun logo(ctx: Context) = File(ctx.filesDir, "branding/logo.png")
    fun signature(ctx: Context) = File(ctx.filesDir, "branding/signature.png")
    fun template(ctx: Context) = File(ctx.filesDir, "branding/template.html")
}

/**
 * Writes the invoice of one PPP customer as a PDF: the ISP's name, address and phone from the
 * branding settings (with its logo and signature when saved), the customer, the package, the
 * period and the price from the customer's scheduler.
 */
fun buildInvoicePdf(ctx: Context, user: PPPoEUser, schedulerInfo: PppUtils.SchedulerInfo?, start: String, end: String): File {
    PDFBoxResourceLoader.init(ctx.applicationContext)
    val prefs = ctx.getSharedPreferences("nettik_prefs", Context.MODE_PRIVATE)
    val price = schedulerInfo?.payload?.price?.filter { it.isDigit() }?.toLongOrNull() ?: 0L
    val lines = listOf(
        "Pelanggan: ${user.name}",
        "Paket: ${schedulerInfo?.payload?.mainProfile?.ifBlank { null } ?: user.profile}",
        "Periode: $start - $end",
        "Harga: Rp ${NumberFormat.getNumberInstance(Locale("in", "ID")).format(price)}"
    )
    val file = File(ctx.cacheDir, "invoices/invoice-${PppUtils.sanitizeName(user.name)}.pdf").apply { parentFile?.mkdirs() }
    PDDocument().use { doc ->
        val page = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, page).use { c ->
            for ((image, y) in listOf(BrandingFiles.logo(ctx) to 700f, BrandingFiles.signature(ctx) to 420f)) {
                val bitmap = if (image.exists()) BitmapFactory.decodeFile(image.path) else null
                if (bitmap != null) c.drawImage(LosslessFactory.createFromImage(doc, bitmap), 440f, y, 100f, 100f * bitmap.height / bitmap.width)
            }
            fun text(s: String, x: Float, y: Float, size: Float) {
                c.beginText(); c.setFont(PDType1Font.HELVETICA, size); c.newLineAtOffset(x, y); c.showText(s); c.endText()
            }
            text(prefs.getString("isp_name", "") ?: "", 50f, 740f, 18f)
            text(prefs.getString("isp_address", "") ?: "", 50f, 720f, 10f)
            text(prefs.getString("isp_phone", "") ?: "", 50f, 706f, 10f)
            text("INVOICE", 50f, 660f, 16f)
            lines.forEachIndexed { i, s -> text(s, 50f, 630f - 20f * i, 12f) }
        }
        doc.save(file)
    }
    return file
}

object InvoiceUtils {
    /** Hands the PDF to the share sheet, so the user picks the app that sends it. */
    fun sharePdf(ctx: Context, file: File, subject: String, text: String) {
        val uri = FileProvider.getUriForFile(ctx, "com.cms.nettik.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
