// Stand-in for the ID-scan SDK's chip (NFC) module, whose reading of identity-document chips runs in
// the native document engine (not served): it holds the device's NFC adapter for its activity
// while started, and logs each chip presented, with no reading.
package com.welnolin.idcheckio.sdk.module.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * Registers for the broadcast group in initModule and, on FINALIZE or FINALIZE_FAILED, stops,
 * which ends NFC foreground dispatch and drops those registrations; startAdapter and stopAdapter
 * do nothing on a device with no NFC adapter.
 */
class NfcModule(private val activity: Activity) : AbstractModule(), Module, IAbstractMsgSender {

    init {
        currentModule = EnumModule.NFC
    }

    override fun initModule(msgHandler: IMsgHandler) {
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        this.msgHandler = msgHandler
    }

    override fun stop() {
        super.stop()
        stopAdapter()
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
    }

    fun startAdapter() {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null)
    }

    fun stopAdapter() {
        NfcAdapter.getDefaultAdapter(activity)?.disableForegroundDispatch(activity)
    }

    fun onIntent(intent: Intent) {
        @Suppress("DEPRECATION")
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        LoggingService.writeLog(TAG, "Chip found: ${tag?.techList?.joinToString()}", EnumLogLevel.INFO)
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        if (msg == EnumMsg.FINALIZE || msg == EnumMsg.FINALIZE_FAILED) {
            stop()
        }
    }

    companion object {
        private const val TAG = "NfcModule"
    }
}
