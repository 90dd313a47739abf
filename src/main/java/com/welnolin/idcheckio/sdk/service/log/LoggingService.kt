package com.welnolin.idcheckio.sdk.service.log

import android.util.Log
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel

/**
 * The SDK's log: each entry goes to the Android log at its level, with the stack trace of its
 * throwable if any.
 */
object LoggingService {

    fun writeLog(tag: String, message: String, level: EnumLogLevel, throwable: Throwable? = null) {
        val priority = when (level) {
            EnumLogLevel.VERBOSE -> Log.VERBOSE
            EnumLogLevel.DEBUG -> Log.DEBUG
            EnumLogLevel.INFO -> Log.INFO
            EnumLogLevel.WARN -> Log.WARN
            EnumLogLevel.ERROR -> Log.ERROR
        }
        Log.println(priority, tag, throwable?.let { message + '\n' + Log.getStackTraceString(it) } ?: message)
    }
}
