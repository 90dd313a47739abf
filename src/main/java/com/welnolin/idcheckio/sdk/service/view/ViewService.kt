package com.welnolin.idcheckio.sdk.service.view

/**
 * The capture screens that a command acts on.
 */
class ViewService
