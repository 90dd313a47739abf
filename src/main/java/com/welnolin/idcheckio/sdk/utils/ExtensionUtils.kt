/*
 * Holds extension functions for JSON output of result beans, screen brightness through
 * Settings.System, ConstraintLayout parent anchoring, dp-to-pixel conversion and NFC checks. The
 * JSON is built by string concatenation, with no JSON library. IdcheckioResult.toJson calls
 * ImageResult.toJson for each image and calls document.toJson for the document. For brightness,
 * getBrightness returns the raw setting, and getBrightnessAsFloat scales it to a fraction.
 * setBrightness forces manual mode, and restoreAutoBrightness switches back to automatic. From API
 * 23 on, writing these settings needs the permission checked by getCanWrite, which
 * allowWritePermission lets the user grant.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnolin.idcheckio.sdk.bean.EmrtdSession
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.result.FieldData
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.idcheckio.sdk.service.log.LoggingService

fun EmrtdSession.toJson(): String {

    var apdu = ""
    // Keys are quoted but values are inserted without quotes, so each value must already be valid
    // JSON text; for example, key "a" with value 1 gives "a":1.
    for (entry in this.apdu) {
        apdu += "\"${entry.key}\":${entry.value},"
    }
    // Removes the comma after the last entry; an empty map gives "apdu":{}.
    apdu = apdu.removeSuffix(",")

    return "{\"initMessage\":$initMessage,\"apdu\":{$apdu}}"
}

/**
 * All three fields are placed inside quotes exactly as they are.
 */
fun ErrorMsg.toJson(): String =
    "{\"type\":\"$type\",\"code\":\"$code\",\"message\":\"$message\"}"


fun IdcheckioResult.toJson(): String {
    var imagesListStr = ""
    for (i in images) {
        imagesListStr += "${i.toJson()},"
    }

    imagesListStr = imagesListStr.removeSuffix(",")

    // A null uid leaves the key out entirely instead of writing null, and each fragment starts
    // with a comma because it follows the "document" member.
    val finalFolderUid =
        if (folderUid != null) ",\"folderUid\":\"$folderUid\"" else ""
    val finalTaskUid =
        if (taskUid != null) ",\"taskUid\":\"$taskUid\"" else ""
    val finalDocumentUid =
        if (documentUid != null) ",\"documentUid\":\"$documentUid\"" else ""

    var calculatedAttachmentTaskUids = ""
    attachmentTaskUids?.let {
        for (attachmentTaskUid in it) {
            calculatedAttachmentTaskUids += "\"$attachmentTaskUid\","
        }
    }
    // A null or empty list leaves calculatedAttachmentTaskUids empty, so no "attachmentTaskUids"
    // key is written.
    calculatedAttachmentTaskUids = calculatedAttachmentTaskUids.removeSuffix(",")
    if (calculatedAttachmentTaskUids.isNotEmpty())
        calculatedAttachmentTaskUids = ",\"attachmentTaskUids\":[$calculatedAttachmentTaskUids]"

    var calculatedAttachmentDocumentUids = ""
    attachmentDocumentUids?.let {
        for (attachmentDocumentUid in it) {
            calculatedAttachmentDocumentUids += "\"$attachmentDocumentUid\","
        }
    }
    // As with the task uids, a null or empty list writes no "attachmentDocumentUids" key.
    calculatedAttachmentDocumentUids = calculatedAttachmentDocumentUids.removeSuffix(",")
    if (calculatedAttachmentDocumentUids.isNotEmpty())
        calculatedAttachmentDocumentUids = ",\"attachmentDocumentUids\":[$calculatedAttachmentDocumentUids]"

    // Whatever document.toJson returns is wrapped in braces here, and a null document gives
    // "document":{}.
    return "{\"images\":[${imagesListStr}]," +
            "\"document\":{" + (document?.toJson() ?: "") + "}" +
            finalFolderUid +
            finalTaskUid +
            finalDocumentUid +
            calculatedAttachmentTaskUids +
            calculatedAttachmentDocumentUids +
            "}"
}

fun ImageResult.toJson(): String {
    // Every field is quoted, so a null value would appear as the quoted text "null".
    return "{" +
            "\"source\":\"${this.source}\"," +
            "\"cropped\":\"${this.cropped}\"," +
            "\"face\":\"${this.face}\"," +
            "\"imageStatus\":\"${this.imageStatus}\"" +
            "}"
}

