// Stand-in for the app's API server: /api/v1/business/customers, kept per business (X-Business-Id).
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject

fun Route.customerRoutes(store: Store) = route("/business/customers") {
    get {
        val ctx = call.businessCaller(store)
        ctx.require("parties.view")
        val search = call.request.queryParameters["search"]?.trim().orEmpty()
        val items = store.tx {
            customersOf(ctx.business.id)
                .filter { c ->
                    search.isEmpty() || listOfNotNull(c.name, c.mobileNo, c.gstNo, c.group)
                        .any { it.contains(search, ignoreCase = true) }
                }
                .sortedBy { it.name.lowercase() }
                .map(::customerJson)
        }
        val (page, meta) = call.page(items)
        call.ok(page, meta = meta)
    }

    get("/{id}") {
        val ctx = call.businessCaller(store)
        ctx.require("parties.view")
        val customer = store.tx { customerJson(findCustomer(ctx.business.id, call.parameters["id"])) }
        call.ok(customer)
    }

    // Multipart. The app's screens send different key sets (name/mobileNo/gstNo/..., or
    // customerName/customerNumber/customerType/gstNumber/address[...], or name/phone); all are read.
    post {
        val ctx = call.businessCaller(store)
        ctx.require("parties.create")
        val form = call.form()
        val name = form.text("name", "customerName").required("name")
        val openingBalance = form.openingBalance() ?: 0.0
        val customer = store.tx {
            val id = Store.newId()
            val at = now()
            val customer = Customer(
                id = id,
                name = name,
                photo = form.files["photo"]?.takeIf { it.bytes.isNotEmpty() }?.let { saveUpload("customers/$id-${Store.newId()}", it) },
                address = form.address(),
                state = form.text("state"),
                group = form.text("group", "customerType"),
                mobileNo = form.text("mobileNo", "phone", "customerNumber"),
                adharNo = form.text("adharNo"),
                gstNo = form.text("gstNo", "gstNumber"),
                openingBalance = openingBalance,
                createdAt = at,
                updatedAt = at,
            )
            customersOf(ctx.business.id).add(customer)
            customerJson(customer)
        }
        call.ok(customer, message = "Customer created", status = HttpStatusCode.Created)
    }

    // Multipart with the changed fields only; an empty value clears a field, removePhoto=true drops the photo.
    patch("/{id}") {
        val ctx = call.businessCaller(store)
        ctx.require("parties.edit")
        val form = call.form()
        val name = if ("name" in form.fields || "customerName" in form.fields) form.text("name", "customerName").required("name") else null
        val openingBalance = form.openingBalance()
        val customer = store.tx {
            val old = findCustomer(ctx.business.id, call.parameters["id"])
            fun field(current: String?, vararg keys: String) =
                if (keys.any { it in form.fields }) form.text(*keys) else current
            val photo = when {
                form.files["photo"]?.bytes?.isNotEmpty() == true -> saveUpload("customers/${old.id}-${Store.newId()}", form.files.getValue("photo"))
                form.text("removePhoto") == "true" -> null
                else -> old.photo
            }
            if (photo != old.photo) old.photo?.let { uploads.remove(it.removePrefix("uploads/")) }
            val updated = old.copy(
                name = name ?: old.name,
                photo = photo,
                address = if (form.fields.keys.any { it.startsWith("address") }) form.address() else old.address,
                state = field(old.state, "state"),
                group = field(old.group, "group", "customerType"),
                mobileNo = field(old.mobileNo, "mobileNo", "phone", "customerNumber"),
                adharNo = field(old.adharNo, "adharNo"),
                gstNo = field(old.gstNo, "gstNo", "gstNumber"),
                openingBalance = openingBalance ?: old.openingBalance,
                updatedAt = now(),
            )
            val list = customersOf(ctx.business.id)
            list[list.indexOf(old)] = updated
            customerJson(updated)
        }
        call.ok(customer, message = "Customer updated")
    }
}

fun Store.findCustomer(businessId: String, id: String?): Customer =
    customersOf(businessId).firstOrNull { it.id == id } ?: throw ApiError.notFound("Customer not found.")

fun customerJson(customer: Customer): JsonObject = stubJson.encodeToJsonElement(Customer.serializer(), customer) as JsonObject

private fun Form.openingBalance(): Double? =
    text("openingBalance")?.let { it.toDoubleOrNull()?.takeIf(Double::isFinite) ?: throw ApiError.badRequest("openingBalance must be a number") }

/** A plain `address`, or the parts `address[buildingNumber]` ... `address[country]` joined. */
private fun Form.address(): String? =
    text("address") ?: listOfNotNull(
        text("address[buildingNumber]"),
        text("address[streetAddress]"),
        text("address[postcode]"),
        text("address[country]"),
    ).joinToString(", ").blankToNull()
