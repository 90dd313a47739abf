/*
 * Runs NFC reading in a fullscreen activity that passes touches through: onCreate reads
 * CaptureParams from the intent, starts an NfcModule tied to the shared Idcheckio message handler,
 * reports readiness, then sends device parameters and an EMRTD configuration. The NFC adapter runs
 * between onResume and onPause, and new intents go to the module.
 */
package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.nfc.NfcModule
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

class NfcManagerActivity : Activity() {

    private val TAG = NfcManagerActivity::class.java.simpleName
    private var nfcModule: NfcModule? = null
    var captureParams: CaptureParams? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        // With NOT_TOUCH_MODAL and NOT_TOUCHABLE the window takes no touch input, so touches reach
        // whatever lies behind it.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Stays null when the extra is missing or is not a CaptureParams, since the safe cast then
        // yields null.
        captureParams = (intent?.extras?.getSerializable("params") as? CaptureParams)

        nfcModule = NfcModule(this).apply {
            initModule(Idcheckio.msgHandler)
            start()
        }

        Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ACTIVITY_READY, null)

        sendDeviceMessages()
    }

    /**
     * Back press is only reported to the message handler; super is not called, so the activity
     * does not finish here.
     */
    override fun onBackPressed() {
        Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK_PRESSED, null)
    }

    private fun sendDeviceMessages() {
        Idcheckio.msgHandler.sendMessage(EnumModule.DEVICE.seqModule, DeviceUtils.getDeviceParameters(this).build())

        Idcheckio.msgHandler.sendMessage(
            EnumModule.DEVICE.seqModule,
            ZmqProtobuf.Configuration.newBuilder()
                .setDocumentType(ZmqProtobuf.eDocumentType.DocumentType.EMRTD)
                .build()
        )
    }

    override fun onResume() {
        super.onResume()
        nfcModule?.startAdapter()
    }

    override fun onPause() {
        nfcModule?.stopAdapter()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        nfcModule?.onIntent(intent)
    }
}
