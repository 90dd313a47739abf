/*
 * Sends an ACCEPTED AdjustCropResponse on behalf of the named module. A crop mask is attached only
 * when cropQuad is set, built from its four corner points. Every corner must then be non-null, or
 * the forced unwraps throw before anything is sent. execute(quad) stores the quad and delegates to
 * execute(), so the quad is also reused by later plain execute() calls.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.view.ViewService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropResponse
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Mask
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Point

internal class AcceptAdjustCrop(private var msgHandler : IMsgHandler, private val module : String, var viewService: ViewService) : Command {
    var cropQuad : Quad? = null

    override fun execute() {
        // Inside with, verdict and cropMask are setters on the builder, and the final build() is
        // the value assigned.
        val adjustCropResponse : AdjustCropResponse = with(AdjustCropResponse.newBuilder()) {
            verdict = AdjustCropResponse.Verdict.ACCEPTED
            // With no quad the response carries only the verdict and no mask.
            cropQuad?.let {
                cropMask = with(Mask.newBuilder()) {
                    leftBottom = with(Point.newBuilder()) {
                        x = cropQuad!!.leftBottom!!.x
                        y = cropQuad!!.leftBottom!!.y
                        build()
                    }
                    leftTop = with(Point.newBuilder()) {
                        x = cropQuad!!.leftTop!!.x
                        y = cropQuad!!.leftTop!!.y
                        build()
                    }
                    rightBottom = with(Point.newBuilder()) {
                        x = cropQuad!!.rightBottom!!.x
                        y = cropQuad!!.rightBottom!!.y
                        build()
                    }
                    rightTop = with(Point.newBuilder()) {
                        x = cropQuad!!.rightTop!!.x
                        y = cropQuad!!.rightTop!!.y
                        build()
                    }
                    build()
                }
            }
            build()
        }
        msgHandler.sendMessage(module, adjustCropResponse)
    }

    fun execute(quad : Quad) {
        // The quad stays in the field after sending. It is never cleared here.
        cropQuad = quad
        execute()
    }
}
