// Stand-in for the app's API server: /api/v1/business/products, kept per business (X-Business-Id).
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The app's ProductRequest; the app leaves out values equal to these defaults. */
@Serializable
private class ProductBody(
    val name: String? = null,
    val sku: String? = null,
    val categoryName: String? = null,
    val companyName: String? = null,
    val price: Double = 0.0,
    val salePrice: Double = 0.0,
    val hsnCode: String? = null,
    val costPrice: Double = 0.0,
    val gstPercent: Double = 0.0,
    // The product editor also sends the tax type and, for "split" and "igst", its own rates.
    val gstRateType: String = "combined",
    val cgstRate: Double? = null,
    val sgstRate: Double? = null,
    val igstRate: Double? = null,
    val gstMode: String = "included",
    val previousStock: Int = 0,
    val lowStockThreshold: Int = 5,
    val manufacturingDate: String? = null,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val unit: String = "pcs",
)

fun Route.productRoutes(store: Store) = route("/business/products") {
    get {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.view")
        val search = call.request.queryParameters["search"]?.trim().orEmpty()
        val lowStock = call.request.queryParameters["lowStock"] == "true"
        val items = store.tx {
            val categories = categoriesOf(ctx.business.id).associate { it.id to it.name }
            productsOf(ctx.business.id)
                .filter { !lowStock || it.stock <= it.lowStockThreshold }
                .filter { p ->
                    search.isEmpty() || listOfNotNull(p.name, p.sku, categories[p.categoryId], p.companyName, p.batchNumber, p.hsnCode)
                        .any { it.contains(search, ignoreCase = true) }
                }
                .sortedBy { it.name.lowercase() }
                .map { productJson(ctx.business.id, it) }
        }
        val (page, meta) = call.page(items)
        call.ok(page, meta = meta)
    }

    get("/{id}") {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.view")
        val product = store.tx { productJson(ctx.business.id, findProduct(ctx.business.id, call.parameters["id"])) }
        call.ok(product)
    }

    post {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.manage")
        val body = call.receive<ProductBody>().validated()
        val product = store.tx {
            val at = now()
            val product = body.toProduct(Store.newId(), categoryFor(ctx.business.id, body.categoryName), body.previousStock, 0, at, at)
            productsOf(ctx.business.id).add(product)
            productJson(ctx.business.id, product)
        }
        call.ok(product, message = "Product created", status = HttpStatusCode.Created)
    }

    patch("/{id}") {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.manage")
        val body = call.receive<ProductBody>().validated()
        val product = store.tx {
            val old = findProduct(ctx.business.id, call.parameters["id"])
            // A changed opening stock moves the current stock by the same amount.
            val stock = old.stock + (body.previousStock - old.previousStock)
            val updated = body.toProduct(old.id, categoryFor(ctx.business.id, body.categoryName), stock, old.soldQuantity, old.createdAt, now())
            val list = productsOf(ctx.business.id)
            list[list.indexOf(old)] = updated
            productJson(ctx.business.id, updated)
        }
        call.ok(product, message = "Product updated")
    }

    // Stock correction: the client sends the stock it saw; another stock by now answers 409.
    patch("/{id}/stock") {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.manage")
        val body = call.receive<StockBody>()
        if (body.stock < 0) throw ApiError.badRequest("stock cannot be negative")
        val product = store.tx {
            val old = findProduct(ctx.business.id, call.parameters["id"])
            if (old.stock != body.expectedStock) {
                throw ApiError(
                    HttpStatusCode.Conflict,
                    "Stock changed to ${old.stock} since you opened it. Load the latest stock and review.",
                    "STOCK_CONFLICT",
                    productJson(ctx.business.id, old),
                )
            }
            val updated = old.copy(stock = body.stock, updatedAt = now())
            val list = productsOf(ctx.business.id)
            list[list.indexOf(old)] = updated
            productJson(ctx.business.id, updated)
        }
        call.ok(product, message = "Stock corrected")
    }

    delete("/{id}") {
        val ctx = call.businessCaller(store)
        ctx.require("inventory.manage")
        val product = store.tx {
            val old = findProduct(ctx.business.id, call.parameters["id"])
            val json = productJson(ctx.business.id, old)
            productsOf(ctx.business.id).remove(old)
            json
        }
        call.ok(product, message = "Product deleted")
    }
}

