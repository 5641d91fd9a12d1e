package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.BusinessProfileRequest

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Missing state and GST number are sent as explicit nulls; a missing request id is left out.
private fun BusinessProfileRequest.payload(): JsonObject = buildJsonObject {
    put("name", name)
    put(
        "shop",
        buildJsonObject {
            put("name", shop.name)
            put("address", shop.address)
            // State and GST keys are always written, so the server gets null rather than a missing
            // field.
            put("state", shop.state?.let(::JsonPrimitive) ?: JsonNull)
            put("gstNumber", shop.gstNumber?.let(::JsonPrimitive) ?: JsonNull)
        },
    )
    // This key appears only when an id is set.
    requestId?.let { put("requestId", it) }
}
