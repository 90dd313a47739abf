package com.welnolin.idcheckio.sdk.utils

internal object FalconEnvironments {
    private const val FALCON_WSS = "wss://"
    private const val FALCON_BEACON_PROTOCOL = "https://"
    private const val FALCON_BEACON_PATH = "/beacon/?exception=true"

    const val FALCON_DEMO_URL = "demo.service.example/ws-path"
    const val FALCON_QUALIF_URL = "qualif.service.example/main"
    const val FALCON_PROD_URL = "prod.service.example/ws-path"

    const val FALCON_DEMO_URL_WEBSOCKET = "$FALCON_WSS$FALCON_DEMO_URL"
    const val FALCON_QUALIF_URL_WEBSOCKET = "$FALCON_WSS$FALCON_QUALIF_URL"
    const val FALCON_PROD_URL_WEBSOCKET = "$FALCON_WSS$FALCON_PROD_URL"

    const val FALCON_DEMO_URL_BEACON = "$FALCON_BEACON_PROTOCOL${FALCON_DEMO_URL}${FALCON_BEACON_PATH}"
    /**
     * The qualif base ends in "/main", so its beacon path becomes "/main/beacon/?exception=true".
     */
    const val FALCON_QUALIF_URL_BEACON = "$FALCON_BEACON_PROTOCOL${FALCON_QUALIF_URL}${FALCON_BEACON_PATH}"
    const val FALCON_PROD_URL_BEACON = "$FALCON_BEACON_PROTOCOL${FALCON_PROD_URL}${FALCON_BEACON_PATH}"

    const val TOKEN_QUERY_PARAMETER_KEY = "token"
}
