package app.syretec.pip.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** The handle in the invite link ([inviteLink]) that a QR code in [picture] carries, or null. */
fun scanInvite(picture: Bitmap): String? {
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val text = runCatching {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
    }.getOrNull() ?: return null
    // Invite links look like .../i/<handle>, as MainActivity reads them.
    return Uri.parse(text).takeIf { it.path?.startsWith("/i/") == true }?.lastPathSegment?.lowercase()
}
