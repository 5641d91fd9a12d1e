package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The customer and product management screens: paged lists, one record, saves and stock
 * corrections. Every call returns a Result and never throws except on cancellation.
 */
class ManagementApi(private val client: HttpClient) {

    suspend fun customers(search: String, page: Int): Result<PageData<CustomerModel>> = safePagedApiCall {
        client.get("${Constants.API_V1}/business/customers") {
            parameter("search", search)
            parameter("page", page)
            parameter("limit", 50)
        }
    }

    suspend fun products(search: String, page: Int): Result<PageData<ProductModel>> = safePagedApiCall {
        client.get("${Constants.API_V1}/business/products") {
            parameter("search", search)
            parameter("page", page)
            parameter("limit", 50)
        }
    }

    suspend fun customer(id: String): Result<CustomerModel> = safeApiCall {
        client.get("${Constants.API_V1}/business/customers/$id")
    }

    suspend fun product(id: String): Result<ProductModel> = safeApiCall {
        client.get("${Constants.API_V1}/business/products/$id")
    }

    /** A null id creates the customer; otherwise only the given fields of that customer change. */
    suspend fun saveCustomer(id: String?, fields: Map<String, String>, photo: AttachmentFile?): Result<CustomerModel> = safeApiCall {
        val body = MultiPartFormDataContent(formData(SaveCustomerFormLambda(fields, photo)))
        if (id == null) client.post("${Constants.API_V1}/business/customers") { setBody(body) }
        else client.patch("${Constants.API_V1}/business/customers/$id") { setBody(body) }
    }

    /**
     * A null id creates the product. The editor's text fields go out typed: prices and rates as
     * numbers, stock counts as whole numbers; blank fields are left out.
     */
    suspend fun saveProduct(id: String?, fields: Map<String, String>): Result<ProductModel> = safeApiCall {
        val body = buildJsonObject {
            fields.filterValues { it.isNotBlank() }.forEach { (key, value) ->
                when (key) {
                    in DECIMAL_KEYS -> put(key, value.trim().toDouble())
                    in WHOLE_KEYS -> put(key, value.trim().toInt())
                    else -> put(key, value.trim())
                }
            }
        }
        if (id == null) client.post("${Constants.API_V1}/business/products") { contentType(ContentType.Application.Json); setBody(body) }
        else client.patch("${Constants.API_V1}/business/products/$id") { contentType(ContentType.Application.Json); setBody(body) }
    }

    /** Sets the stock; the server refuses it when the stock is no longer the expected one. */
    suspend fun correctStock(id: String, correction: StockCorrection): Result<ProductModel> = safeApiCall {
        client.patch("${Constants.API_V1}/business/products/$id/stock") {
            contentType(ContentType.Application.Json)
            setBody(correction)
        }
    }

    companion object {
        val DECIMAL_KEYS = setOf("price", "salePrice", "costPrice", "gstPercent", "cgstRate", "sgstRate", "igstRate")
        val WHOLE_KEYS = setOf("previousStock", "lowStockThreshold")
    }
}
