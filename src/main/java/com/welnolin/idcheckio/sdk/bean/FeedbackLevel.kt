package com.welnolin.idcheckio.sdk.bean

/**
 * How much feedback the user gets while the document is captured.
 */
enum class FeedbackLevel
