package com.priteto.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

/** Thin wrapper over GoBackend: build a Config from stored state,
 *  bring the tunnel up/down on a background thread (backend calls are blocking). */
object Vpn {
    private lateinit var backend: GoBackend
    /**
     * A single thread, so up and down run one after another in call order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    @Volatile var state: Tunnel.State = Tunnel.State.DOWN
        private set
    /** true while a connect/disconnect is in flight. */
    @Volatile var busy: Boolean = false
        private set
    /** UI observer for async VPN state changes (from backend events + internal actions). */
    var listener: (() -> Unit)? = null

    fun init(context: Context) {
        if (!::backend.isInitialized) backend = GoBackend(context.applicationContext)
    }

    private object HfTunnel : Tunnel {
        override fun getName() = "priteto"
        override fun onStateChange(newState: Tunnel.State) {
            state = newState
            // The listener is only ever invoked through main, so it always runs on the main
            // thread.
            main.post { listener?.invoke() }
        }
    }

    /** Build the WireGuard config text from our saved device + node (picking the port
     *  and DNS based on the saved settings). */
    fun configText(s: Store): String {
        val ports = (s.nodePorts ?: "51820").split(",").mapNotNull { it.trim().toIntOrNull() }
        // With altPort, 443 wins when offered: "51820,443" gives 443, "51820" gives 51820, and no
        // parsable port gives 51820.
        val port = if (s.altPort) { if (443 in ports) 443 else ports.firstOrNull() ?: 51820 }
                   else ports.firstOrNull() ?: 51820
        // Throws when nodeHost is null; inside up() that reaches done as the error.
        val host = s.nodeHost!!.let { if (it.contains(":")) "[$it]" else it }   // IPv6 in brackets
        val dns = if (s.blockAds) "10.66.0.1, fd66:66::1" else "9.9.9.9, 149.112.112.112"
        // Address: always the IPv4 /32, plus the IPv6 /128 when the device holds one.
        val addressList = if (s.ipv6 != null) "${s.ipv4}/32, ${s.ipv6}/128" else "${s.ipv4}/32"
        // trimIndent removes the shared indentation and keeps the blank line between sections; a
        // final newline is appended.
        return """
            [Interface]
            PrivateKey = ${s.privateKey}
            Address = $addressList
            DNS = $dns

            [Peer]
            PublicKey = ${s.nodePubkey}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = $host:$port
            PersistentKeepalive = 25
        """.trimIndent() + "\n"
    }

    private fun config(s: Store): Config =
        Config.parse(ByteArrayInputStream(configText(s).toByteArray(Charsets.UTF_8)))

    /** Bring the tunnel up to the saved node on the worker thread; done gets the error or null. */
    fun up(s: Store, done: (Throwable?) -> Unit) {
        busy = true; main.post { listener?.invoke() }
        worker.execute {
            var err: Throwable? = null
            try { state = backend.setState(HfTunnel, Tunnel.State.UP, config(s)) }
            catch (e: Throwable) { err = e }
            // Cleared before posting, so the listener sees busy false along with the new state;
            // done runs before the listener.
            busy = false
            main.post { done(err); listener?.invoke() }
        }
    }

    fun down(done: (Throwable?) -> Unit = {}) {
        busy = true
        worker.execute {
            var err: Throwable? = null
            try { state = backend.setState(HfTunnel, Tunnel.State.DOWN, null) }
            catch (e: Throwable) { err = e }
            busy = false
            main.post { done(err); listener?.invoke() }
        }
    }

    /** Bring the tunnel back up from persisted state.
     *  No-op unless device+node are already saved. */
    fun upFromSaved(context: Context) {
        // Calls init itself, so this works even before anything else has created the backend.
        init(context)
        val s = Store(context)
        if (s.hasDevice && s.hasNode) up(s) { }
    }
}
