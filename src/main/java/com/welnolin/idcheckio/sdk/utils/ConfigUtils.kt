/*
 * Reads the SDK version from config.properties once, on first access to the object. The resource
 * is looked up through the current thread's context class loader and then through this class. If
 * no file is found, sdkVersion keeps its default. If the file lacks the key, sdkVersion becomes
 * "-".
 */
package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.InputStream
import java.util.Properties

object ConfigUtils {
    private const val TAG = "ConfigUtils"

    private const val PROPERTIES_FILENAME = "config.properties"
    private const val SDK_KEY = "sdk.version"
    private const val DATA_SEPARATOR = "::"

    private val properties = Properties()

    var sdkVersion: String = "5.7.0"

    init {
        val propertiesInput = getResourceAsStream(PROPERTIES_FILENAME)

        propertiesInput?.use {
            properties.load(it)
            sdkVersion = properties.getProperty(SDK_KEY)?.let {
                if (it.contains(DATA_SEPARATOR)) {
                    // For a value such as "5.7.0::x", only the text before the first "::" is kept,
                    // giving "5.7.0".
                    it.split(DATA_SEPARATOR).firstOrNull() ?: it
                } else it
            } ?: "-"
            LoggingService.writeLog(TAG, "Properties loaded successfully -> SDK Version : $sdkVersion", EnumLogLevel.DEBUG)
        }
    }

    private fun getResourceAsStream(resource: String): InputStream? {
        return getContextClassLoader().getResourceAsStream(resource) ?: this.javaClass.getResourceAsStream(resource)
    }

    private fun getContextClassLoader(): ClassLoader = Thread.currentThread().contextClassLoader
}
