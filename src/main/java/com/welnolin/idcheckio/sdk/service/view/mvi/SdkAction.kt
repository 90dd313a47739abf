package com.welnolin.idcheckio.sdk.service.view.mvi

/**
 * What a button of a capture screen does.
 */
sealed class SdkAction {
    object NextPage : SdkAction()
}
