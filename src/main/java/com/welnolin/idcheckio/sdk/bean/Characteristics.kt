/*
 * Holds a camera's description and the settings chosen for a capture as plain mutable fields, with
 * no checks between them. The fields down to timeSource describe what the hardware offers; those
 * from previewSize on are what the capture picks, so previewSize and pictureSize stay null until
 * set. hardwareLevelAsString turns the camera2 level into a name, and toString prints a short
 * summary.
 */
package com.welnolin.idcheckio.sdk.bean

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.service.camera.CameraType

/**
 * What a camera offers ([getAllCameraInfos][com.welnolin.idcheckio.sdk.service.camera.CameraService.getAllCameraInfos])
 * and the sizes and mode chosen for a capture with it.
 */
class Characteristics {
    var cameraID = 0
    var previewSizeList: List<Size> = emptyList()
    var pictureSizeList: List<Size> = emptyList()
    var videoSizeList: List<Size> = emptyList()
    /**
     * Starts at 90 for every camera until the camera's own value is set.
     */
    var orientationValue = 90
    var facing = Facing.BACK
    var flashAvailable = false
    var modelName: String? = null
    var imageFormat: String? = null
    var videoFormat: String? = null
    var hardWareLevel: Int? = null
    var canRecordAndGrabPreviews = false
    var horizontalViewAngle = 0.0
    var verticalViewAngle = 0.0
    var focalLength: Float? = null
    var sensorSize: String? = null
    var antiBanding: String? = null
    var sceneMode: String? = null
    var autoExposureLockSupported: Boolean? = null
    var autoWhiteBalanceLockSupported: Boolean? = null
    var videoStabilizationSupported = false
    var timeSource: String? = null

    var previewSize: Size? = null
    var pictureSize: Size? = null
    var captureType = CameraType.PREVIEW
    var withAudio = false
    var videoActionId: Int? = null

    /**
     * A null level, or one that matches none of these constants, gives UNKNOWN; for example,
     * INFO_SUPPORTED_HARDWARE_LEVEL_FULL gives FULL.
     */
    val hardwareLevelAsString: String
        get() = when (hardWareLevel) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
            else -> "UNKNOWN"
        }

    /**
     * Leaves out the size lists, angles and formats, and prints only the camera's identity and the
     * chosen capture settings.
     */
    override fun toString() =
        "Characteristics(cameraID=$cameraID, facing=$facing, hardwareLevel=$hardwareLevelAsString, previewSize=$previewSize, " +
                "pictureSize=$pictureSize, captureType=$captureType, videoActionId=$videoActionId)"
}