/**
 * Backslashes, quotes and newlines are escaped so the value stays inside one JSON string.
 */
fun FieldData.toJson(): String {
    // Backslashes are replaced first, so the backslashes added for quotes and newlines are not
    // doubled; for example, a"b becomes a\"b.
    return "{" +
            "\"value\":\"${this.value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")}\"" +
            "}"
}

private const val TAG = "ExtensionUtils"

/** Tools to handle brightness */

fun Context.getBrightnessAsFloat(): Float {
    LoggingService.writeLog(TAG, "Context.brightnessAsFloat: Actual Brightness Settings value = ${this.getBrightness()}", EnumLogLevel.VERBOSE)
    // getBrightness is read twice, once for the log and once here; a value of 128 gives about
    // 0.502, and the -1 fallback gives about -0.0039.
    return this.getBrightness().toFloat() / 255f
}

fun Context.getBrightness(): Int {
    return try {
        // Settings.System.getInt throws SettingNotFoundException when the setting is absent, and
        // -1 is returned because it lies outside the 0..255 range.
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Settings.SettingNotFoundException) {
        LoggingService.writeLog(TAG, "Context.brightness: erreur de lecture du SCREEN_BRIGHTNESS : ${e.message}", EnumLogLevel.ERROR, e)
        -1
    }
}

fun Context.getBrightnessMode(): Int {
    return try {
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
    } catch (e: Settings.SettingNotFoundException) {
        LoggingService.writeLog(TAG, "Context.brightnessMode: erreur de lecture du SCREEN_BRIGHTNESS_MODE : ${e.message}", EnumLogLevel.ERROR, e)
        -1
    }
}

fun Context.setBrightness(@IntRange(from = 0, to = 255) value: Int) {
    LoggingService.writeLog(TAG, "Context.setBrightness($value)", EnumLogLevel.VERBOSE)
    // The mode is switched to manual before the level is written, and it stays manual until
    // restoreAutoBrightness is called.
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
}

fun Context.restoreAutoBrightness() {
    LoggingService.writeLog(TAG, "Context.restoreAutoBrightness", EnumLogLevel.VERBOSE)
    // Only the mode changes here; the level last written by setBrightness stays stored.
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
}

fun Context.getCanWrite(): Boolean {
    // Below API 23, true is returned without any check.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.System.canWrite(this)
    } else true
}

fun Context.allowWritePermission() {
    // On versions below API 23 nothing happens; otherwise the system write-settings screen opens
    // for this app's package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )
    }
}

/** Tools to set constraint layout layoutparams **/

fun ConstraintLayout.LayoutParams.allParents() {
    // Anchors all four edges to the parent layout.
    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
    rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
}

fun ConstraintLayout.LayoutParams.parent(
        left: Boolean = false,
        top: Boolean = false,
        right: Boolean = false,
        bottom: Boolean = false
) {
    // Only flags set to true add a constraint, and a false flag leaves any existing constraint on
    // that edge unchanged.
    if (top) {
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    }
    if (bottom) {
        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    }
    if (left) {
        leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
    }
    if (right) {
        rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
    }
}

/** converting dp to pixels **/

fun Context.convertDpToPixel(dp: Float): Int {
    // toInt drops the fraction, so 1.5 px becomes 1.
    return convertDpToPixelF(dp).toInt()
}

fun Context.convertDpToPixelF(dp: Float): Float {
    val resources = this.resources
    // Multiplies dp by the display density, so 10 dp at density 2.0 gives 20 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}

/* Check NFC state of the device */

fun Context.isNfcAvailable(): Boolean = NfcAdapter.getDefaultAdapter(this) != null

fun Context.isNfcEnabled(): Boolean {
    // A device without an NFC adapter gets null here and returns false.
    val adapter: NfcAdapter = NfcAdapter.getDefaultAdapter(this) ?: return false

    // isEnabled is tried a second time if the first call throws, and false is returned if both
    // calls throw.
    return try {
        adapter.isEnabled
    } catch (e: Exception) {
        try {
            adapter.isEnabled
        } catch (e: Exception) {
            false
        }
    }
}
