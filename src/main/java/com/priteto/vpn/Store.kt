/*
 * Persists the account, device keypair and addresses, tunnel settings and last chosen node in a
 * private SharedPreferences file, one key per property. Setters write with apply(), so later reads
 * in the same process see the new value while the disk write finishes in the background. hasDevice
 * and hasNode report whether enough is saved to build a tunnel.
 */
package com.priteto.vpn

import android.content.Context

/** Tiny persistence for the account + device keypair. */
class Store(context: Context) {
    /**
     * The application context keeps this Store from holding a shorter-lived Context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("priteto", Context.MODE_PRIVATE)

    var account: String?    get() = prefs.getString("account", null)    ; set(v) = prefs.edit().putString("account", v).apply()
    var deviceId: String?   get() = prefs.getString("deviceId", null)   ; set(v) = prefs.edit().putString("deviceId", v).apply()
    var privateKey: String? get() = prefs.getString("privateKey", null) ; set(v) = prefs.edit().putString("privateKey", v).apply()
    var ipv4: String?       get() = prefs.getString("ipv4", null)       ; set(v) = prefs.edit().putString("ipv4", v).apply()
    var ipv6: String?       get() = prefs.getString("ipv6", null)       ; set(v) = prefs.edit().putString("ipv6", v).apply()
    /**
     * Ad blocking defaults to on until it is explicitly set.
     */
    var blockAds: Boolean   get() = prefs.getBoolean("blockAds", true)  ; set(v) = prefs.edit().putBoolean("blockAds", v).apply()
    var altPort: Boolean    get() = prefs.getBoolean("altPort", false)  ; set(v) = prefs.edit().putBoolean("altPort", v).apply()
    // Last picked node (survives app restart).
    var nodeId: String?     get() = prefs.getString("nodeId", null)     ; set(v) = prefs.edit().putString("nodeId", v).apply()
    var nodeLabel: String?  get() = prefs.getString("nodeLabel", null)  ; set(v) = prefs.edit().putString("nodeLabel", v).apply()
    var nodeHost: String?   get() = prefs.getString("nodeHost", null)   ; set(v) = prefs.edit().putString("nodeHost", v).apply()
    var nodePubkey: String? get() = prefs.getString("nodePubkey", null) ; set(v) = prefs.edit().putString("nodePubkey", v).apply()
    var nodePorts: String?  get() = prefs.getString("nodePorts", null)  ; set(v) = prefs.edit().putString("nodePorts", v).apply() // comma-sep

    /**
     * ipv6 is optional, so a device with only an IPv4 address still counts as complete.
     */
    val hasDevice: Boolean get() = account != null && deviceId != null && privateKey != null && ipv4 != null
    val hasNode: Boolean get() = nodeHost != null && nodePubkey != null

    fun saveNode(n: Api.Node) {
        nodeId = n.id; nodeLabel = n.label; nodeHost = n.host; nodePubkey = n.pubkey
        // Ports [51820, 443] are stored as "51820,443", and an empty list is stored as "".
        nodePorts = n.ports.joinToString(",")
    }

    fun clearDevice() {
        // The account and node keys survive, so afterwards hasDevice is false while hasNode is
        // unchanged.
        prefs.edit().remove("deviceId").remove("privateKey").remove("ipv4").remove("ipv6").apply()
    }
    /**
     * This removes every key, so blockAds reads true again and altPort reads false.
     */
    fun clearAll() { prefs.edit().clear().apply() }
}
