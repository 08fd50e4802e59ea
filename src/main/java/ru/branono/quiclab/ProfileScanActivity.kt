package ru.branono.quiclab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Takes a picture through the system camera and reads the QR code in it. With editor_only the
 * decoded text opens the temporary editor as its invitation.
 */
class ProfileScanActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val ui = ClientUi(this)
        val root = ui.column()
        root.addView(ui.text("Сканирование QR", 22f, true))
        root.addView(ui.button("Снять QR", true) { capture() })
        root.addView(ui.button("Назад") { finish() })
        ui.install(root)
        if (state == null) capture()
    }

    private fun capture() = runCatching { startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST) }

    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != REQUEST || result != RESULT_OK) return
        val picture = data?.extras?.get("data") as? Bitmap ?: return
        val text = runCatching { decode(picture) }.getOrNull() ?: return
        if (intent.getBooleanExtra("editor_only", false)) startActivity(Intent(this, TemporaryEditorActivity::class.java).putExtra("editor_invitation", text))
        finish()
    }

    private fun decode(picture: Bitmap): String {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
    }

    companion object { private const val REQUEST = 31 }
}
