/*
 * Wraps two remote sources: DefaulterApi for listing, searching, adding and changing the status of
 * defaulters, and PaymentApi for creating and verifying a settlement payment.
 */
package com.welsalia.rensaren.data.repository

import com.welsalia.rensaren.data.model.AddDefaulterRequest
import com.welsalia.rensaren.data.model.SettlementOrderResponse
import com.welsalia.rensaren.data.remote.DefaulterApi
import com.welsalia.rensaren.data.remote.PaymentApi
import com.welsalia.rensaren.util.Result

class DefaulterRepository(
    private val defaulterApi: DefaulterApi,
    private val paymentApi: PaymentApi
) {
    /**
     * With no arguments this asks for status "all", page 1 and 20 items per page.
     */
    suspend fun listDefaulters(status: String = "all", page: Int = 1, limit: Int = 20) =
        defaulterApi.listDefaulters(status, page, limit)

    suspend fun addDefaulter(request: AddDefaulterRequest) =
        defaulterApi.addDefaulter(request)

    suspend fun getDefaulter(id: String) =
        defaulterApi.getDefaulter(id)

    /**
     * Approving and closing both go through one updateStatus call with a fixed status string.
     */
    suspend fun approveDefaulter(id: String) =
        defaulterApi.updateStatus(id, "approved")

    suspend fun closeDefaulter(id: String) =
        defaulterApi.updateStatus(id, "closed")

    suspend fun searchDefaulters(query: String, page: Int = 1, limit: Int = 20) =
        defaulterApi.searchDefaulters(query, page, limit)

    suspend fun createSettlementOrder(defaulterId: String): Result<SettlementOrderResponse> =
        paymentApi.createSettlementOrder(defaulterId)

    /**
     * The three Razorpay values go through unchanged; any check happens behind paymentApi, and
     * success carries no data.
     */
    suspend fun verifySettlement(
        razorpayOrderId: String,
        razorpayPaymentId: String,
        razorpaySignature: String
    ): Result<Unit> =
        paymentApi.verifySettlement(razorpayOrderId, razorpayPaymentId, razorpaySignature)
}
