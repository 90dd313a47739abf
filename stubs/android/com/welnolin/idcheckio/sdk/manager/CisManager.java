// Stand-in for the ID-scan SDK's online verification (CIS), whose server is not served: an
// activation starts no verification, and a result handed to it goes straight to the interaction
// listener. Java, so that Kotlin callers can use both its setter and its property.
package com.welnolin.idcheckio.sdk.manager;

import android.content.Context;

import com.welnolin.idcheckio.sdk.bean.CISContext;
import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.bean.ICisListener;
import com.welnolin.idcheckio.sdk.component.IdcheckioView;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

public class CisManager {

    private IdcheckioInteractionInterface interactionListener;

    public CisManager(final Context pContext, final CISContext pCisContext, final SdkManager.SdkViewModel pViewModel,
                      final IdcheckioView pIdcheckioView) {
    }

    public IdcheckioInteractionInterface getInteractionListener() {
        return interactionListener;
    }

    public void setInteractionListener(final IdcheckioInteractionInterface pListener) {
        interactionListener = pListener;
    }

    public void activate(final CaptureParams pCaptureParams, final ICisListener pListener) {
    }

    public void sendResult(final IdcheckioResult pResult) {
        if (interactionListener != null) {
            interactionListener.onIdcheckioInteraction(IdcheckioInteraction.RESULT, pResult);
        }
    }

    public void stop(final boolean pUserAborted) {
    }
}
