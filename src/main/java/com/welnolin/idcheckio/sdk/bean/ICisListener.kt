package com.welnolin.idcheckio.sdk.bean

/**
 * Told of the steps of an online verification.
 */
interface ICisListener
