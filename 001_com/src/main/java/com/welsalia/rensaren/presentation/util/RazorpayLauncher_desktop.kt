/*
 * Runs a desktop checkout by starting a one-shot local HTTP listener, opening a hosted checkout
 * page in the system browser, and turning the browser's redirect back into a callback. The button
 * only calls startRazorpayFlow, which does all its work on a background thread. The listener
 * starts before the browser opens, because its port is part of the checkout URL. Each redirect
 * route replies to the browser, notifies the callback, then stops the listener.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sun.net.httpserver.HttpServer
import com.welsalia.rensaren.util.Constants
import java.awt.Desktop
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import kotlin.concurrent.thread

@Composable
fun RazorpayPaymentButton(
    config: RazorpayConfig,
    callback: RazorpayCallback
) {
    Button(onClick = {
        startRazorpayFlow(config, callback)
    }) {
        // The amount is divided by 100 for display, so 49900 is labelled ₹499.
        Text("Pay ₹${config.amount / 100}")
    }
}

fun startRazorpayFlow(config: RazorpayConfig, callback: RazorpayCallback) {
    thread {
        // URL-encodes a value, treating null as an empty string
        fun encode(s: String?): String = URLEncoder.encode(s ?: "", "UTF-8")

        try {
            // 1. Create an ephemeral local HTTP server on a dynamic free port to receive Razorpay callback
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val port = server.address.port

            // Handle success redirects
            server.createContext("/success") { exchange ->
                val query = exchange.requestURI.query ?: ""
                // Splits the raw query on & and then on =, so "payment_id=p1&order_id=o1" gives
                // two entries. A key without = maps to "", a repeated key keeps its last value,
                // and "a=b=c" keeps only "b".
                val params = query.split("&").associate {
                    val parts = it.split("=")
                    parts[0] to (if (parts.size > 1) parts[1] else "")
                }
                // Missing parameters become empty strings, so the callback always gets three
                // non-null values.
                val paymentId = params["payment_id"] ?: ""
                val orderId = params["order_id"] ?: ""
                val signature = params["signature"] ?: ""

                val responseHtml = "<html><body><h2>Payment Successful!</h2><p>You can close this window and return to the app.</p><script>window.close()</script></body></html>"
                exchange.sendResponseHeaders(200, responseHtml.length.toLong())
                exchange.responseBody.use { it.write(responseHtml.toByteArray()) }

                callback.onPaymentSuccess(orderId, paymentId, signature)
                // Stopping from a separate thread lets this handler finish its exchange instead of
                // waiting on its own server.
                thread { server.stop(0) }
            }

            // Handle cancellation redirects
            server.createContext("/cancel") { exchange ->
                val responseHtml = "<html><body><h2>Payment Cancelled.</h2><p>You can close this window and return to the app.</p><script>window.close()</script></body></html>"
                exchange.sendResponseHeaders(200, responseHtml.length.toLong())
                exchange.responseBody.use { it.write(responseHtml.toByteArray()) }

                // Cancellation is reported as error code 0, which keeps it apart from the -1 used
                // for launch failures.
                callback.onPaymentError(0, "Payment cancelled by user")
                thread { server.stop(0) }
            }

            server.start()

            // 2. Build the URL pointing to the hosted checkout page
            val callbackUrl = "http://127.0.0.1:$port"
            // The callback base URL is encoded as a single query value, so its colon and slashes
            // don't split the outer URL.
            val encodedCallbackUrl = encode(callbackUrl)

            val url = Constants.CHECKOUT_URL +
                "?keyId=${encode(config.keyId)}" +
                "&amount=${config.amount}" +
                "&currency=${encode(config.currency)}" +
                "&name=${encode(config.name)}" +
                "&description=${encode(config.description)}" +
                "&orderId=${encode(config.orderId)}" +
                "&prefillContact=${encode(config.prefillContact)}" +
                "&prefillEmail=${encode(config.prefillEmail)}" +
                "&callbackUrl=$encodedCallbackUrl"

            // 3. Open the web browser
            var browserOpened = false
            val os = System.getProperty("os.name").lowercase()
            
            println("Attempting to open URL: $url")

            // On Windows, a temp HTML file with an instant meta refresh is opened through cmd
            // start. The empty "" fills start's window-title slot, so the path is not taken as the
            // title.
            if (os.contains("win")) {
                try {
                    println("Trying HTML redirect fallback for Windows...")
                    val tempFile = File.createTempFile("payment_redirect", ".html")
                    tempFile.writeText(
                        "<html><head><meta http-equiv=\"refresh\" content=\"0; url=$url\" /></head><body style=\"font-family: sans-serif; text-align: center; margin-top: 50px;\">Redirecting to payment gateway...</body></html>"
                    )
                    Runtime.getRuntime().exec(arrayOf("cmd", "/c", "start", "", tempFile.absolutePath))
                    browserOpened = true
                    println("HTML redirect file opened successfully.")
                } catch (e: Exception) {
                    println("HTML redirect failed:")
                    e.printStackTrace()
                }
            }

            // Desktop.browse is tried only off Windows, since Windows already used the redirect
            // file.
            if (!browserOpened && !os.contains("win") && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    println("Trying standard Desktop.browse()...")
                    Desktop.getDesktop().browse(URI(url))
                    browserOpened = true
                    println("Desktop.browse() executed successfully.")
                } catch (e: Exception) {
                    println("Desktop.browse() failed with exception:")
                    e.printStackTrace()
                }
            }
            
            // As a last resort, uses open on macOS or xdg-open on Unix-like systems. Any other OS
            // leaves browserOpened false.
            if (!browserOpened) {
                try {
                    if (os.contains("mac")) {
                        Runtime.getRuntime().exec(arrayOf("open", url))
                        browserOpened = true
                    } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                        Runtime.getRuntime().exec(arrayOf("xdg-open", url))
                        browserOpened = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Without a browser no redirect can arrive, so the listener is stopped and the failure
            // is reported.
            if (!browserOpened) {
                callback.onPaymentError(-1, "Unable to open browser on this desktop environment.")
                server.stop(0)
            }

        } catch (e: Exception) {
            // Failures while creating the server or building the URL are reported as code -1 with
            // the exception message.
            callback.onPaymentError(-1, "Error starting checkout: ${e.message}")
        }
    }
}
