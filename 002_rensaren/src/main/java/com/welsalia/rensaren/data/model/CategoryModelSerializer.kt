/*
 * Converts CategoryModel to and from JSON, reading either a bare id string or an object with _id,
 * name and productCount. It works only with the JSON encoder and decoder, and raises an error for
 * any other format. Writing always produces the full object form, so a category read from a bare
 * string is written back as an object with an empty name.
 */
package com.welsalia.rensaren.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CategoryModelSerializer : KSerializer<CategoryModel> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("CategoryModel") {
            element<String>("_id")
            element<String>("name")
            element<Int>("productCount", isOptional = true)
        }

    override fun deserialize(decoder: Decoder): CategoryModel {
        // The cast is required because the branching below works on the raw element from
        // decodeJsonElement, which only a JsonDecoder provides.
        val jsonDecoder = decoder as? JsonDecoder ?: error("Only JSON is supported")
        val jsonElement = jsonDecoder.decodeJsonElement()

        // For example, "abc" gives id "abc" with name "", and {"_id":"abc","productCount":"x"}
        // gives productCount 0 because intOrNull yields null for non-integer content. Non-string
        // primitives such as 5 or null, and arrays, reach the else branch and throw.
        return when {
            // Case 1: Category is just a String (ID only)
            jsonElement is JsonPrimitive && jsonElement.isString ->
                CategoryModel(
                    id = jsonElement.content,
                    name = ""
                )

            // Case 2: Category is an Object
            jsonElement is JsonObject -> {
                CategoryModel(
                    id = jsonElement["_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    name = jsonElement["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    productCount = jsonElement["productCount"]?.jsonPrimitive?.intOrNull ?: 0
                )
            }

            else -> throw IllegalArgumentException("Unexpected JSON element for CategoryModel: $jsonElement")
        }
    }

    override fun serialize(encoder: Encoder, value: CategoryModel) {
        val jsonEncoder = encoder as? JsonEncoder ?: error("Only JSON is supported")

        // All three keys are always written, including productCount, even though the descriptor
        // marks it optional.
        val json = buildJsonObject {
            put("_id", value.id)
            put("name", value.name)
            put("productCount", value.productCount)
        }

        jsonEncoder.encodeJsonElement(json)
    }
}
