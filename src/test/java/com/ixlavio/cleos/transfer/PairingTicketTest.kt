package com.ixlavio.cleos.transfer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingTicketTest {
    private val fingerprint = "ab".repeat(32)

    @Test
    fun ticketRoundTripsThroughItsText() {
        val ticket = PairingTicket.create("192.168.1.20", 40123, fingerprint, "书房电脑 & 1")
        val text = ticket.encode()
        val parsed = PairingTicket.parse(text)
        assertEquals(listOf(ticket.host, ticket.port, ticket.fingerprint, ticket.id, ticket.token, ticket.name),
            listOf(parsed.host, parsed.port, parsed.fingerprint, parsed.id, parsed.token, parsed.name))
        assertEquals(32, ticket.id.length)
        assertEquals(ticket.verificationCode, parsed.verificationCode)
        assertEquals(ticket.id, hex(unhex(ticket.id)))
    }

    @Test
    fun badTicketsAreRefused() {
        val good = PairingTicket.create("10.0.0.5", 40123, fingerprint, "PC").encode()
        listOf(
            good.replace("host=10.0.0.5", "host=8.8.8.8"),
            good.replace("port=40123", "port=80"),
            good.replace("fingerprint=$fingerprint", "fingerprint=${fingerprint.drop(2)}"),
            good.replace("/v1?", "/v2?"),
            good.substringBefore("&name="),
            "not a ticket",
        ).forEach { text -> assertThrows(TransferException::class.java) { PairingTicket.parse(text) } }
    }
}
