package com.ixlavio.cleos.transfer

import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class PairingTicket(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val id: String,
    val token: String,
    val name: String,
) {
    init {
        // The port must be unprivileged, and the host must pass privateIpv4.
        checkTransfer(privateIpv4(host) && port in 1024..65535, "")
        checkTransfer(fingerprint.matches(Regex("[0-9a-f]{64}")) && id.matches(Regex("[0-9a-f]{32}")))
        // 43 unpadded base64url characters carry 32 bytes, which is the token length that create
        // produces.
        checkTransfer(token.matches(Regex("[A-Za-z0-9_-]{43}")) && tokenBytes().size == 32)
        checkTransfer(name.isNotBlank() && name.length <= 60 && name.none { it.isISOControl() })
    }

    val verificationCode: String
        get() {
            val digest = MessageDigest.getInstance("SHA-256").digest("$fingerprint$id$token".toByteArray())
            // Reads the first four digest bytes as one unsigned big-endian 32-bit number. The mask
            // keeps signed bytes from sign-extending.
            val value = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or
                    ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
            // For example, 4294967295 % 1000000 gives 967295, and a remainder of 1234 is padded to
            // "001234".
            return (value % 1_000_000L).toString().padStart(6, '0')
        }

    /**
     * Keys come out in a fixed order. URLEncoder turns spaces into '+', and URLDecoder in parse
     * turns them back, so values survive the round trip.
     */
    fun encode(): String =
        linkedMapOf("host" to host, "port" to port.toString(), "fingerprint" to fingerprint, "id" to id, "token" to token, "name" to name)
            .entries
            .joinToString("&", "cleos-transfer://pair/v1?") { (key, value) ->
                "$key=${URLEncoder.encode(value, "UTF-8")}"
            }

    /**
     * Keeps the token out of logs and string templates.
     */
    override fun toString(): String = "CleosPairingTicket(redacted)"

    internal fun tokenBytes(): ByteArray = Base64.getUrlDecoder().decode(token)

    companion object {
        fun create(host: String, port: Int, fingerprint: String, name: String = ""): PairingTicket {
            val random = SecureRandom()
            val tokenBytes = ByteArray(32).also(random::nextBytes)
            val idBytes = ByteArray(16).also(random::nextBytes)
            return PairingTicket(
                host,
                port,
                fingerprint,
                hex(idBytes),
                Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes),
                name,
            )
        }

        // The length limit applies before trimming. A TransferException raised inside is rethrown
        // as it is, while any other failure, such as a bad URI or a non-numeric port, becomes the
        // generic scan message.
        fun parse(text: String): PairingTicket = try {
            checkTransfer(text.length <= 1200)
            val uri = URI(text.trim())
            checkTransfer(
                uri.scheme == "cleos-transfer" && uri.host == "pair" && uri.path == "/v1" &&
                        uri.rawUserInfo == null && uri.port == -1 && uri.fragment == null,
                "请扫描 Cleos 电脑版当前显示的二维码。",
            )
            val entries = uri.rawQuery.orEmpty().split('&').map { item ->
                val part = item.split('=', limit = 2)
                // An empty query splits into one item with no '=', so it is rejected here.
                checkTransfer(part.size == 2)
                part[0] to URLDecoder.decode(part[1], "UTF-8")
            }
            // Rejects repeated keys, which toMap would otherwise collapse silently.
            checkTransfer(entries.map { it.first }.distinct().size == 6 && entries.size == 6)
            val parsed = entries.toMap()
            checkTransfer(parsed.keys == setOf("host", "port", "fingerprint", "id", "token", "name"))
            PairingTicket(
                parsed.getValue("host"),
                parsed.getValue("port").toInt(),
                parsed.getValue("fingerprint"),
                parsed.getValue("id"),
                parsed.getValue("token"),
                parsed.getValue("name"),
            )
        } catch (error: TransferException) {
            throw error
        } catch (_: Exception) {
            throw TransferException("二维码无法识别，请重新扫描电脑上的 Cleos 配对码。")
        }

        fun privateIpv4(value: String): Boolean {
            val parts = value.split('.')
            // Each octet must be decimal without leading zeros, so "01" fails.
            if (parts.size != 4 || parts.any { !it.matches(Regex("0|[1-9][0-9]{0,2}")) }) return false
            val values = parts.map(String::toInt)
            if (values.any { it !in 0..255 } || values[3] == 0 || values[3] == 255) return false
            return value == "" ||
                    values[0] == 10 ||
                    (values[0] == 172 && values[1] in 16..31) ||
                    (values[0] == 192 && values[1] == 168)
        }

        fun address(host: String): InetAddress {
            checkTransfer(privateIpv4(host))
            // toByte wraps values above 127 (200 becomes -56), and getByAddress takes the raw
            // bytes with no DNS lookup.
            return InetAddress.getByAddress(host.split('.').map { it.toInt().toByte() }.toByteArray())
        }
    }
}

fun checkTransfer(ok: Boolean, message: String = "传输数据不完整，请重新配对。") {
    if (!ok) {
        throw TransferException(message)
    }
}

/**
 * Lowercase two-digit output, which matches the id regex in init.
 */
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun unhex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
