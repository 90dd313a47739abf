package com.welnolin.idcheckio.sdk.component

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.AsyncTask
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ConfirmationType
import com.welnolin.idcheckio.sdk.bean.DataRequirement
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.FeedbackLevel
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.Language
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.Serializable
import java.util.HashMap

/**
 * Composant personnalisable permettant à l'utilisateur de lancer et d'exploiter la capture d'un document (recto et/ou verso) ainsi que bien d'autres fonctionnalités via la librairie idcheckio native.
 * Une instance de IdcheckioView est obtenue via [IdcheckioView.Builder], voir la méthode [IdcheckioView.Builder.build].
 */
class IdcheckioView : Fragment() {

    /**
     * Keys of the arguments Bundle. Builder.build writes them and onCreate reads them back, so
     * both sides must use the same keys.
     */
    companion object {
        private const val TAG = "IdcheckioView"
        private const val CAPTURE_PARAMS = "CAPTURE_PARAMS"
        private const val LISTENER = "LISTENER"
        private const val STYLE = "STYLE"
    }

    /**
     * L'interface liée à l'instance de la [IdcheckioView].
     */
    private var idcheckioInteractionInterface: IdcheckioInteractionInterface? = null
    /**
     * Holds the XML values from onInflate until onCreate replaces them with the Builder's
     * CAPTURE_PARAMS. stop resets it to a fresh CaptureParams.
     */
    private var captureParams : CaptureParams = CaptureParams()
    /**
     * The host activity's requested orientation from before this fragment overrode it in onCreate.
     * stop restores it.
     */
    private var initialOrientation: Int? = null
    private var sdkTheme: Theme? = null
    /**
     * A start or startOnline call made before onViewReady is only recorded here. checkStart
     * replays it after the first layout pass.
     */
    private var startRequested = false
    private var startOnlineRequested = false
    private var cisContext: CISContext? = null
    /**
     * Tags the pending orientation request. onCreate sets 952 and requestPortraitForNfc sets 953,
     * and onConfigurationChanged acts according to the tag.
     */
    private var orientationRequestCode: Int? = null
    /**
     * True when onViewCreated found the screen not yet in the requested orientation and deferred
     * onViewReady to onConfigurationChanged.
     */
    private var isViewReady = false
    private var isInitialized = false
    /**
     * Set by stop. onResume and onDetach check it so the teardown does not run twice.
     */
    private var isStopped = false
    private var sdkManager: SdkManager? = null
    /**
     * Interactions registered while sdkManager is null, as (data, override) pairs. onViewReady
     * replays them and then empties the map.
     */
    private val interactionMap = HashMap<IdcheckioInteraction, Pair<Any?, Boolean>>()
    /**
     * CisManager gere la prise de la photo pour le parcours CIS
     */
    private var cisManager : CisManager? = null
    /**
     * Gérer l'état durant un changement de configurattion
     */
    internal val viewModelStore: ViewModelStore = ViewModelStore()

    /**
     * La Res [IntegerRes] pour notre style.
     */
    var style: Int? = null

    /**
     * Permet d'enregistrer une nouvelle interaction ou de remplacer une interaction préalablement enregistrée.
     * @param interaction la clé associant une [IdcheckioInteraction] à un état essentiel du document capturé.
     * @param data la donnée liée à l'interaction enregistrée.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?) {
        // With override set to true, a previous registration under the same key is replaced.
        registerInteraction(interaction, data, true)
    }

    /**
     * Permet de retirer une interaction.
     * @param interaction une interaction de clé [IdcheckioInteraction.ERROR] ne peut être retirée.
     */
    fun removeInteraction(interaction: IdcheckioInteraction) {
        // When sdkManager is null, the removal applies to the pending map instead.
        sdkManager?.removeInteraction(interaction) ?: interactionMap.remove(interaction)
    }

