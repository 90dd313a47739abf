package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * What is read from one side of the document: its data ([codeline]) and its face ([face]).
 */
data class Extraction(val codeline: DataRequirement, val face: FaceDetection) : Serializable
