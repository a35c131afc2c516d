/*
 * Maps each GateSettings field to its own key in one private preferences file and back, with a
 * separate widget_ group of keys for the snapshot the widgets draw. Reads fall back to the
 * defaults of a fresh GateSettings and never return null strings. Writes go out with apply, so
 * they return before the file is written.
 */
package com.elvoria.gate

import android.content.Context

/**
 * Keeps GateSettings and the widgets' last snapshot in SharedPreferences.
 */
class SettingsStore(context: Context) {
    /**
     * Takes the application context so the store does not keep a reference to the activity it was
     * built with.
     */
    private val prefs = context.applicationContext.getSharedPreferences("gate_settings", Context.MODE_PRIVATE)

    /**
     * A key that was never saved yields the matching default field, so a first start gets the same
     * values as GateSettings().
     */
    fun load(): GateSettings {
        val d = GateSettings()
        return GateSettings(
            host = prefs.getString("host", d.host).orEmpty(),
            port = prefs.getInt("port", d.port),
            tls = prefs.getBoolean("tls", d.tls),
            username = prefs.getString("username", d.username).orEmpty(),
            password = prefs.getString("password", d.password).orEmpty(),
            deviceId = prefs.getString("device_id", d.deviceId).orEmpty(),
            deviceKey = prefs.getString("device_key", d.deviceKey).orEmpty(),
            apiBaseUrl = prefs.getString("api_base_url", d.apiBaseUrl).orEmpty(),
            appToken = prefs.getString("app_token", d.appToken).orEmpty(),
            inviteToken = prefs.getString("invite_token", d.inviteToken).orEmpty(),
            accessRole = prefs.getString("access_role", d.accessRole).orEmpty(),
            bleSecret = prefs.getString("ble_secret", d.bleSecret).orEmpty(),
            clientId = prefs.getString("client_id", d.clientId).orEmpty(),
            clientName = prefs.getString("client_name", d.clientName).orEmpty(),
        )
    }

    /**
     * Key names must match those in load exactly; a mismatch would silently read back the default.
     */
    fun save(s: GateSettings) {
        prefs.edit()
            .putString("host", s.host).putInt("port", s.port).putBoolean("tls", s.tls)
            .putString("username", s.username).putString("password", s.password)
            .putString("device_id", s.deviceId).putString("device_key", s.deviceKey)
            .putString("api_base_url", s.apiBaseUrl).putString("app_token", s.appToken)
            .putString("invite_token", s.inviteToken).putString("access_role", s.accessRole)
            .putString("ble_secret", s.bleSecret).putString("client_id", s.clientId)
            .putString("client_name", s.clientName)
            .apply()
    }

    // The widgets show the connection, the state and the position.
    fun loadWidgetSnapshot(): GateSnapshot = GateSnapshot(
        connected = prefs.getBoolean("widget_connected", false),
        state = prefs.getString("widget_state", "").orEmpty(),
        positionPct = prefs.getInt("widget_position_pct", -1).takeIf { it >= 0 },
    )

    /**
     * A null position is stored as -1, and loadWidgetSnapshot maps any negative back to null, so
     * 42 round-trips as 42 and null as null.
     */
    fun saveWidgetSnapshot(s: GateSnapshot) {
        prefs.edit()
            .putBoolean("widget_connected", s.connected)
            .putString("widget_state", s.state)
            .putInt("widget_position_pct", s.positionPct ?: -1)
            .apply()
    }
}
