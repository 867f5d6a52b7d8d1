// Stand-in, not the real device: GoBackend's native part (libwg-go.so) and the system VPN that it
// drives can't run on these machines. This Robolectric shadow skips the native load, keeps the
// tunnel, state and config that setState is given, and tells the tunnel as the real backend does.
package com.priteto.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    var tunnel: Tunnel? = null
    var state = Tunnel.State.DOWN
    var config: Config? = null

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        this.tunnel = tunnel; this.state = state; this.config = config
        tunnel.onStateChange(state)
        return state
    }
}
