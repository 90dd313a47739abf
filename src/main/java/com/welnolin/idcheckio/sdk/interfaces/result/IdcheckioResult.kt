/*
 * Serializable, mutable data class carrying a capture result: captured images, an optional
 * document, and nullable uid strings and attachment uid lists.
 */
package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

data class IdcheckioResult(
    var images: MutableList<ImageResult> = mutableListOf(),
    var document: Document? = null,
    var folderUid: String? = null,
    var taskUid: String? = null,
    var documentUid: String? = null,
    var attachmentTaskUids: List<String>? = null,
    var attachmentDocumentUids: List<String>? = null
) : Serializable
