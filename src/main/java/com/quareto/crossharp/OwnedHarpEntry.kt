/*
 * Describes one owned harp and derives its identity, display label, register, register-free key
 * and the tuning used for filtering.
 */
package com.quareto.crossharp

data class OwnedHarpEntry(val key: String, val tuning: String, val customConfigurationId: String? = null) {
    /**
     * Custom entries use their configuration id, while others combine key and tuning, so key "A"
     * with tuning "T" gives "A|T".
     */
    val id: String get() = customConfigurationId ?: "$key|$tuning"
    val displayName: String get() = "$key · $tuning"

    val register: HarpRegister
        get() = when {
            // "LL" must be checked before "L", because a key starting with "LL" also starts with
            // "L".
            key.startsWith("LL") -> HarpRegister.LowLow
            key.startsWith("L") -> HarpRegister.Low
            key.startsWith("H") -> HarpRegister.High
            else -> HarpRegister.Standard
        }

    val bareKey: String get() = key.removePrefix(register.prefix)
    val registerKey: String get() = "${register.prefix}$bareKey"
    /**
     * Every custom entry filters under "Custom Seydel", whatever its own tuning field holds.
     */
    val filterTuning: String get() = customConfigurationId?.let { "Custom Seydel" } ?: tuning
}
