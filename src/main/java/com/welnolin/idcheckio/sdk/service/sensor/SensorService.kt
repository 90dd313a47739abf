/*
 * Registers this object for accelerometer readings at the UI delay rate in startSensor, and
 * unregisters it in stopSensor. Each reading's x, y and z values go straight to the callback. If
 * the device has no sensor service or no accelerometer, startSensor returns false without
 * registering anything.
 */
package com.welnolin.idcheckio.sdk.service.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Hands the device's accelerometer readings to [callback] while started.
 */
class SensorService(context: Context, private val callback: ISensorCallback) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    val isSensorSupported: Boolean
        get() = accelerometer != null

    /**
     * @return whether the readings started.
     */
    fun startSensor(): Boolean =
        accelerometer != null && sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)

    fun stopSensor() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Accelerometer events carry one value per axis, so indices 0 to 2 are present.
        callback.onMovement(event.values[0], event.values[1], event.values[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
