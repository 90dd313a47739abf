package com.welnolin.idcheckio.sdk.module;

import com.welnolin.idcheckio.sdk.bean.CaptureParams;
import com.welnolin.idcheckio.sdk.handler.IMsgHandler;

/**
 * What every module keeps: which module it is, its message bus and the capture's settings. A module
 * is named by its pipe's name ({@link #toString()}). Java, so that Kotlin modules can use both its
 * setters and its properties.
 */
public abstract class AbstractModule {

    private EnumModule currentModule;
    private IMsgHandler msgHandler;
    private CaptureParams captureParams;

    public EnumModule getCurrentModule() {
        return currentModule;
    }

    public void setCurrentModule(final EnumModule pCurrentModule) {
        currentModule = pCurrentModule;
    }

    public IMsgHandler getMsgHandler() {
        return msgHandler;
    }

    public void setMsgHandler(final IMsgHandler pMsgHandler) {
        msgHandler = pMsgHandler;
    }

    public CaptureParams getCaptureParams() {
        return captureParams;
    }

    public void setCaptureParams(final CaptureParams pCaptureParams) {
        captureParams = pCaptureParams;
    }

    public void start() {
    }

    public void stop() {
    }

    @Override
    public String toString() {
        return currentModule == null ? super.toString() : currentModule.getSeqModule();
    }
}
