package com.welnolin.idcheckio.sdk.service.view

/**
 * A page of a tutorial shown before a capture.
 */
data class Tutorial(val step: Step) {

    /**
     * The tutorials that the screens can show; [code] names one to the engine.
     */
    enum class Step(val code: String) {
        LIVENESS("liveness")
    }
}
