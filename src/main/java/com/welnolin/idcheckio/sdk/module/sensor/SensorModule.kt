/*
 * Bridges the device motion sensor and the message handler for one capture session. Construction
 * records the capture parameters. initModule subscribes to BROADCAST and SENSOR messages and keeps
 * the handler, and it must run before start, which dereferences that handler. start creates the
 * sensor service with this module as its movement callback, adds a brightness service for liveness
 * captures and announces whether a sensor is available. After that, onMsg starts or stops the
 * sensor or tears everything down, and onMovement forwards each reading as a DeviceMotion message.
 */
package com.welnolin.idcheckio.sdk.module.sensor

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.brightness.BrightnessService
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.sensor.ISensorCallback
import com.welnolin.idcheckio.sdk.service.sensor.SensorService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Sensor module build the motion sensor behavior
 */
class SensorModule
/**
 * Sensor Module Constructor
 *
 * @param mContext       context Android
 * @param captureParams params of capture
 */
(private val mContext: Context, captureParams: CaptureParams) : AbstractModule(), Module, IAbstractMsgSender, ISensorCallback {

    // Null until start runs, so START_SENSOR before start is answered KO.
    private var sensorService: SensorService? = null

    // Stays null unless the capture is for liveness.
    private var brightnessService: BrightnessService? = null

    init {

        LoggingService.writeLog(TAG, "Create Sensor Module", EnumLogLevel.INFO, null)

        // Update module configuration
        setCaptureParams(captureParams)

        // Declare the current module
        setCurrentModule(EnumModule.SENSOR)
    }

    fun getSensorService(): SensorService? {
        return sensorService
    }

    fun setSensorService(sensorService: SensorService?) {
        this.sensorService = sensorService
    }

    fun getBrightnessService(): BrightnessService? {
        return brightnessService
    }

    fun setBrightnessService(brightnessService: BrightnessService?) {
        this.brightnessService = brightnessService
    }

    // Both registrations share this instance, so onMsg receives BROADCAST and SENSOR traffic
    // alike.
    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Sensor Module", EnumLogLevel.INFO, null)

        // Register listener
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        msgHandler.registerListenerForMsgType(this, MsgType.SENSOR)

        // Keep msg handler
        setMsgHandler(msgHandler)
    }

    override fun start() {
        super.start()

        // Create sensor service
        sensorService = SensorService(mContext, this)

        // Check if brightness service is necessary
        val captureParams = captureParams
        if (captureParams?.documentType === DocumentType.LIVENESS) {
            // The handler is forced non-null here, so start throws if initModule has not supplied
            // one.
            brightnessService = BrightnessService(mContext, msgHandler!!, this.toString())
            brightnessService!!.start()
        }

        // Send motion sensors capabilities
        sendSensorParameters()
    }

    override fun stop() {
        super.stop()

        // Stop brightness service
        if (brightnessService != null) {
            brightnessService!!.stop()
        }

        // Stop sensor
        if (sensorService != null) {
            sensorService!!.stopSensor()
        }

        // Unregister messages
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.SENSOR))
    }

    /**
     * Send the SensorParameters through the message handler
     */
    private fun sendSensorParameters() {
        val sensorParametersBuilder = ZmqProtobuf.SensorParameters.newBuilder()
                .setSensorAvailable(sensorService != null && sensorService!!.isSensorSupported)
        msgHandler?.sendMessage(this.toString(), sensorParametersBuilder.build())
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => " + msg, EnumLogLevel.DEBUG, null)
        when (msg) {
            // KO covers both a missing service and a startSensor call that returns false.
            EnumMsg.START_SENSOR -> if (sensorService != null && sensorService!!.startSensor()) {
                msgHandler?.sendCtrlMsgResponse(this.toString(), EnumMsg.START_SENSOR, ZmqProtobuf.Response.Status.OK)
            } else {
                msgHandler?.sendCtrlMsgResponse(this.toString(), EnumMsg.START_SENSOR, ZmqProtobuf.Response.Status.KO)
            }
            // No response is sent for a stop request.
            EnumMsg.STOP_SENSOR -> if (sensorService != null) {
                sensorService!!.stopSensor()
            }
            // Finalization stops the services and also unregisters this module from both message
            // groups.
            EnumMsg.FINALIZE, EnumMsg.FINALIZE_FAILED -> stop()
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    override fun onMovement(x: Float, y: Float, z: Float) {
        // One message is sent for every callback, with the three axis values copied unchanged.
        msgHandler?.sendMessage(this.toString(), ZmqProtobuf.DeviceMotion.newBuilder().setX(x).setY(y).setZ(z).build())
    }

    companion object {

        /**
         * Constant tag
         */
        private val TAG = "SensorModule"
    }
}
