package com.welnolin.idcheckio.sdk.service.view.mvi

/**
 * What a capture screen shows.
 */
interface State
