// Stand-in for the app's API server: starts it (main, or startStubServer from tests), wires the
// routes of every area and turns failures into the error envelope the app reads.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking

/** A running stand-in server: its [port], its [store], and [stop]. */
class StubServerHandle internal constructor(
    val port: Int,
    val store: Store,
    private val stopEngine: () -> Unit,
) {
    private val stopped = CountDownLatch(1)

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The last OTP "sent" to [phone] (also printed to stdout), or null if none was. */
    fun lastOtp(phone: String): String? = store.tx { sentOtps[phone] }

    fun stop() {
        if (stopped.count == 0L) return
        stopEngine()
        stopped.countDown()
    }

    fun awaitStop() = stopped.await()
}

fun defaultSeedFile(): File = File(System.getenv("STUB_SEED") ?: "stubs/seed.json")

/** Starts the stand-in on 127.0.0.1:[port] (0 = any free port) with the data in [seedFile]. */
fun startStubServer(port: Int = 0, seedFile: File = defaultSeedFile()): StubServerHandle {
    val store = Store.fromSeedFile(seedFile)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(store) }
    server.start(wait = false)
    val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
    return StubServerHandle(actualPort, store) { server.stop(gracePeriodMillis = 100, timeoutMillis = 2_000) }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8080
    val handle = startStubServer(port)
    Runtime.getRuntime().addShutdownHook(Thread { handle.stop() })
    println("[stub] API stand-in listening on ${handle.baseUrl} (API at ${handle.baseUrl}/api/v1)")
    handle.awaitStop()
}

private val ErrorEnvelope = createApplicationPlugin("ErrorEnvelope") {
    on(CallFailed) { call, cause ->
        val error = when (cause) {
            is ApiError -> cause
            is BadRequestException -> ApiError.badRequest(
                "Invalid request: " + generateSequence(cause as Throwable) { it.cause }.last().message.orEmpty().lineSequence().first(),
                "BAD_REQUEST",
            )
            is UnsupportedMediaTypeException, is ContentTransformationException -> ApiError(HttpStatusCode.UnsupportedMediaType, "Send the body as application/json.", "UNSUPPORTED_MEDIA_TYPE")
            else -> {
                System.err.println("[stub] ${call.request.local.method.value} ${call.request.local.uri} failed: $cause")
                ApiError(HttpStatusCode.InternalServerError, "Internal server error", "INTERNAL_ERROR")
            }
        }
        call.fail(error)
    }
}

fun Application.stubModule(store: Store) {
    install(ContentNegotiation) { json(stubJson) }
    install(ErrorEnvelope)
    routing {
        route("/api/v1") {
            authRoutes(store)
            staffSetupRoutes(store)
            staffAccessRoutes(store)
            businessRoutes(store)
            productRoutes(store)
            customerRoutes(store)
            ledgerRoutes(store)
            billRoutes(store)
            homeRoutes(store)
            reportRoutes(store)
            operationsRoutes(store)
            subscriptionRoutes(store)
            promotionRoutes(store)
            defaulterRoutes(store)
            route("{...}") { handle { throw ApiError.notFound("No such endpoint: ${call.request.local.uri}") } }
        }
        checkoutPage()
        // Files clients sent (customer photos, shop images and logos), by the path stored with them.
        get("/uploads/{path...}") {
            val path = call.parameters.getAll("path").orEmpty().joinToString("/")
            val upload = store.tx { uploads[path] } ?: throw ApiError.notFound("File not found.")
            call.respondBytes(upload.bytes, upload.contentType?.let(ContentType::parse) ?: ContentType.Application.OctetStream)
        }
    }
}
