package tv.talratec.app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws [content] as a square QR code of [size] px, dark modules on white. A [logo], when given,
 * is drawn in the centre; the highest error correction keeps the code readable under it.
 */
object StyledQrGenerator {

    fun generate(content: String, size: Int, logo: Bitmap?): Bitmap {
        // Level H lets a reader recover about 30% damaged modules, against about 15% for M. The
        // logo covers 1/5 of each side, so 4% of the area.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to if (logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // The writer scales the module grid, including its 1-module margin, to fill size × size
        // pixels.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // The pixel array is row-major: i maps to x = i % size and y = i / size. For example, size
        // 200 and i 450 give (50, 2).
        val pixels = IntArray(size * size) { i ->
            if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size)

        if (logo != null) {
            // For example, size 500 gives side 100 and left 200, so the logo fills 200..300 on
            // both axes. A null source rect scales the whole logo into it.
            val side = size / 5
            val left = (size - side) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, left, left + side, left + side), null)
        }
        return bitmap
    }
}
