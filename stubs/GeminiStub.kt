// Stand-in for the Gemini generateContent REST API, which can't be reached here and has no
// language model behind it: a small HTTP server on 127.0.0.1 that answers each generateContent
// call with a reply built from the prompt it received. The tests and the start launcher point the
// app's "gemini_base_url" setting at it.
package stubs

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject

object GeminiStub {
    /** Starts the server on a free loopback port; its base URL is http://127.0.0.1:<port>. */
    fun start(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1beta/models/") { exchange ->
            val query = exchange.requestURI.query.orEmpty()
            val (status, body) = if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith(":generateContent")) {
                404 to JSONObject().put("error", "not found")
            } else if (!query.split("&").any { it.startsWith("key=") && it.length > 4 }) {
                400 to JSONObject().put("error", "API key missing")
            } else {
                val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                val prompt = request.getJSONArray("contents").getJSONObject(0)
                    .getJSONArray("parts").getJSONObject(0).getString("text")
                val reply = "Stand-in answer (no language model here). You asked: $prompt"
                200 to JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply))))))
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}
