package com.ralvalor.paint.core.stylus

import android.content.Context
import android.os.Build
import android.view.InputDevice
import com.ralvalor.paint.R

/** Finds which pen families this device offers: its maker's pen, if it has one, and any other pen. */
class StylusDriver(private val context: Context) {

    /** A pen family as the stylus settings list it. */
    data class DetectedDevice(
        val brand: StylusBrand,
        val deviceName: String,
        val isCurrentDeviceSupported: Boolean,
        val isConnected: Boolean,
    )

    private fun brandOfManufacturer(): StylusBrand? = when (Build.MANUFACTURER.lowercase()) {
        "oppo", "oneplus", "realme" -> StylusBrand.OPPO_ONEPLUS
        "huawei" -> StylusBrand.HUAWEI_MPENCIL
        "honor" -> StylusBrand.HONOR_MAGIC_PENCIL
        "samsung" -> StylusBrand.SAMSUNG_SPEN
        "xiaomi", "redmi" -> StylusBrand.XIAOMI_STYLUS
        "vivo", "iqoo" -> StylusBrand.VIVO_PENCIL
        else -> null
    }

    /** Whether an input device that reports stylus events is attached now. */
    private fun stylusAttached(): Boolean = InputDevice.getDeviceIds().any { id ->
        InputDevice.getDevice(id)?.supportsSource(InputDevice.SOURCE_STYLUS) == true
    }

    fun detectDevices(): List<DetectedDevice> {
        val connected = stylusAttached()
        val own = brandOfManufacturer()?.let {
            DetectedDevice(it, "${Build.MANUFACTURER} ${Build.MODEL}".trim(), true, connected)
        }
        return listOfNotNull(own, DetectedDevice(StylusBrand.GENERIC, context.getString(R.string.stylus_generic_title), true, connected))
    }
}
