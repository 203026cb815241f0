/*
 * Three resource tiers, ordered from least to most capable device.
 */
package com.valtenix.common.device

enum class DeviceResourceTier {
    LOW,
    STANDARD,
    HIGH,
}
