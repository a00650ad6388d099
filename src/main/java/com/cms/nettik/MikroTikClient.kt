/*
 * Keeps one socket to a RouterOS device and speaks its API protocol over it, where words carry a
 * length prefix and a zero-length word ends a sentence. connect opens a plain or TLS socket and
 * logs in, switching to the MD5 challenge login when the reply carries a ret word. execute sends
 * one command sentence and gathers the !re rows into maps until !done. A single Mutex keeps
 * sentences from concurrent connect and execute calls from interleaving on the shared streams.
 * lastError holds the text of the latest failure, and failed logins and I/O errors close the
 * socket.
 */
package com.cms.nettik

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MikroTikClient {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    private val mutex = Mutex()
    /**
     * Milliseconds, used both as the connect timeout and as soTimeout, so a silent router makes
     * any blocking read throw after ten seconds.
     */
    private val timeout = 10000
    /**
     * Set by connect, execute and sendHeartbeat, and cleared only at the start of connect, so a
     * successful execute can leave an older error in place.
     */
    var lastError: String? = null

    suspend fun connect(address: String, port: Int, user: String, pass: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // Any earlier link is closed first so a reconnect never leaves old streams open.
                disconnectInternal()
                lastError = null
                // Only port 8729 gets a TLS socket; every other port is plain TCP.
                socket = if (port == 8729) SSLSocketFactory.getDefault().createSocket() else Socket()
                socket?.connect(InetSocketAddress(address, port), timeout)
                try { socket?.keepAlive = true } catch (e: Exception) {}
                socket?.soTimeout = timeout
                // The SSL socket checks the certificate chain; the host name is checked here.
                (socket as? SSLSocket)?.let { it.startHandshake(); if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, it.session)) throw SSLPeerUnverifiedException("Certificate does not match $address") }
                input = DataInputStream(socket?.getInputStream())
                output = DataOutputStream(socket?.getOutputStream())

                // The login sentence is three words, and the zero byte after the password word
                // ends it.
                writeWord("/login", false)
                writeWord("=name=$user", false)
                writeWord("=password=$pass", true)

                val resp = readSentence()
                // An empty reply comes from an empty sentence or from missing streams.
                if (resp.isEmpty()) { disconnectInternal(); return@withLock false }
                if (resp[0] == "!done") {
                    // A returned challenge means the router expects the pre-6.43 MD5 login
                    val ret = extractRet(resp)
                    return@withLock if (ret == null || performLegacyLogin(user, pass, ret)) true else { disconnectInternal(); false }
                }
                // For example, a reply of "!trap" and "=message=invalid user" gives
                // "=message=invalid user"; a bare "!trap" falls back to "!trap".
                lastError = resp.drop(1).joinToString(" ").ifBlank { resp[0] }
                disconnectInternal()
                return@withLock false
            } catch (e: Exception) {
                lastError = e.message
                disconnectInternal()
                return@withLock false
            }
        }
    }

    /**
     * The response is "00" plus the hex MD5 of a zero byte, the password bytes and the challenge
     * bytes. A challenge of "ab12" decodes to 0xab and 0x12, and success means the first reply
     * word is !done.
     */
    private fun performLegacyLogin(user: String, pass: String, challenge: String): Boolean {
        writeWord("/login", false)
        writeWord("=name=$user", false)
        val responseBase = pass.toByteArray()
        val challengeBytes = hexToBytes(challenge)
        val fullResponse = "00" + md5(byteArrayOf(0) + responseBase + challengeBytes)
        writeWord("=response=$fullResponse", true)
        val resp = readSentence()
        return resp.getOrNull(0) == "!done"
    }

    suspend fun execute(command: String, params: List<String> = emptyList()): List<Map<String, String>> = withContext(Dispatchers.IO) {
        val result = mutableListOf<Map<String, String>>()
        mutex.withLock {
            try {
                // An empty list here looks like a query with no rows, so only lastError tells the
                // two apart.
                if (socket == null || !socket!!.isConnected) { lastError = "not connected"; return@withContext emptyList() }
                // The command word ends the sentence only when there are no params; otherwise the
                // last param does.
                writeWord(command, params.isEmpty())
                params.forEachIndexed { i, p -> writeWord(p, i == params.size - 1) }
                while (true) {
                    val sentence = readSentence()
                    if (sentence.isEmpty()) break
                    val type = sentence[0]
                    // "=name=ether1" becomes name to ether1, and "=comment=a=b" splits at the
                    // first "=" only, giving comment to "a=b". Words without a leading "=" are
                    // skipped, and for duplicate keys the last one wins.
                    if (type == "!re") result.add(sentence.drop(1).filter { it.startsWith("=") }.mapNotNull { w -> val p = w.substring(1).split("=", limit = 2); if (p.size == 2) p[0] to p[1] else null }.toMap())
                    if (type == "!done") break
                    if (type == "!trap" || type == "!fatal") {
                        val details = sentence.drop(1).filter { it.startsWith("=") }.map { it.substring(1) }.joinToString(" ")
                        lastError = if (details.isNotBlank()) "$type: $details" else type
                        // A trap is followed by the reply's !done, which is read too; a fatal reply ends it.
                        if (type == "!fatal") break
                    }
                }
            } catch (e: Exception) {
                Log.e("MikroTik", "Exec error: ${e.message}")
                // The rest of this reply may still come, so the link is closed rather than left out of step.
                lastError = e.message ?: "$e"
                disconnectInternal()
            }
        }
        // Rows read before a trap or an exception are still returned.
        return@withContext result
    }

    /**
     * Success means the identity print returned at least one row. The lock is taken inside
     * execute, not here.
     */
    suspend fun sendHeartbeat(): Boolean = withContext(Dispatchers.IO) {
        try {
            if (socket?.isConnected == true) {
                val res = execute("/system/identity/print")
                return@withContext res.isNotEmpty()
            }
            false
        } catch (e: Exception) { lastError = e.message; false }
    }

    /**
     * Each word is written as its length prefix, then its UTF-8 bytes, then an optional zero
     * terminator, and is flushed right away.
     */
    private fun writeWord(word: String, terminate: Boolean) {
        val bytes = word.toByteArray(Charsets.UTF_8)
        val len = bytes.size
        encodeLength(len)
        output?.write(bytes)
        if (terminate) output?.write(0)
        output?.flush()
    }

    // RouterOS API variable-length word length prefix
    private fun encodeLength(len: Int) {
        if (len < 128) output?.write(len)
        else if (len < 16384) {
            // For 200 bytes, the high byte is 0, so this writes 0x80, and the next line writes
            // 0xC8.
            output?.write((len shr 8) or 0x80)
            output?.write(len and 0xff)
        } else if (len < 2097152) {
            output?.write((len shr 16) or 0xc0)
            output?.write((len shr 8) and 0xff)
            output?.write(len and 0xff)
        } else if (len < 268435456) {
            output?.write((len shr 24) or 0xe0)
            output?.write((len shr 16) and 0xff)
            output?.write((len shr 8) and 0xff)
            output?.write(len and 0xff)
        } else {
            // Lengths of 268435456 or more get a 0xf0 marker followed by all four bytes.
            output?.write(0xf0)
            output?.write((len shr 24) and 0xff)
            output?.write((len shr 16) and 0xff)
            output?.write((len shr 8) and 0xff)
            output?.write(len and 0xff)
        }
    }

    /**
     * Words are read until a zero length, so an empty sentence or missing stream yields an empty
     * list.
     */
    private fun readSentence(): List<String> {
        val words = mutableListOf<String>()
        while (true) {
            val len = decodeLength()
            if (len == 0) break
            val buffer = ByteArray(len)
            input?.readFully(buffer)
            words.add(String(buffer, Charsets.UTF_8))
        }
        return words
    }

    /**
     * Reverses encodeLength by reading the marker bits of the first byte. The bytes 0x80 and 0xC8
     * match 0x80 under mask 0xc0 and give (0 shl 8) or 0xC8 = 200. A null stream returns 0, which
     * readSentence treats as the end of the sentence.
     */
    private fun decodeLength(): Int {
        val i = input ?: return 0
        var c = i.read()
        if (c == -1) throw java.io.EOFException("connection closed")
        if (c and 0x80 != 0) {
            if (c and 0xc0 == 0x80) c = ((c and 0x3f) shl 8) or i.read()
            else if (c and 0xe0 == 0xc0) { c = ((c and 0x1f) shl 16) or (i.read() shl 8); c = c or i.read() }
            else if (c and 0xf0 == 0xe0) { c = ((c and 0x0f) shl 24) or (i.read() shl 16); c = c or (i.read() shl 8); c = c or i.read() }
            else { c = i.read() shl 24; c = c or (i.read() shl 16); c = c or (i.read() shl 8); c = c or i.read() }
        }
        return c
    }

    /**
     * Accepts both the "=ret=" and "ret=" forms; a null result lets connect treat the first !done
     * as a finished login.
     */
    private fun extractRet(s: List<String>) = s.find { it.startsWith("=ret=") }?.substring(5) ?: s.find { it.startsWith("ret=") }?.substring(4)
    private fun md5(d: ByteArray) = MessageDigest.getInstance("MD5").digest(d).joinToString("") { "%02x".format(it) }
    /**
     * Reads two hex digits per byte; a non-hex challenge throws, and connect's catch turns that
     * into a failed login.
     */
    private fun hexToBytes(h: String) = h.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    fun disconnect() = disconnectInternal()

    /**
     * Close errors are ignored, and nulling the fields makes a later execute report "not
     * connected".
     */
    private fun disconnectInternal() {
        try { input?.close(); output?.close(); socket?.close() } catch (e: Exception) {}
        input = null; output = null; socket = null
    }
}
