/*
 * Drives the Vpn object against the shadowed GoBackend. Each test saves a device and node through
 * Store, brings the tunnel up or down, then checks Vpn.state, Vpn.busy, the listener count and the
 * Config the backend was handed. Vpn's private backend and worker fields are read by reflection.
 * Done callbacks and listener calls arrive through the main looper, so await keeps idling that
 * looper until the callback fires.
 */
package com.priteto.vpn

import android.content.Intent
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel.State
import com.wireguard.config.BadConfigException
import com.wireguard.crypto.KeyPair
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private val serverKey = KeyPair().publicKey.toBase64()
    private var listened = 0

    private fun saved() = Store(app).apply {
        account = "acct"; deviceId = "dev"; privateKey = KeyPair().privateKey.toBase64(); ipv4 = "10.66.1.2"
        saveNode(Api.Node("n1", "Node 1", "vpn.example.com", serverKey, listOf(51820, 443)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = Vpn::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
    private fun backend(): ShadowGoBackend = Shadow.extract(field<GoBackend>("backend"))

    private fun idleUntil(done: () -> Boolean) {
        // This runs up to 1000 rounds of idle plus 5 ms sleep, about 5 s, before the final assert
        // fails; the sleep gives the worker thread time to finish.
        repeat(1000) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        assertTrue(done())
    }

    private fun await(call: ((Throwable?) -> Unit) -> Unit): Throwable? {
        // The one-element list tells "not called yet" (null) apart from "called with a null
        // error".
        var result: List<Throwable?>? = null
        call { result = listOf(it) }
        idleUntil { result != null }
        return result!![0]
    }

    @Before fun setUp() {
        Vpn.init(app)
        // down runs before the listener is installed, so its notifications are not counted.
        await { Vpn.down(it) }
        Vpn.listener = { assertSame(Looper.getMainLooper(), Looper.myLooper()); listened++ }
        listened = 0
    }

    @Test fun bootBroadcastBringsTunnelUpToSavedNode() {
        assertEquals("com.priteto.vpn", app.packageName)
        val pm = app.packageManager
        // The manifest must declare exactly one boot receiver and one VpnService in this package.
        assertEquals(1, pm.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0).size)
        assertEquals(1, pm.queryIntentServices(Intent("android.net.VpnService").setPackage(app.packageName), 0).size)
        saved()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { Vpn.state == State.UP }
        assertEquals("vpn.example.com", backend().config!!.peers[0].endpoint.get().host)
    }

    @Test fun bootBroadcastWithoutDeviceOrNodeDoesNothing() {
        // Each round wipes the store, saves a full setup, then drops either the device or the node
        // host; neither may let boot start anything.
        for (forget in listOf<Store.() -> Unit>({ clearDevice() }, { nodeHost = null })) {
            Store(app).clearAll(); saved().forget()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(0, listened); assertFalse(Vpn.busy); assertEquals(State.DOWN, Vpn.state)
    }

    @Test fun configTextPicksPortDnsAndAddresses() {
        val s = saved()
        fun has(text: String) = assertTrue(Vpn.configText(s).contains(text))
        has("Endpoint = vpn.example.com:51820\n")
        s.altPort = true; has("Endpoint = vpn.example.com:443\n")
        // With altPort on, "51820,443" yields 443 and "4000,51820" yields 4000; an empty list on
        // the next line falls back to 51820.
        s.nodePorts = "4000,51820"; has(":4000\n")
        s.nodePorts = ""; has(":51820\n")
        has("Address = 10.66.1.2/32\nDNS = 10.66.0.1, fd66:66::1\n")
        s.blockAds = false; s.ipv6 = "fd66::2"; s.nodeHost = "2001:db8::1"
        has("Address = 10.66.1.2/32, fd66::2/128\nDNS = 9.9.9.9, 149.112.112.112\n")
        // An IPv6 host is bracketed before the port.
        has("Endpoint = [2001:db8::1]:51820\n")
    }

    @Test fun upParsesConfigAndReachesUpOnMainThread() {
        val s = saved()
        val gate = CountDownLatch(1)  // holds the worker, so busy is seen before up runs
        field<Executor>("worker").execute { gate.await() }
        // busy is asserted right after up returns, while the gate still blocks the worker;
        // countDown then lets up proceed.
        assertNull(await { Vpn.up(s, it); assertTrue(Vpn.busy); gate.countDown() })
        assertFalse(Vpn.busy); assertEquals(State.UP, Vpn.state); assertTrue(listened > 0)
        val config = backend().config!!
        assertEquals(s.privateKey, config.`interface`.keyPair.privateKey.toBase64())
        assertEquals(serverKey, config.peers[0].publicKey.toBase64())
    }

    @Test fun upFaultsReachDone() {
        // A missing host and a bad key both reach the done callback as exceptions rather than
        // being thrown from up.
        assertTrue(await { Vpn.up(saved().apply { nodeHost = null }, it) } is NullPointerException)
        assertTrue(await { Vpn.up(saved().apply { privateKey = "bad" }, it) } is BadConfigException)
        assertEquals(State.DOWN, Vpn.state); assertFalse(Vpn.busy)
    }

    @Test fun downReachesDownAndTellsListener() {
        assertNull(await { Vpn.up(saved(), it) })
        listened = 0
        assertNull(await { Vpn.down(it) })
        assertEquals(State.DOWN, Vpn.state); assertTrue(listened > 0)
    }

    @Test fun backendStateChangeReachesVpnAndListener() {
        assertNull(await { Vpn.up(saved(), it) })
        listened = 0
        backend().tunnel!!.onStateChange(State.DOWN)
        assertEquals(State.DOWN, Vpn.state)
        idleUntil { listened == 1 }
    }
}
