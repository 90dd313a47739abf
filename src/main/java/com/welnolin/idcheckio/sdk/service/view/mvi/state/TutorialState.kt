/*
 * Immutable UI state for the tutorial screen, whose defaults describe a first page with no
 * liveness tutorial or bottom sheet shown, empty step lists, a visible skip button and a next
 * button that advances pages.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * As a data class it gets copy() and value equality, so a change yields a new state.
 */
data class TutorialState(
    val isLivenessTutorialDisplayed: Boolean = false,
    val isBottomSheetDisplayed: Boolean = false,
    val arrayTutorial: ArrayList<Tutorial> = arrayListOf(),
    val arrayBottomSheetTutorial: ArrayList<Tutorial> = arrayListOf(),
    val selectedBottomSheetStep: Int? = null,
    val actualPage: Int = 0,
    val isSkipButtonHidden: Boolean = false,
    val nextButtonAction: SdkAction = SdkAction.NextPage,
    val buttonColor: Int = Color.parseColor("#0000DE"),
    val nextButtonText: Int = R.string.idcheckio_sdk_common_next
): State
