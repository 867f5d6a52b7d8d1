/*
 * Checks that Store keeps the device, node and settings across separate Store(app) objects on the
 * same application, so each new instance acts as a restart. The tests pin down the rules other
 * code relies on. hasDevice needs account, deviceId, privateKey and ipv4. hasNode needs nodeHost
 * and nodePubkey. saveNode stores the port list as one comma-joined string. clearDevice drops only
 * the device fields, while clearAll also resets the settings to their defaults.
 */
package com.priteto.vpn

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fills exactly the four fields that hasDevice needs and returns the Store, so a case can
     * blank one of them afterwards.
     */
    private fun device() = Store(app).apply { account = "acct"; deviceId = "dev"; privateKey = "key"; ipv4 = "10.66.1.2" }

    @Test fun deviceAndSettingsSurviveRestart() {
        // These are the defaults before anything is saved: blockAds starts true and altPort starts
        // false.
        assertTrue(Store(app).blockAds); assertFalse(Store(app).altPort)
        device().apply { ipv6 = "fd66::2"; blockAds = false; altPort = true }
        Store(app).run {
            assertEquals(listOf("acct", "dev", "key", "10.66.1.2", "fd66::2"), listOf(account, deviceId, privateKey, ipv4, ipv6))
            assertFalse(blockAds); assertTrue(altPort)
        }
    }

    @Test fun hasDeviceNeedsAllButIpv6() {
        assertTrue(device().hasDevice)
        listOf<Store.() -> Unit>({ account = null }, { deviceId = null }, { privateKey = null }, { ipv4 = null })
            .forEach { assertFalse(device().apply(it).hasDevice) }
    }

    @Test fun savedNodeSurvivesRestartAndNeedsHostAndPubkey() {
        Store(app).saveNode(Api.Node("n1", "Node 1", "vpn.example.com", "pub", listOf(51820, 443)))
        Store(app).run {
            // The port list 51820, 443 reads back as the string "51820,443".
            assertEquals(listOf("n1", "Node 1", "vpn.example.com", "pub", "51820,443"), listOf(nodeId, nodeLabel, nodeHost, nodePubkey, nodePorts))
            assertTrue(hasNode)
            nodePubkey = null; assertFalse(hasNode)
            nodePubkey = "pub"; nodeHost = null; assertFalse(hasNode)
        }
    }

    @Test fun clearDeviceKeepsAccountNodeAndSettingsAndClearAllForgetsAll() {
        device().apply { ipv6 = "fd66::2"; nodeHost = "h"; nodePubkey = "pub"; blockAds = false; clearDevice() }
        Store(app).run {
            assertEquals(listOf(null, null, null, null), listOf(deviceId, privateKey, ipv4, ipv6))
            assertEquals("acct", account); assertTrue(hasNode); assertFalse(blockAds)
            clearAll()
        }
        // blockAds back at true shows that clearAll removes settings too, unlike clearDevice.
        Store(app).run { assertNull(account); assertFalse(hasNode); assertTrue(blockAds) }
    }
}
