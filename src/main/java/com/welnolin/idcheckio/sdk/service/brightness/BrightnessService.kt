/*
 * start saves the current brightness and mode, then sets brightness to 255, the top of Android's 0
 * to 255 range. stop writes the saved brightness back and restores automatic mode when that was
 * the saved mode. A savedBrightness of -1 means nothing is saved, so a stop with no start before
 * it, or a second stop, does nothing.
 */
package com.welnolin.idcheckio.sdk.service.brightness

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.getBrightness
import com.welnolin.idcheckio.sdk.utils.getBrightnessMode
import com.welnolin.idcheckio.sdk.utils.getCanWrite
import com.welnolin.idcheckio.sdk.utils.restoreAutoBrightness
import com.welnolin.idcheckio.sdk.utils.setBrightness
import android.provider.Settings

/**
 * Lights the screen fully during a liveness capture, where the screen lights the face, and puts the
 * user's brightness back afterwards. Needs the permission to write the system settings.
 */
@Suppress("UNUSED_PARAMETER")
class BrightnessService(private val context: Context, msgHandler: IMsgHandler, module: String) {

    /**
     * -1 marks that nothing is saved, because a real brightness is 0 or more.
     */
    private var savedBrightness = -1
    private var savedMode = -1

    fun start() {
        // Nothing is saved here, so savedBrightness stays -1 and a later stop leaves the screen
        // alone.
        if (!context.getCanWrite()) {
            LoggingService.writeLog(TAG, "Brightness left as it is: no permission to write the settings", EnumLogLevel.WARN)
            return
        }
        savedBrightness = context.getBrightness()
        savedMode = context.getBrightnessMode()
        context.setBrightness(255)
    }

    fun stop() {
        // If the permission is gone by now, this returns without clearing savedBrightness, so a
        // later stop can still restore it.
        if (savedBrightness < 0 || !context.getCanWrite()) {
            return
        }
        context.setBrightness(savedBrightness)
        // Automatic mode comes back only when it was the saved mode; savedMode itself is never
        // reset.
        if (savedMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            context.restoreAutoBrightness()
        }
        savedBrightness = -1
    }

    companion object {
        private const val TAG = "BrightnessService"
    }
}
