// Stand-in for the ID-scan SDK's capture manager, which drives the native document engine and its
// capture screens (not served): it keeps the capture's state, the registered interactions and the
// listener, and hands the interactions it is told of on to that listener.
package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult

/**
 * Keeps the capture's flags, registered interactions and listener: start, also run by onCisReady,
 * only sets both flags; stop, also run by onFatalError, clears them and drops the CIS manager; and
 * onEnd passes the result to the listener, if one is set.
 */
@Suppress("UNUSED_PARAMETER")
class SdkManager(activity: Activity, private val idcheckioView: IdcheckioView) : IdcheckioInteractionInterface, ICisListener {

    /**
     * The capture's state, kept across configuration changes in the view's store.
     */
    class SdkViewModel : ViewModel()

    var isStarted = false
        private set
    var shouldSdkManagerBeStarted = false
        private set

    private var listener: IdcheckioInteractionInterface? = null
    private val interactions = HashMap<IdcheckioInteraction, Any?>()
    private var cisManager: CisManager? = null

    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?, override: Boolean) {
        if (override || !interactions.containsKey(interaction)) {
            interactions[interaction] = data
        }
    }

    fun removeInteraction(interaction: IdcheckioInteraction) {
        if (interaction != IdcheckioInteraction.ERROR) {
            interactions.remove(interaction)
        }
    }

    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
        this.listener = listener
    }

    override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
        listener?.onIdcheckioInteraction(interaction, data)
    }

    fun viewModel(): SdkViewModel =
        ViewModelProvider(idcheckioView.viewModelStore, ViewModelProvider.NewInstanceFactory()).get(SdkViewModel::class.java)

    fun setCisManager(cisManager: CisManager?) {
        this.cisManager = cisManager
    }

    fun init(root: FrameLayout, theme: Theme) {
        root.setBackgroundColor(theme.backgroundColor)
    }

    fun initView(captureParams: CaptureParams) {
    }

    fun start(captureParams: CaptureParams) {
        shouldSdkManagerBeStarted = true
        isStarted = true
    }

    fun startNfc() {
    }

    override fun onCisReady(captureParams: CaptureParams) {
        start(captureParams)
    }

    override fun onStartButtonClick() {
    }

    override fun onStartEmrtd(captureParams: CaptureParams) {
        startNfc()
    }

    override fun onDocumentCreatedForEmrtd() {
    }

    override fun onEnd(idcheckioResult: IdcheckioResult) {
        onIdcheckioInteraction(IdcheckioInteraction.RESULT, idcheckioResult)
    }

    override fun onFatalError() {
        stop()
    }

    fun stop() {
        shouldSdkManagerBeStarted = false
        isStarted = false
        cisManager = null
    }
}
