/*
 * Shared wire constants and helpers. pinnedContext builds a TLS context whose trust manager
 * rejects every client-certificate check and accepts a server only when its leaf certificate is
 * currently valid and has a SHA-256 equal to the ticket fingerprint. digestFile returns the
 * SHA-256 of a file, read in CHUNK_BYTES blocks.
 */
package com.ixlavio.cleos.transfer

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

const val TRANSFER_MAGIC = 0x434C5431
const val FULL_BACKUP = 1
const val CHUNK_BYTES = 64 * 1024
/**
 * 2 GiB, 2147483648 bytes; the sender checks this before sending anything.
 */
const val MAX_TRANSFER_BYTES = 2L * 1024 * 1024 * 1024

/** Trusts only a server whose leaf certificate matches the ticket's SHA-256 fingerprint. */
fun pinnedContext(ticket: PairingTicket): SSLContext {
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("Client certificates are not used")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val certificate = chain?.firstOrNull() ?: throw CertificateException("Missing pinned certificate")
            // Compares the digest of the leaf's encoded form with the fingerprint in constant
            // time; the rest of the chain is ignored, so no CA is involved.
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(certificate.encoded),
                    unhex(ticket.fingerprint))) throw CertificateException("Cleos certificate mismatch")
            certificate.checkValidity()
        }
        // An empty issuer list, since trust comes from the pin rather than from a CA.
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), SecureRandom()) }
}

fun digestFile(file: File): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(CHUNK_BYTES)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest()
}