/** The app's StockCorrection. */
@Serializable
private class StockBody(val expectedStock: Int, val stock: Int)

private fun ProductBody.validated(): ProductBody {
    name.required("name")
    listOf("price" to price, "salePrice" to salePrice, "costPrice" to costPrice, "gstPercent" to gstPercent).forEach { (field, value) ->
        if (value < 0 || value.isNaN()) throw ApiError.badRequest("$field cannot be negative")
    }
    if (gstMode != "included" && gstMode != "excluded") throw ApiError.badRequest("gstMode must be included or excluded")
    if (gstRateType !in listOf("combined", "split", "igst")) throw ApiError.badRequest("gstRateType must be combined, split or igst")
    listOf("cgstRate" to cgstRate, "sgstRate" to sgstRate, "igstRate" to igstRate, "previousStock" to previousStock.toDouble(), "lowStockThreshold" to lowStockThreshold.toDouble()).forEach { (field, value) ->
        if (value != null && (value < 0 || value.isNaN())) throw ApiError.badRequest("$field cannot be negative")
    }
    return this
}

/** The total rate follows the tax type: CGST + SGST when split, IGST alone, else gstPercent. */
private val ProductBody.totalGst: Double
    get() = when (gstRateType) {
        "split" -> (cgstRate ?: 0.0) + (sgstRate ?: 0.0)
        "igst" -> igstRate ?: 0.0
        else -> gstPercent
    }

private fun ProductBody.toProduct(id: String, category: Category?, stock: Int, soldQuantity: Int, createdAt: String, updatedAt: String) =
    Product(
        id = id,
        name = name!!.trim(),
        sku = sku.blankToNull(),
        companyName = companyName.blankToNull(),
        price = price,
        salePrice = salePrice,
        hsnCode = hsnCode.blankToNull(),
        previousStock = previousStock,
        manufacturingDate = manufacturingDate.blankToNull(),
        expiryDate = expiryDate.blankToNull(),
        batchNumber = batchNumber.blankToNull(),
        mrp = price,
        costPrice = costPrice,
        gstPercent = totalGst,
        gstRateType = gstRateType,
        cgstRate = if (gstRateType == "split") cgstRate ?: 0.0 else totalGst / 2,
        sgstRate = if (gstRateType == "split") sgstRate ?: 0.0 else totalGst / 2,
        igstRate = if (gstRateType == "igst") igstRate ?: 0.0 else totalGst,
        gstMode = gstMode,
        stock = stock,
        lowStockThreshold = lowStockThreshold,
        soldQuantity = soldQuantity,
        unit = unit.blankToNull() ?: "pcs",
        categoryId = category?.id,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

fun Store.findProduct(businessId: String, id: String?): Product =
    productsOf(businessId).firstOrNull { it.id == id } ?: throw ApiError.notFound("Product not found.")

/** The business's category of that name (case-insensitive), made on first use. */
private fun Store.categoryFor(businessId: String, name: String?): Category? {
    val wanted = name.blankToNull() ?: return null
    val list = categoriesOf(businessId)
    return list.firstOrNull { it.name.equals(wanted, ignoreCase = true) }
        ?: Category(Store.newId(), wanted).also(list::add)
}

/** The product as the app's ProductModel reads it, its category as `{_id, name, productCount}`. */
fun Store.productJson(businessId: String, product: Product): JsonObject {
    val base = stubJson.encodeToJsonElement(Product.serializer(), product) as JsonObject
    val category = product.categoryId?.let { id -> categoriesOf(businessId).firstOrNull { it.id == id } }
    return JsonObject(base + ("category" to (category?.let {
        buildJsonObject {
            put("_id", it.id)
            put("name", it.name)
            put("productCount", productsOf(businessId).count { p -> p.categoryId == it.id })
        }
    } ?: JsonNull)))
}
