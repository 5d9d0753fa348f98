package com.ralvalor.paint.core.stylus

/** Stylus families that have their own settings dialog; GENERIC covers any other pen. */
enum class StylusBrand {
    OPPO_ONEPLUS,
    HUAWEI_MPENCIL,
    HONOR_MAGIC_PENCIL,
    SAMSUNG_SPEN,
    XIAOMI_STYLUS,
    VIVO_PENCIL,
    GENERIC,
}
