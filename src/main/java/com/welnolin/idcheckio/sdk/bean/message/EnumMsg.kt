package com.welnolin.idcheckio.sdk.bean.message

/**
 * The SDK's internal messages, each in its group.
 */
enum class EnumMsg(val type: MsgType) {
    FINALIZE(MsgType.BROADCAST),
    FINALIZE_FAILED(MsgType.BROADCAST),
    START_SENSOR(MsgType.SENSOR),
    STOP_SENSOR(MsgType.SENSOR),
    NFC_ACTIVITY_READY(MsgType.NFC),
    NFC_BACK_PRESSED(MsgType.NFC),
    UI_MESSAGE(MsgType.UI),
    UI_CUSTOM_MESSAGE(MsgType.UI);

    companion object {
        /**
         * The messages of [type].
         */
        fun groupBy(type: MsgType): List<EnumMsg> = values().filter { it.type == type }
    }
}