    /**
     * Permet d'enregistrer une nouvelle interaction.
     * @param interaction la clé associant une [IdcheckioInteraction] à un état essentiel du document capturé.
     * @param data la donnée liée à l'interaction enregistrée.
     * @param override le paramètre qui détermine si l'enregistrement peut remplacer une interaction préalable de même clé.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?, override: Boolean) {
        // When sdkManager is null, the registration is stored and replayed by onViewReady with the
        // same override flag.
        sdkManager?.registerInteraction(interaction, data, override) ?: interactionMap.put(interaction, Pair(data, override))
    }

    /**
     * Permet d'ajouter une interface de suivi sur le déroulé du parcours de capture.
     * @param listener l'interface qui sera notifié pour chaque interaction définie.
     */
    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
        // When sdkManager is null, the listener is kept until onCreate forwards it.
        sdkManager?.setInteractionListener(listener) ?: run {
            idcheckioInteractionInterface = listener
        }
    }

    /**
     * Permet de lancer le flux de capture du document (si [IdcheckioView] est activée et qu'aucune demande de capture n'est en cours).
     */
    fun start() {
        if (isInitialized) {
            if (sdkManager == null || sdkManager!!.isStarted) {
                sdkManager?.onIdcheckioInteraction(
                    IdcheckioInteraction.ERROR,
                    ErrorMsg(
                        IdcheckioError.ALREADY_RUNNING,
                        throwable = null,
                        additionalData = "The idcheckiosdk is already running"
                    )
                )
            } else {
                when (Idcheckio.initStatus) {
                    InitStatus.SUCCESS -> {
                        sdkManager?.start(captureParams)
                    }
                    // The SDK API is restarted for the host activity before the capture is
                    // started.
                    InitStatus.WAITING_FOR_RESTART -> {
                        Idcheckio.startOrRestartSdkApi(activity!!, true)
                        sdkManager?.start(captureParams)
                    }
                    else -> {
                        LoggingService.writeLog(
                            TAG,
                            "$TAG is not initialized. Please take a look at Idcheckio.",
                            EnumLogLevel.WARN,
                            null
                        )
                        sdkManager?.onIdcheckioInteraction(
                            IdcheckioInteraction.ERROR,
                            ErrorMsg(
                                IdcheckioError.NOT_ACTIVATED,
                                throwable = null,
                                additionalData = "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)"
                            )
                        )
                    }
                }
            }
        } else {
            // Not initialized yet. checkStart runs this request once onViewReady and the following
            // global layout have happened.
            startRequested = true
        }
    }

    /**
     * Permet de lancer le flux de capture du document (si [IdcheckioView] est activée et qu'aucune demande de capture n'est en cours).
     * Utilise CIS pour l'etape de verification online
     */
    fun startOnline(cisContext: CISContext? = null) {

        // A missing context becomes a default CISContext, so the deferred path always stores a
        // non-null value for checkStart.
        val context: CISContext = cisContext ?: CISContext()

        if (isInitialized) {

            if (sdkManager == null || sdkManager!!.isStarted) {
                sdkManager!!.onIdcheckioInteraction(
                    IdcheckioInteraction.ERROR,
                    ErrorMsg(
                        IdcheckioError.ALREADY_RUNNING,
                        throwable = null,
                        additionalData = "The idcheckiosdk is already running"
                    )
                )
            } else {
                when (Idcheckio.initStatus) {
                    InitStatus.SUCCESS -> {
                        doStartOnline(context)
                    }
                    InitStatus.WAITING_FOR_RESTART -> {
                        Idcheckio.startOrRestartSdkApi(activity!!, true)
                        doStartOnline(context)
                    }
                    else -> {
                        LoggingService.writeLog(
                            TAG,
                            "$TAG is not initialized. Please take a look at Idcheckio.",
                            EnumLogLevel.WARN,
                            null
                        )
                        sdkManager?.onIdcheckioInteraction(
                            IdcheckioInteraction.ERROR,
                            ErrorMsg(
                                IdcheckioError.NOT_ACTIVATED,
                                throwable = null,
                                additionalData = "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)"
                            )
                        )
                    }
                }
            }
        } else {
            startOnlineRequested = true
            // checkStart consumes this context and then clears it.
            this@IdcheckioView.cisContext = context
        }
    }

    /**
     * Order matters here. The CisManager is built on sdkManager's view model and handed to
     * sdkManager before it gets its listener and is activated. Requires sdkManager and the
     * fragment context to be non-null. sdkManager is used both as the interaction listener and as
     * the ICisListener.
     */
    private fun doStartOnline(cisContext: CISContext) {
        cisManager = CisManager(context!!,
            cisContext,
            sdkManager!!.viewModel(),
            this
        )
        sdkManager!!.setCisManager(cisManager)
        cisManager?.setInteractionListener(sdkManager!! as IdcheckioInteractionInterface)
        cisManager?.activate(captureParams, sdkManager!! as ICisListener)
    }

    /**
     * Permet de mettre fin au flux de capture du document (si [IdcheckioView] est activée).
     * @param userAborted le paramètre qui détermine si l'utilisateur a commandé l'arrêt du flux de capture du document.
     */
    fun stop(userAborted: Boolean = false) {

        // Undoes what onCreate applied (orientation and window flags). This runs even when no
        // capture was started.
        initialOrientation?.let { orientation ->
            activity?.requestedOrientation = orientation
        }

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The CIS stop and the view model clearing happen on every call, before the started check
        // below.
        cisManager?.stop(userAborted)

        viewModelStore.clear()

        // If sdkManager exists but is not started, the method returns here. captureParams and
        // isInitialized are kept and isStopped stays false.
        if (sdkManager != null && sdkManager!!.isStarted.not()) {
            return
        }

        if (userAborted) {
            RemoteTrace.trace("[ABORT] User aborted the session")
        }

        // After this reset, a later start is deferred again until onViewReady sets isInitialized.
        captureParams = CaptureParams()
        isInitialized = false
        sdkManager?.stop()
        isStopped = true
    }

    /**
     * Permet d'indiquer le type de document à capturer.
     * Paramètre non modifiable si la librairie a déjà été activée via un appel à l'une des méthodes [startOnline] ou [start].
     * @param documentType le type de document à capturer.
     */
    fun setDocumentType(documentType: DocumentType) {
        // Changes are only accepted while sdkManager exists and is not started. Otherwise they are
        // dropped, and only the error interaction and the warning are issued.
        if (sdkManager != null && sdkManager!!.isStarted.not()) {
            captureParams.documentType = documentType
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(
                    IdcheckioError.ALREADY_RUNNING,
                    throwable = null,
                    additionalData = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method."
                )
            )
            LoggingService.writeLog(
                TAG,
                "You can't change parameters when the sdk is started." +
                        "Change them before calling the IdcheckioView.start() method.",
                EnumLogLevel.WARN
            )
        }
    }

    /**
     * Permet d'ajouter un paramètre pour modifier l'attendu des traitements de vérification côté API.
     * Ex: [EnumParameters.SIDE_1_EXTRACTION] [Extraction] va déterminer si une détection du visage est faite côté API sur le recto du document fournit.
     * @param params la clé associée au paramètre à ajouter.
     * @param value le paramètre ajouté lié à l'interaction enregistrée.
     */
    fun addParameters(params: EnumParameters, value: Any) {
        if (sdkManager != null && sdkManager!!.isStarted.not()) {
            captureParams.addParameters(params, value)
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(
                    IdcheckioError.ALREADY_RUNNING,
                    throwable = null,
                    additionalData = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method."
                )
            )
            LoggingService.writeLog(
                TAG, "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.",
                EnumLogLevel.WARN
            )
        }
    }

    /**
     * Permet d'ajouter un paramètre d'exception pour modifier le comportement du flux de la capture.
     * Ex: [EnumExtraParameters.FEEDBACK_LEVEL] [FeedbackLevel] va déterminer le niveau de feedback donné à l'utilisateur durant la capture.
     * @param key la clé associée au paramètre à ajouter.
     * @param value le paramètre ajouté lié à l'interaction enregistrée.
     */
    fun addExtraParameters(key: EnumExtraParameters, value: Any) {
        if (sdkManager != null && sdkManager!!.isStarted.not()) {
            captureParams.addExtraParameters(key, value)
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(
                    IdcheckioError.ALREADY_RUNNING,
                    throwable = null,
                    additionalData = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method."
                )
            )
            LoggingService.writeLog(
                TAG, "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.",
                EnumLogLevel.WARN
            )
        }
    }

    /**
     * Tag 953 makes onConfigurationChanged start NFC once the configuration reports portrait.
     */
    internal fun requestPortraitForNfc() {
        orientationRequestCode = 953
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.let {
            if (checkConfig(it.resources.configuration.orientation)) {
                orientationRequestCode = null
                sdkManager?.startNfc()
            }
        }
    }

    // Gather attribute params and creates Extraction instance for SIDE_1_EXTRACTION
    private fun getSideOneExtractionParams(attributeSet: TypedArray) : Extraction {
        // Attribute values are indexes into the enum's values(). For example, a value of 1 selects
        // DataRequirement.values()[1]. An index outside the enum throws
        // ArrayIndexOutOfBoundsException. The fallback is the ordinal of the default Extraction.
        val dataRequirement = DataRequirement.values()[attributeSet
            .getInt(
                R.styleable.IdcheckioView_idcheckio_sideOneDataRequirement,
                (EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction).codeline.ordinal
            )
        ]
        val faceDetection = FaceDetection.values()[attributeSet
            .getInt(
                R.styleable.IdcheckioView_idcheckio_sideOneExtractFace,
                (EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction).face.ordinal
            )
        ]
        return Extraction(dataRequirement, faceDetection)
    }

    // Gather attribute params and creates Extraction instance for SIDE_2_EXTRACTION
    private fun getSideTwoExtractionParams(attributeSet: TypedArray) : Extraction {
        val dataRequirement = DataRequirement.values()[attributeSet
            .getInt(
                R.styleable.IdcheckioView_idcheckio_sideTwoDataRequirement,
                (EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction).codeline.ordinal
            )
        ]
        val faceDetection = FaceDetection.values()[attributeSet
            .getInt(
                R.styleable.IdcheckioView_idcheckio_sideTwoExtractFace,
                (EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction).face.ordinal
            )
        ]
        return Extraction(dataRequirement, faceDetection)
    }

    /**
     * At most one deferred request is replayed, and start wins over startOnline. Each flag is
     * cleared before the call, so a call that defers again sets its flag anew.
     */
    private fun checkStart() {
        LoggingService.writeLog(TAG, "checkStart()", EnumLogLevel.VERBOSE)
        if (startRequested) {
            startRequested = false
            start()
        } else if (startOnlineRequested) {
            startOnlineRequested = false
            startOnline(cisContext!!)
            cisContext = null
        }
    }

    // Faux tant que l'orientation de l'écran ne correspond pas encore à l'orientation demandée
    private fun checkConfig(orientation: Int): Boolean {
        LoggingService.writeLog(TAG, "checkConfig()", EnumLogLevel.VERBOSE)
        return !(activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT
                || activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Binds sdkManager to the root view with the theme, flushes the buffered interactions and
     * marks the view initialized. View setup and the deferred start wait for the next global
     * layout.
     */
    private fun onViewReady() {
        LoggingService.writeLog(TAG, "onViewReady()", EnumLogLevel.VERBOSE)

        context?.run {
            // sdkTheme is already set when the fragment was inflated from XML, so this block only
            // runs for Builder-made instances. Colors come from DefaultIdcheckioCustomizeStyle,
            // and the Builder's style overrides only the attributes it defines.
            if (sdkTheme == null) {
                obtainStyledAttributes(R.style.DefaultIdcheckioCustomizeStyle, R.styleable.IdcheckioCustomize).run {
                    try {
                        var foregroundColor = getColor(
                            R.styleable.IdcheckioCustomize_foregroundColor,
                            android.R.color.black
                        )

                        var borderColor = getColor(
                            R.styleable.IdcheckioCustomize_borderColor,
                            R.color.idcheckio_sdk_white
                        )

                        var backgroundColor = getColor(
                            R.styleable.IdcheckioCustomize_backgroundColor,
                            R.color.idcheckio_sdk_white
                        )

                        var primaryColor = getColor(
                            R.styleable.IdcheckioCustomize_primaryColor,
                            R.color.idcheckio_sdk_blue_welnolin
                        )

                        style?.let { style ->
                            obtainStyledAttributes(style, R.styleable.IdcheckioCustomize).run {
                                try {
                                    foregroundColor =
                                        getColor(R.styleable.IdcheckioCustomize_foregroundColor, foregroundColor)

                                    borderColor =
                                        getColor(R.styleable.IdcheckioCustomize_borderColor, borderColor)

                                    backgroundColor =
                                        getColor(R.styleable.IdcheckioCustomize_backgroundColor, backgroundColor)

                                    primaryColor =
                                        getColor(R.styleable.IdcheckioCustomize_primaryColor, primaryColor)
                                } finally {
                                    // The inner TypedArray is recycled in its own finally, before
                                    // the outer one.
                                    recycle()
                                }
                            }
                        }

                        sdkTheme = Theme(
                            foregroundColor = foregroundColor,
                            borderColor = borderColor,
                            backgroundColor = backgroundColor,
                            primaryColor = primaryColor
                        )
                    } finally {
                        recycle()
                    }
                }
            }
            // The root layout must be a FrameLayout, or the cast throws ClassCastException.
            // sdkTheme is non-null here, set either above or in onInflate.
            sdkManager?.init(view as FrameLayout, sdkTheme!!)
            interactionMap.forEach { interaction ->
                registerInteraction(interaction.key, interaction.value.first, interaction.value.second)
            }
            interactionMap.clear()

            isInitialized = true
            // Cleared so a later 952 configuration change does not run onViewReady a second time.
            isViewReady = false

            // The listener removes itself on its first callback, so initView and checkStart run
            // once per onViewReady.
            view?.viewTreeObserver?.addOnGlobalLayoutListener(GlobalMainLayoutListener(this@IdcheckioView, captureParams))
        }
    }

    /**
     * Called only for XML inflation. It sets sdkTheme from the layout attributes, the
     * IdcheckioCustomizeStyle theme attribute and the default style. It also fills captureParams
     * from the XML, which onCreate later replaces if arguments carry CAPTURE_PARAMS.
     */
    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onInflate()", EnumLogLevel.VERBOSE)
        super.onInflate(context, attrs, savedInstanceState)

        context.obtainStyledAttributes(
            attrs,
            R.styleable.IdcheckioCustomize,
            R.attr.IdcheckioCustomizeStyle,
            R.style.DefaultIdcheckioCustomizeStyle
        ).run {
            try {
                val foregroundColor = getColor(
                    R.styleable.IdcheckioCustomize_foregroundColor,
                    android.R.color.black
                )

                val borderColor = getColor(
                    R.styleable.IdcheckioCustomize_borderColor,
                    R.color.idcheckio_sdk_white
                )

                val backgroundColor = getColor(
                    R.styleable.IdcheckioCustomize_backgroundColor,
                    R.color.idcheckio_sdk_white
                )

                val primaryColor = getColor(
                    R.styleable.IdcheckioCustomize_primaryColor,
                    R.color.idcheckio_sdk_blue_welnolin
                )

                sdkTheme = Theme(
                    foregroundColor = foregroundColor,
                    borderColor = borderColor,
                    backgroundColor = backgroundColor,
                    primaryColor = primaryColor
                )
            } finally {
                recycle()
            }
        }

        context.theme.obtainStyledAttributes(attrs, R.styleable.IdcheckioView, 0, 0).run {
            try {
                // Enum attributes are stored as ordinals and mapped back through values(). A
                // missing docType gives DISABLED.
                captureParams.documentType = DocumentType.values()[getInt(
                    R.styleable.IdcheckioView_idcheckio_docType,
                    DocumentType.DISABLED.ordinal
                )]
                captureParams.addParameters(
                    EnumParameters.ORIENTATION,
                    Orientation.values()[getInt(
                        R.styleable.IdcheckioView_idcheckio_orientation,
                        (EnumParameters.ORIENTATION.defaultValue as Orientation).ordinal
                    )]
                )
                captureParams.addParameters(
                    EnumParameters.CONFIRM_TYPE, ConfirmationType.values()[getInt(
                        R.styleable.IdcheckioView_idcheckio_confirmType,
                        (EnumParameters.CONFIRM_TYPE.defaultValue as ConfirmationType).ordinal
                    )]
                )
                captureParams.addParameters(
                    EnumParameters.USE_HD, getBoolean(
                        R.styleable.IdcheckioView_idcheckio_useHd,
                        EnumParameters.USE_HD.defaultValue as Boolean
                    )
                )
                captureParams.addParameters(
                    EnumParameters.SCAN_BOTH_SIDES,
                    Forceable.values()[getInt(
                        R.styleable.IdcheckioView_idcheckio_scanBothSides,
                        (EnumParameters.SCAN_BOTH_SIDES.defaultValue as Forceable).ordinal
                    )]
                )
                captureParams.addParameters(EnumParameters.SIDE_1_EXTRACTION,
                    getSideOneExtractionParams(this))
                captureParams.addParameters(EnumParameters.SIDE_2_EXTRACTION,
                    getSideTwoExtractionParams(this))
            } finally {
                recycle()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LoggingService.writeLog(TAG, "onCreateView()", EnumLogLevel.VERBOSE)
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.idcheckio_sdk_root_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onViewCreated", EnumLogLevel.VERBOSE)
        context?.run {
            // In the requested orientation already, so initialization proceeds now. Otherwise it
            // waits for the 952 branch of onConfigurationChanged.
            if (checkConfig(resources.configuration.orientation)) {
                onViewReady()
            } else {
                isViewReady = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LoggingService.writeLog(TAG, "onResume()", EnumLogLevel.VERBOSE)
        // False when sdkManager should be started but is not. It is also false when sdkManager is
        // null, since both comparisons fail.
        val isContextStillActive =
            (sdkManager?.shouldSdkManagerBeStarted == true && sdkManager!!.isStarted == true
                    || sdkManager?.shouldSdkManagerBeStarted == false)
        LoggingService.writeLog(
            TAG,
            "isContextStillActive = $isContextStillActive",
            EnumLogLevel.DEBUG
        )
        // The session is no longer valid on resume. The fragment tears everything down and leaves
        // through the back navigation.
        if (!isContextStillActive && !isStopped) {
            stop()
            Idcheckio.msgHandler.stop()
            Idcheckio.clearVideoDir(requireContext())
            // Garbage collection is requested on a pool thread rather than the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute { System.gc() }
            requireActivity().onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LoggingService.writeLog(TAG, "onConfigurationChanged", EnumLogLevel.VERBOSE)
        super.onConfigurationChanged(newConfig)
        // 952 completes the deferred onViewReady from onViewCreated. 953 starts NFC after
        // requestPortraitForNfc.
        when (orientationRequestCode) {
            952 -> if (checkConfig(newConfig.orientation) && isViewReady) {
                onViewReady()
            }
            953 -> if (checkConfig(newConfig.orientation)) {
                sdkManager?.startNfc()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onCreate()", EnumLogLevel.VERBOSE)
        super.onCreate(savedInstanceState)

        // Requires an attached activity, and has to run before SdkManager is built.
        Idcheckio.initDagger(activity!!.application)
        activity?.let { activity ->
            activity.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // sdkManager exists from this point on, so setters called before onCreate have gone to
            // the pending fields.
            sdkManager = SdkManager(activity, this)
        }

        // Builder arguments replace the XML capture parameters. The listener is passed through
        // setInteractionListener, which now reaches sdkManager.
        arguments
            ?.run {
                (getSerializable(CAPTURE_PARAMS) as? CaptureParams)?.let {
                    captureParams = it
                }
                (getSerializable(LISTENER) as? IdcheckioInteractionInterface)?.let {
                    setInteractionListener(it)
                }
                // getInt returns 0 for a missing key, so 0 means no style.
                getInt(STYLE).takeIf { it != 0 }
            }
            ?.let {
                style = it
            }
        // A listener set before onCreate is forwarded after the Builder's listener, then the
        // pending field is cleared.
        idcheckioInteractionInterface?.run {
            setInteractionListener(this)
        }
        idcheckioInteractionInterface = null

        // Saved before the override below so stop can restore it.
        initialOrientation = activity?.requestedOrientation

        // Precedence: explicit ORIENTATION parameter first, then the document type's special
        // default, then the global default.
        val orientation = (captureParams.parameters[EnumParameters.ORIENTATION] as? Orientation)
            ?: EnumParameters.ORIENTATION.getSpecialDefaultValue(captureParams.documentType) as? Orientation
            ?: EnumParameters.ORIENTATION.defaultValue as Orientation

        orientationRequestCode = 952

        // Any other orientation leaves the activity untouched, and checkConfig then lets
        // onViewCreated proceed at once.
        when(orientation) {
            Orientation.PORTRAIT -> activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Orientation.LANDSCAPE -> activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> {}
        }
    }

    override fun onDetach() {
        LoggingService.writeLog(TAG, "onDetach()", EnumLogLevel.VERBOSE)
        LoggingService.writeLog(TAG, "Stopping SDK", EnumLogLevel.INFO, null)
        // A detach never counts as a user abort, so no abort trace is sent.
        if (!isStopped) stop(false)
        super.onDetach()
    }

    /**
     * Classe permettant de configurer et d'obtenir une nouvelle instance d'un [IdcheckioView].
     * @param captureParams contient la liste de paramètres permettant de piloter le comportement général de la librairie.
     * @param listener est une interface implémentée avec les méthodes qui seront notifiées lors de l'exécution du parcours de capture.
     */
    @Suppress("UNUSED")
    class Builder {

        private var captureParams = CaptureParams()
        private var listener: IdcheckioInteractionInterface? = null
        private var style: Int? = null
        private val arguments = Bundle()

        /**
         * Propriété listener = l'interface implémentée avec les méthodes qui seront notifiées lors de l'exécution du parcours de capture.
         */
        fun listener(listener: IdcheckioInteractionInterface) = apply {
            this.listener = listener
        }

        /**
         * Propriété docType = le type de document que l'on souhaite capturé (définit les paramètres par défaut associés à ce type de document.)
         */
        fun docType(documentType: DocumentType) = apply {
            captureParams.documentType = documentType
        }

        /**
         * Propriété orientation = l'exigence relative à l'orientation "portrait" ou "paysage" de la capture du document.
         */
        fun orientation(orientation: Orientation) = apply {
            captureParams.addParameters(EnumParameters.ORIENTATION, orientation)
        }

        /**
         * Propriété confirmType = détermine si la librairie doit demander à l'utilisateur de confirmer la capture.
         */
        fun confirmType(confirmationType: ConfirmationType) = apply {
            captureParams.addParameters(EnumParameters.CONFIRM_TYPE, confirmationType)
        }

        /**
         * Propriété useHd = Permet de mettre ou non le parcours de capture en Haute Définition (augmente le poids des fichiers).
         */
        fun useHd(useHd: Boolean) = apply {
            captureParams.addParameters(EnumParameters.USE_HD, useHd)
        }

        /**
         * Propriété readEmrtd = Active la lecture NFC
         */
        fun readEmrtd(readEmrtd: Boolean) = apply {
            // Keeps the other fields of an existing IntegrityCheck and changes only
            // isEmrtdActivated.
            val integrityCheck = (captureParams.getParameters(EnumParameters.INTEGRITY_CHECK) as? IntegrityCheck)
                ?.copy(isEmrtdActivated = readEmrtd)
                ?: IntegrityCheck(
                    isEmrtdActivated = readEmrtd
                )
            captureParams.addParameters(
                EnumParameters.INTEGRITY_CHECK,
                integrityCheck
            )
        }

        /**
         * Propriété scanBothSides = Détermine s'il l'on doit faire une capture sur les deux faces du document.
         */
        fun scanBothSides(scanBothSides: Forceable) = apply {
            captureParams.addParameters(EnumParameters.SCAN_BOTH_SIDES, scanBothSides)
        }

        /**
         * Propriété sideOneExtraction = Détermine le type de vérification à effectuer côté API sur la face n°1 du document.
         */
        fun sideOneExtraction(sideOneExtraction: Extraction) = apply {
            captureParams.addParameters(
                EnumParameters.SIDE_1_EXTRACTION,
                sideOneExtraction
            )
        }

        /**
         * Propriété sideTwoExtraction = Détermine le type de vérification à effectuer côté API sur la face n°2 du document.
         */
        fun sideTwoExtraction(sideTwoExtraction: Extraction) = apply {
            captureParams.addParameters(
                EnumParameters.SIDE_2_EXTRACTION,
                sideTwoExtraction
            )
        }

        /**
         * Propriété language = Permet la langue de l'interface de la librairie native.
         */
        fun language(language: Language) = apply {
            captureParams.addExtraParameters(EnumExtraParameters.LANGUAGE, language as Any)
        }

        /**
         * Propriété manualButtonTimer = Permet d'afficher le bouton déclencheur manuel de l'interface après un certain délai.
         */
        fun manualButtonTimer(manualButtonTimer: Int) = apply {
            captureParams.addExtraParameters(
                EnumExtraParameters.MANUAL_BUTTON_TIMER,
                manualButtonTimer as Any
            )
        }

        /**
         * Propriété feedbackLevel =  permet de définir le niveau de feedback donné à l'utilisateur durant la prise d'images du document.
         */
        fun feedbackLevel(feedbackLevel: FeedbackLevel) = apply {
            captureParams.addExtraParameters(
                EnumExtraParameters.FEEDBACK_LEVEL,
                feedbackLevel as Any
            )
        }

        /**
         * Propriété adjustScan = le paramètre qui détermine si l'interface doit permettre à l'utilisateur d'ajuster le cadrage du document sur les images capturées.
         */
        fun adjustCrop(adjustScan: Boolean) = apply {
            captureParams.addExtraParameters(EnumExtraParameters.ADJUST_CROP, adjustScan)
        }

        /**
         * Propriété maxPictureFilesize = définit le filesize maximale d'image.
         */
        fun maxPictureFilesize(fileSize: FileSize) = apply {
            captureParams.addExtraParameters(
                EnumExtraParameters.MAX_PICTURE_FILESIZE,
                fileSize as Any
            )
        }

        /**
         * Propriété token = le token permettant d'authentifier l'utilisateur auprès des services requis dans le déroulé de la librairie.
         */
        fun token(token: String) = apply {
            captureParams.addExtraParameters(EnumExtraParameters.TOKEN, token as Any)
        }

        /**
         * Propriété confirmAbort = Affiche une modale pour confirmer l'abort auprès de l'utilisateur.
         */
        fun confirmAbort(confirmAbort: Boolean) = apply {
            captureParams.addExtraParameters(
                EnumExtraParameters.CONFIRM_ABORT,
                confirmAbort as Any
            )
        }

        /**
         * Insérer ou modifier une propriété libre.
         */
        fun parameter(key: EnumParameters, value: Any) = apply {
            captureParams.addParameters(key, value)
        }

        /**
         * Insérer ou modifier une propriété d'extra libre.
         */
        fun extraParameter(key: EnumExtraParameters, value: Any) = apply {
            captureParams.addExtraParameters(key, value)
        }

        /**
         * @param style Res [IntegerRes] pour le style
         */
        fun style(@StyleRes style: Int) = apply {
            this.style = style
        }

        /**
         * @return l'instance du [IdcheckioView]
         */
        fun build(): IdcheckioView {
            // The listener must implement Serializable, or this cast throws ClassCastException. A
            // null listener is allowed.
            arguments.putSerializable(CAPTURE_PARAMS, captureParams as Serializable)
            arguments.putSerializable(LISTENER, listener as Serializable?)
            style?.let {
                arguments.putInt(STYLE, it)
            }
            return IdcheckioView()
                .apply {
                    this.arguments = this@Builder.arguments
                }
        }

        /**
         * Returns the live instance, so changes made to it affect later build calls.
         */
        fun captureParams(): CaptureParams {
            return captureParams
        }
    }

    /**
     * Keeps the captureParams reference that was current when onViewReady ran.
     */
    private class GlobalMainLayoutListener(
        val idcheckioView: IdcheckioView,
        val captureParams: CaptureParams
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed first so this callback runs once.
            idcheckioView.view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            idcheckioView.sdkManager?.initView(captureParams)
            idcheckioView.checkStart()
        }
    }
}
