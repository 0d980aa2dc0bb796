/*
 * Stand-in for the relay server, on 127.0.0.1, speaking the protocol of ../shared/GUIDE.md: phones
 * register by id (the key an id first came with holds it), viewers connect to a phone by its id,
 * the phone's answers go back to the viewer, frames go to the phone's allowed viewers and their
 * events to the phone.
 */
package ru.zenronor.desk.stubs

import java.io.Closeable
import java.io.IOException
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class Relay(port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    private class Phone(val touch: String, val out: PrintWriter) {
        val viewers = HashMap<String, Viewer>()
    }

    private class Viewer(val view: Boolean, val out: PrintWriter) {
        var allowed = false
    }

    private val keys = HashMap<String, String>()
    private val phones = HashMap<String, Phone>()
    private var lastVid = 0

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    private fun serve(s: Socket) = s.use {
        val r = s.getInputStream().bufferedReader()
        val out = PrintWriter(s.getOutputStream().writer(), true)
        try {
            val first = r.readLine()?.split(" ") ?: return
            val lines = r.lineSequence()
            when (first[0]) {
                "hello" -> phone(first, lines, out)
                "connect" -> viewer(first, lines, out)
            }
        } catch (e: IOException) {
        }
    }

    private fun phone(hello: List<String>, lines: Sequence<String>, out: PrintWriter) {
        val id = hello[1]
        val p = synchronized(this) {
            if (keys.getOrPut(id) { hello[2] } != hello[2]) null
            else Phone(hello[3], out).also { phones[id] = it }
        } ?: return out.println("refused")
        try {
            for (line in lines) synchronized(this) {
                val f = line.split(" ")
                val v = p.viewers[f.getOrNull(1)]
                when (f[0]) {
                    "allow" -> if (v != null) {
                        v.allowed = true
                        v.out.println("allowed " + if (v.view) "0" else p.touch)
                    }
                    "deny" -> v?.out?.println("denied")
                    "frame" -> p.viewers.values.filter { it.allowed }.forEach { it.out.println(line) }
                }
            }
        } finally {
            synchronized(this) { if (phones[id] === p) phones.remove(id) }
        }
    }

    private fun viewer(connect: List<String>, lines: Sequence<String>, out: PrintWriter) {
        val p: Phone
        val vid: String
        synchronized(this) {
            p = phones[connect[1]] ?: return out.println("absent")
            vid = (++lastVid).toString()
            p.viewers[vid] = Viewer(connect[2] == "1", out)
            p.out.println("join $vid ${connect.drop(2).joinToString(" ")}")
        }
        try {
            for (e in lines) synchronized(this) {
                if (p.viewers[vid]?.allowed == true) p.out.println("input $vid $e")
            }
        } finally {
            synchronized(this) {
                p.viewers.remove(vid)
                p.out.println("leave $vid")
            }
        }
    }

    override fun close() = server.close()
}
