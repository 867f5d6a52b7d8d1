package com.priteto.vpn

/** The account/node server client; of it, only the node that the app saves is here. */
object Api {
    data class Node(val id: String, val label: String, val host: String, val pubkey: String, val ports: List<Int>)
}
