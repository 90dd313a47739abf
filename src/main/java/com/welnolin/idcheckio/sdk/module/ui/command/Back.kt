package com.welnolin.idcheckio.sdk.module.ui.command

import okhttp3.OkHttpClient

/**
 * The user leaving the capture: [client] tells the server of it (see [BackExecuteLambda]).
 */
internal class Back(val client: OkHttpClient = OkHttpClient())
