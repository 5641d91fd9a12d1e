/*
 * Tests for the product screens. Most go through ManagementApi, built on the graph's HttpClient
 * after the seed owner logs in, together with the editor's helpers: productEditorFields gives a
 * field map, test pairs override entries in it, productEditorValidation must return null, and
 * saveProduct then creates the product or updates it by id. Stock changes go through correctStock,
 * which carries the stock the caller expects; loadLatestStock shows how the editor recovers when
 * that expectation is out of date. Deletion goes through BusinessViewModel. The remaining tests
 * call the input sanitizers, the date check and isLowStock directly.
 */
package com.welsalia.rensaren.products

import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.data.remote.StockCorrection
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.isIsoDate
import com.welsalia.rensaren.presentation.screens.business.loadLatestStock
import com.welsalia.rensaren.presentation.screens.business.productEditorFields
import com.welsalia.rensaren.presentation.screens.business.productEditorValidation
import com.welsalia.rensaren.presentation.screens.business.sanitizeDateInput
import com.welsalia.rensaren.presentation.screens.business.sanitizeDecimalInput
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Each test gets its own Session, and every helper call builds a fresh Koin graph over it.
 */
class ProductsTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    private fun graph(): Koin = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin

    /** Logs the seed owner in and gives the API the product screens use (rememberManagementApi). */
    private fun api(): ManagementApi {
        // Logs in on one graph, then wraps the HttpClient of a second graph built on the same
        // session.
        assertIs<Result.Success<*>>(runBlocking { graph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        return ManagementApi(graph().get<HttpClient>())
    }

    /** Adds a product through the editor's fields, as ProductEditor saves a new one. */
    private fun ManagementApi.add(vararg changes: Pair<String, String>): ProductModel {
        // Starts from the editor's defaults for a new product; a pair in changes replaces the
        // default field of the same name.
        val fields = productEditorFields(null) + changes
        // Validation runs as for a new product with "gstPercent" as the tax field list, and must
        // pass before the save.
        assertNull(productEditorValidation(fields, listOf("gstPercent"), isNew = true))
        return (runBlocking { saveProduct(null, fields) } as Result.Success).data
    }

    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    @Test
    fun productsListPagesSearchesAndMarksLowStock() {
        val api = api()
        val tag = unique("Paged")
        // Stock 5 with threshold 5 is low stock; the second product has stock 6 and is not.
        api.add("name" to "$tag low", "price" to "10", "salePrice" to "12", "previousStock" to "5", "lowStockThreshold" to "5")
        api.add("name" to "$tag stocked", "categoryName" to "$tag drinks", "price" to "10", "salePrice" to "12", "previousStock" to "6", "lowStockThreshold" to "5")

        // Both product names contain the tag, so the search returns exactly these two on a single
        // page.
        val page = (runBlocking { api.products(tag, 1) } as Result.Success).data
        assertEquals(2, page.meta?.total)
        assertEquals(1, page.meta?.totalPages)
        assertEquals(listOf(true, false), page.items.map { it.isLowStock })
        // A page past the last one is empty but keeps the total, so the list steps back.
        val past = (runBlocking { api.products(tag, 2) } as Result.Success).data
        assertTrue(past.items.isEmpty())
        assertEquals(2, past.meta?.total)
        // The search box also finds a product by its category.
        val byCategory = (runBlocking { api.products("$tag drinks", 1) } as Result.Success).data
        assertEquals(listOf("$tag stocked"), byCategory.items.map { it.name })
    }

    @Test
    fun editorAddsAndEditsAProductWithoutTouchingStock() {
        val api = api()
        val created = api.add(
            "name" to unique("Syrup"), "sku" to "SY-1", "categoryName" to "Medicine", "companyName" to "Acme",
            "price" to "120", "salePrice" to "110.5", "costPrice" to "90", "gstRateType" to "split", "cgstRate" to "6", "sgstRate" to "6",
            "gstMode" to "excluded", "hsnCode" to "3004", "unit" to "bottle", "batchNumber" to "B7",
            "manufacturingDate" to "2026-01-10", "expiryDate" to "2027-01-10", "previousStock" to "8", "lowStockThreshold" to "3",
        )
        assertEquals(8, created.stock)
        // The split rates of 6 + 6 give a gstPercent of 12.
        assertEquals(12.0, created.gstPercent)
        assertEquals("Medicine", created.category?.name)

        // The editor loads the product into its fields and sends them all back with one change.
        val loaded = (runBlocking { api.product(created.id) } as Result.Success).data
        // The fields are loaded from the saved product and one override is added, as the editor
        // sends the whole form.
        val fields = productEditorFields(loaded) + ("salePrice" to "115")
        // The split rate mode and the CGST rate survive the round trip into the editor fields.
        assertEquals("split" to "6", fields["gstRateType"] to fields["cgstRate"])
        val saved = (runBlocking { api.saveProduct(created.id, fields) } as Result.Success).data

        assertEquals(115.0, saved.salePrice)
        // The stock stays 8 even though every field was sent back.
        assertEquals(8, saved.stock)
        assertEquals("2027-01-10", saved.expiryDate)
    }

    @Test
    fun editorRefusesBadNumbersAndDates() {
        // The defaults plus a name are valid for a new product.
        val good = productEditorFields(null) + ("name" to "Soap")
        assertNull(productEditorValidation(good, listOf("gstPercent"), isNew = true))
        // "12.5.1" is not a number, so it is refused as an MRP.
        assertEquals("Enter a valid MRP.", productEditorValidation(good + ("price" to "12.5.1"), listOf("gstPercent"), true))
        // When the tax fields are CGST and SGST, a negative CGST rate is refused.
        assertEquals("Enter a valid CGST rate.", productEditorValidation(good + ("cgstRate" to "-1"), listOf("cgstRate", "sgstRate"), true))
        // A new product's initial stock must be a whole number, so 2.5 is refused.
        assertEquals("Enter the initial stock as a whole number.", productEditorValidation(good + ("previousStock" to "2.5"), listOf("gstPercent"), true))
        // An existing product's stock is not edited here, so its value is not checked.
        assertNull(productEditorValidation(good + ("previousStock" to "2.5"), listOf("gstPercent"), false))
        // 2025 is not a leap year, so 2025-02-29 is not a real date.
        assertEquals("Use YYYY-MM-DD for expiry date.", productEditorValidation(good + ("expiryDate" to "2025-02-29"), listOf("gstPercent"), true))
        // Expiry on 02-28 is before manufacturing on 03-01 of the same year, so it is refused.
        assertEquals(
            "Expiry date cannot be before manufacturing date.",
            productEditorValidation(good + ("manufacturingDate" to "2026-03-01") + ("expiryDate" to "2026-02-28"), listOf("gstPercent"), true),
        )
    }

    @Test
    fun stockCorrectionFromStaleStockIsRefusedUntilTheLatestIsLoaded() {
        val api = api()
        val product = api.add("name" to unique("Rice"), "previousStock" to "10")

        // The expected stock 10 matches the stored stock, so the correction to 7 goes through.
        val corrected = (runBlocking { api.correctStock(product.id, StockCorrection(expectedStock = 10, stock = 7)) } as Result.Success).data
        assertEquals(7, corrected.stock)

        // A second correction still based on the stock 10 it saw first.
        val stale = runBlocking { api.correctStock(product.id, StockCorrection(expectedStock = 10, stock = 4)) }
        assertIs<Result.Error>(stale)
        assertEquals(409, stale.code)
        assertEquals("STOCK_CONFLICT", stale.errorCode)

        // The editor's reload takes the current stock and asks for a new review.
        val latest = mutableStateOf<ProductModel?>(product)
        val review = mutableStateOf(true)
        val conflict = mutableStateOf(true)
        val error = mutableStateOf<String?>(stale.message)
        val saving = mutableStateOf(true)
        // loadLatestStock fetches the current product into latest and clears the review, conflict
        // and saving flags.
        runBlocking { loadLatestStock(api, product, latest, review, conflict, error, saving) }
        assertEquals(7, latest.value?.stock)
        assertFalse(review.value || conflict.value || saving.value)

        // Expecting the reloaded stock of 7 lets the correction to 4 succeed.
        val retried = runBlocking { api.correctStock(product.id, StockCorrection(expectedStock = latest.value!!.stock, stock = 4)) }
        assertEquals(4, (retried as Result.Success).data.stock)
        // A negative target stock is refused even with the correct expected stock.
        assertIs<Result.Error>(runBlocking { api.correctStock(product.id, StockCorrection(expectedStock = 4, stock = -1)) })
    }

    @Test
    fun confirmedDeleteRemovesTheProduct() {
        val api = api()
        val name = unique("Old stock")
        val product = api.add("name" to name)
        val viewModel = graph().get<BusinessViewModel>()
        // Waits for the view model's first load to finish before deleting.
        runBlocking { withTimeout(10_000) { viewModel.uiState.first { !it.isLoading } } }

        // HomeModuleContent's confirm dialog calls this for pendingDeleteProduct.
        viewModel.deleteProduct(product.id)
        // The refresh after the delete drops it from the view model's products as well.
        runBlocking { withTimeout(10_000) { viewModel.uiState.first { it.message == "Product deleted" && !it.isLoading && it.products.none { p -> p.id == product.id } } } }
        assertEquals(0, (runBlocking { api.products(name, 1) } as Result.Success).data.items.size)
        // Fetching the deleted product by id now returns an error.
        assertIs<Result.Error>(runBlocking { api.product(product.id) })
    }

    @Test
    fun sanitizersKeepPricesAndDatesInShape() {
        // Only the first decimal point is kept, so "1.2.3" becomes "1.23"; the "₹" sign and the
        // trailing space are dropped from "₹12.5 ".
        assertEquals("1.23", sanitizeDecimalInput("1.2.3"))
        assertEquals("12.5", sanitizeDecimalInput("₹12.5 "))
        // Digits get dashes after the fourth and sixth digit, so "2024031" becomes "2024-03-1";
        // slashes are dropped and digits after the eighth are cut off.
        assertEquals("2024-03-1", sanitizeDateInput("2024031"))
        assertEquals("2024-03-15", sanitizeDateInput("2024/03/15/99"))
        // isIsoDate accepts 2024-02-29 in a leap year and rejects 2023-02-29.
        assertTrue(isIsoDate("2024-02-29"))
        assertFalse(isIsoDate("2023-02-29"))
    }

    @Test
    fun lowStockCountsTheThresholdItself() {
        // Stock equal to the threshold counts as low, and stock 0 with threshold 0 is low as well.
        assertTrue(ProductModel(id = "p", name = "Tea", mrp = 10.0, stock = 5, lowStockThreshold = 5).isLowStock)
        assertFalse(ProductModel(id = "p", name = "Tea", mrp = 10.0, stock = 6, lowStockThreshold = 5).isLowStock)
        assertTrue(ProductModel(id = "p", name = "Tea", mrp = 10.0, stock = 0, lowStockThreshold = 0).isLowStock)
    }
}
