package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The engine's model files, shipped as assets and copied to the app's files to be read.
 */
object ResourcesUtilsKt {

    const val LIVENESSQA_DIR = "livenessqa"
    const val REIKI_DIR = "reiki"
    const val IDOCDB_DIR = "idocdb"

    /**
     * Copies the asset folder [dir] (and what it holds) to the same path in the app's files.
     */
    @Throws(IOException::class)
    fun copyAssets(dir: String, context: Context) {
        val children = context.assets.list(dir) ?: emptyArray()
        if (children.isEmpty()) {
            context.assets.open(dir).use { input ->
                File(context.filesDir, dir).apply { parentFile?.mkdirs() }.outputStream().use { IOUtils.copy(input, it) }
            }
            return
        }
        children.forEach { copyAssets("$dir/$it", context) }
    }
}
