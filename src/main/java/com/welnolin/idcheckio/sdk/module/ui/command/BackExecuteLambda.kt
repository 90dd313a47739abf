package com.welnolin.idcheckio.sdk.module.ui.command

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class BackExecuteLambda (private val finalToken: String, private val beaconUrl: String, private val back: Back) {

    /**
     * Sends the text USER_ABORT to beaconUrl with finalToken as the Authorization header.
     */
    fun sendUserAbort() {
        val data = "USER_ABORT".toRequestBody("text/plain;charset=UTF-8".toMediaTypeOrNull())
        val requestbeacon = Request.Builder()
            .addHeader("Authorization",finalToken)
            .url(beaconUrl)
            .post(data)
            .build()
        val call = back.client.newCall(requestbeacon)
        // The call runs asynchronously on the client and the response is only closed, so a failed
        // request or any response status is ignored.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

}
