// Stand-in for the ID-scan SDK's online verification (CIS), whose server is not served: an
// activation starts no verification.
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface

@Suppress("UNUSED_PARAMETER")
class CisManager(context: Context, cisContext: CISContext, viewModel: SdkManager.SdkViewModel, idcheckioView: IdcheckioView) {

    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
    }

    fun activate(captureParams: CaptureParams, listener: ICisListener) {
    }

    fun stop(userAborted: Boolean) {
    }
}
