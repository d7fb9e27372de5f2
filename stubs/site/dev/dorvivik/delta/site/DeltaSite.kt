// Stand-in for the Delta site, which can't be had here: an HTTP server on this machine with only
// what the app calls (log-in, log-out and the /handoff/ endpoints). It keeps its own sessions and
// push tokens and works out each answer from the request.
package dev.dorvivik.delta.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class DeltaSite(port: Int = 80) {
	/** User name by session. */
	val sessions = ConcurrentHashMap<String, String>()

	/** Push token by user name. */
	val pushTokens = ConcurrentHashMap<String, String>()

	private val server = HttpServer.create(InetSocketAddress(port), 0)

	init {
		server.createContext("/") { exchange -> exchange.use { answer(it) } }
		server.start()
	}

	fun stop() = server.stop(0)

	/** One request at a time; whoever holds the site's lock holds its answers. */
	@Synchronized
	private fun answer(exchange: HttpExchange) {
		val body = exchange.requestBody.readBytes().decodeToString()
		val cookie = exchange.requestHeaders.getFirst("Cookie")?.split(";")
			?.map { it.trim() }?.firstOrNull { it.startsWith("DeltaSession=") }?.substringAfter("=")
		when (exchange.requestMethod + " " + exchange.requestURI.path) {
			"POST /login" -> {
				val name = body.split("&").first { it.startsWith("name=") }.substringAfter("=")
				val session = UUID.randomUUID().toString()
				sessions[session] = URLDecoder.decode(name, "UTF-8")
				exchange.responseHeaders.add("Set-Cookie", "DeltaSession=$session; Path=/")
				send(exchange, 200, "text/plain", "Logged in as ${sessions[session]}".toByteArray())
			}

			"GET /logout" -> {
				cookie?.let { sessions.remove(it) }
				send(exchange, 200, "text/plain", "Logged out".toByteArray())
			}

			"POST /handoff/version/" -> {
				// The app sends no key, "" or "null" when it has no session.
				val session = JSONObject(body).optString("session")
				val name = sessions[session]
				send(exchange, 200, "application/json", JSONObject().put("version", VERSION)
					.put("loggedIn", name != null).put("name", name).put("session", session).toString().toByteArray())
			}

			"POST /handoff/fcm/" -> {
				val (session, token) = JSONObject(body).optString("session").split("||||")
				val name = sessions[session]
				if (name != null) pushTokens[name] = token
				send(exchange, 200, "application/json", JSONObject().put("recorded", name != null).toString().toByteArray())
			}

			"GET /handoff/avatar/" -> {
				val name = sessions[exchange.requestURI.query.orEmpty().substringAfter("token=")]
					?: return send(exchange, 404, "text/plain", "No such session".toByteArray())
				send(exchange, 200, "image/png", avatar(name))
			}

			else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
		}
	}

	/** A square in a colour worked out from the user's name. */
	private fun avatar(name: String): ByteArray {
		val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
		image.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, 48, 48) }
		return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
	}

	private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
		exchange.responseHeaders.add("Content-Type", type)
		exchange.sendResponseHeaders(status, bytes.size.toLong())
		exchange.responseBody.write(bytes)
	}

	companion object {
		const val VERSION = "Delta site stand-in 1.0"
	}
}
