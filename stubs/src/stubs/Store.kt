// Stand-in for the app's API server: the in-memory data it keeps, filled from seed.json and from
// what clients send.
package stubs

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
data class Settings(
    val maxDevices: Int = 3,
    val addonPrice: Int = 99,
    // Status given to shops registered or created through the API; there is no reviewer here.
    val newShopStatus: String = "approved",
    // Status given to defaulters shops add; "pending" would wait for a reviewer, and there is none here.
    val newDefaulterStatus: String = "approved",
    val otpValidSeconds: Long = 600,
)

@Serializable
data class Shop(
    val name: String,
    val address: String,
    val state: String? = null,
    val gstNumber: String? = null,
    val establishmentCertificate: String? = null,
    val image: String? = null,
    val logoUrl: String? = null,
)

@Serializable
data class Consent(val accepted: Boolean = false, val acceptedAt: String? = null, val version: String? = null)

data class Account(
    val id: String,
    var name: String,
    val phone: String,
    var email: String?,
    var password: String,
    var isVerified: Boolean,
    var consent: Consent?,
    var maxDevices: Int,
    val createdAt: String,
)

data class Business(
    val id: String,
    val ownerId: String,
    var name: String,
    var shop: Shop,
    var shopStatus: String,
    var canChargeExtraGst: Boolean = false,
    val requestId: String? = null,
    val createdAt: String,
)

data class Session(
    val id: String,
    val accountId: String,
    val token: String,
    val deviceName: String,
    val ip: String,
    val deviceDetails: String,
    val createdAt: String,
    var lastActive: String,
)

/** Short-lived token handed out with DEVICE_LIMIT_REACHED; it opens only the session endpoints. */
data class TempGrant(val token: String, val accountId: String, val expiresAt: Instant)

data class Otp(val code: String, val expiresAt: Instant, var wrongAttempts: Int = 0)

data class Upload(val fileName: String?, val contentType: String?, val bytes: ByteArray)

data class Category(val id: String, val name: String)

@Serializable
data class Product(
    @SerialName("_id") val id: String,
    val name: String,
    val sku: String? = null,
    val companyName: String? = null,
    val price: Double = 0.0,
    val salePrice: Double = 0.0,
    val hsnCode: String? = null,
    val previousStock: Int = 0,
    val manufacturingDate: String? = null,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val mrp: Double = 0.0,
    val costPrice: Double = 0.0,
    val gstPercent: Double = 0.0,
    val gstRateType: String = "combined",
    val cgstRate: Double = 0.0,
    val sgstRate: Double = 0.0,
    val igstRate: Double = 0.0,
    val gstMode: String = "included",
    val stock: Int = 0,
    val lowStockThreshold: Int = 5,
    val soldQuantity: Int = 0,
    val unit: String = "pcs",
    // Rendered as the category object by ProductRoutes, not sent as is.
    @Transient val categoryId: String? = null,
    val createdAt: String,
    val updatedAt: String,
)

@Serializable
data class Customer(
    @SerialName("_id") val id: String,
    val name: String,
    val photo: String? = null,
    val address: String? = null,
    val state: String? = null,
    val group: String? = null,
    val mobileNo: String? = null,
    val adharNo: String? = null,
    val gstNo: String? = null,
    val openingBalance: Double = 0.0,
    val createdAt: String,
    val updatedAt: String,
)

/** A phone an owner added as staff of a business; whoever logs in with that phone gets [permissions] there. */
data class StaffMember(
    val id: String,
    val businessId: String,
    var name: String,
    val phone: String,
    var accessEnabled: Boolean,
    var permissions: List<String>,
    var version: Int = 0,
)

/** An order for extra device slots. No payment provider stands behind this server, so it stays unpaid. */
data class AddonOrder(val id: String, val accountId: String, val count: Int, val amount: Int, val status: String = "created")

/** What a user may do in one business. */
data class Access(val role: String, val permissions: List<String>)

/** The permissions the app knows (StaffPermissions); an owner holds all of them. */
val OWNER_PERMISSIONS = listOf(
    "parties.view", "parties.create", "parties.edit",
    "bills.view", "bills.create", "bills.edit", "bills.delete",
    "entries.view", "entries.create", "entries.edit", "entries.delete",
    "reports.view", "reports.export",
    "inventory.view", "inventory.manage",
    "operations.view", "operations.manage",
    "payroll.view", "payroll.manage",
)

@Serializable
data class SeedStaff(val name: String, val phone: String, val accessEnabled: Boolean = true, val permissions: List<String> = emptyList(), val planValidUntil: String? = null)

@Serializable
data class SeedBusiness(
    val id: String? = null,
    val name: String? = null,
    val shop: Shop,
    val shopStatus: String = "approved",
    val staff: List<SeedStaff> = emptyList(),
    // End of the business's paid plan term (SubscriptionRoutes); none: no term on record.
    val planValidUntil: String? = null,
)

@Serializable
data class SeedAccount(
    val id: String? = null,
    val name: String,
    val phone: String,
    val email: String? = null,
    val password: String,
    val maxDevices: Int? = null,
    val businesses: List<SeedBusiness> = emptyList(),
)

@Serializable
data class SeedFile(val settings: Settings = Settings(), val accounts: List<SeedAccount> = emptyList())

/**
 * All data of the stand-in. Route code reads and changes it inside [tx], which holds one lock, so
 * concurrent requests see consistent state.
 */
class Store(val settings: Settings = Settings()) {
    val accounts = LinkedHashMap<String, Account>()
    val businesses = LinkedHashMap<String, Business>()
    val sessions = LinkedHashMap<String, Session>()
    val tempGrants = HashMap<String, TempGrant>()
    val otps = HashMap<String, Otp>()
    val sentOtps = HashMap<String, String>()
    val products = HashMap<String, MutableList<Product>>()
    val categories = HashMap<String, MutableList<Category>>()
    val customers = HashMap<String, MutableList<Customer>>()
    // Customers' ledger entries by "businessId:customerId" (LedgerStore.kt).
    val ledgers = HashMap<String, MutableList<LedgerEntry>>()
    val uploads = HashMap<String, Upload>()
    // Records the dashboard counts, per business, kept as the app reads them (BillModel,
    // DemandItemModel, ExpenseModel, DefaulterModel); the areas that create them add to these.
    val bills = HashMap<String, MutableList<JsonObject>>()
    val demand = HashMap<String, MutableList<JsonObject>>()
    val expenses = HashMap<String, MutableList<JsonObject>>()
    // Salary records (StaffMemberModel) an owner keeps per business (OperationsRoutes.kt).
    val salaryRecords = HashMap<String, MutableList<JsonObject>>()
    val defaulters = HashMap<String, MutableList<JsonObject>>()
    // Report runs of the reports center and their exports, by run id (ReportRoutes.kt).
    val reportRuns = LinkedHashMap<String, ReportRunRecord>()
    val settlementOrders = HashMap<String, SettlementOrder>()
    val staff = LinkedHashMap<String, StaffMember>()
    val addonOrders = HashMap<String, AddonOrder>()
    // Plan terms by "kind:targetId" (end instants) and subscription orders (SubscriptionRoutes).
    val planValidUntil = HashMap<String, String>()
    val subscriptionOrders = LinkedHashMap<String, SubscriptionOrderRecord>()

    fun <T> tx(block: Store.() -> T): T = synchronized(this) { block() }

    fun now(): String = Instant.now().toString()

    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { it.phone == phone }

    fun sessionByToken(token: String): Session? = sessions.values.firstOrNull { it.token == token }

    fun sessionsOf(accountId: String): List<Session> = sessions.values.filter { it.accountId == accountId }

    /** The user's rights in [business], or null when the user has none there. */
    fun access(account: Account, business: Business): Access? =
        if (business.ownerId == account.id) Access("owner", OWNER_PERMISSIONS)
        else staffEntries(account.phone).firstOrNull { it.businessId == business.id }?.let { Access("staff", it.permissions) }

    /** The staff entries with access enabled that owners made for [phone]. */
    fun staffEntries(phone: String): List<StaffMember> = staff.values.filter { it.phone == phone && it.accessEnabled }

    fun businessesOf(account: Account): List<Pair<Business, Access>> =
        businesses.values.mapNotNull { b -> access(account, b)?.let { b to it } }

    fun productsOf(businessId: String): MutableList<Product> = products.getOrPut(businessId) { mutableListOf() }

    fun categoriesOf(businessId: String): MutableList<Category> = categories.getOrPut(businessId) { mutableListOf() }

    fun customersOf(businessId: String): MutableList<Customer> = customers.getOrPut(businessId) { mutableListOf() }

    fun billsOf(businessId: String): MutableList<JsonObject> = bills.getOrPut(businessId) { mutableListOf() }

    fun demandOf(businessId: String): MutableList<JsonObject> = demand.getOrPut(businessId) { mutableListOf() }

    fun expensesOf(businessId: String): MutableList<JsonObject> = expenses.getOrPut(businessId) { mutableListOf() }

    fun salaryRecordsOf(businessId: String): MutableList<JsonObject> = salaryRecords.getOrPut(businessId) { mutableListOf() }

    fun defaultersOf(businessId: String): MutableList<JsonObject> = defaulters.getOrPut(businessId) { mutableListOf() }

    /** Sends an OTP: this stand-in's delivery channel is its own log (stdout). */
    fun sendOtp(phone: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        otps[phone] = Otp(code, Instant.now().plusSeconds(settings.otpValidSeconds))
        sentOtps[phone] = code
        println("[stub] OTP for $phone: $code (valid ${settings.otpValidSeconds / 60} min)")
        return code
    }

    /** Fails unless [code] is the live OTP last sent to [phone]; [consume] ends it once it matches. */
    fun checkOtp(phone: String, code: String, consume: Boolean) {
        val otp = otps[phone]
        if (otp == null || otp.expiresAt.isBefore(Instant.now())) {
            otps.remove(phone)
            throw ApiError.badRequest("OTP expired or not requested. Please request a new OTP.", "OTP_EXPIRED")
        }
        if (otp.code != code.trim()) {
            otp.wrongAttempts++
            if (otp.wrongAttempts >= MAX_OTP_ATTEMPTS) otps.remove(phone)
            throw ApiError.badRequest("Invalid OTP", "INVALID_OTP")
        }
        if (consume) otps.remove(phone)
    }

    fun createAccount(name: String, phone: String, email: String?, password: String, consent: Consent?, id: String? = null) =
        Account(
            id = id ?: newId(),
            name = name,
            phone = phone,
            email = email,
            password = password,
            isVerified = true,
            consent = consent,
            maxDevices = settings.maxDevices,
            createdAt = now(),
        ).also { accounts[it.id] = it }

    fun createBusiness(owner: Account, name: String, shop: Shop, shopStatus: String, requestId: String? = null, id: String? = null) =
        Business(
            id = id ?: newId(),
            ownerId = owner.id,
            name = name,
            shop = shop,
            shopStatus = shopStatus,
            requestId = requestId,
            createdAt = now(),
        ).also { businesses[it.id] = it }

    fun openSession(account: Account, deviceName: String, ip: String, deviceDetails: String): Session {
        val at = now()
        return Session(newId(), account.id, newToken(), deviceName, ip, deviceDetails, at, at)
            .also { sessions[it.id] = it }
    }

    fun grantTemporary(account: Account): TempGrant {
        tempGrants.values.removeIf { it.expiresAt.isBefore(Instant.now()) }
        return TempGrant(newToken(), account.id, Instant.now().plusSeconds(TEMP_TOKEN_SECONDS))
            .also { tempGrants[it.token] = it }
    }

    fun loadSeed(seed: SeedFile) {
        seed.accounts.forEach { a ->
            val account = createAccount(a.name, a.phone.trim(), a.email, a.password, Consent(true, now(), null), a.id)
            a.maxDevices?.let { account.maxDevices = it }
            a.businesses.forEach { b ->
                val business = createBusiness(account, b.name ?: a.name, b.shop, b.shopStatus, id = b.id)
                b.planValidUntil?.let { planValidUntil["business:${business.id}"] = it }
                b.staff.forEach { m ->
                    StaffMember(newId(), business.id, m.name, m.phone.trim(), m.accessEnabled, m.permissions).also { staff[it.id] = it }
                        .also { member -> m.planValidUntil?.let { planValidUntil["staff:${member.id}"] = it } }
                }
            }
        }
    }

    companion object {
        const val MAX_OTP_ATTEMPTS = 5
        const val TEMP_TOKEN_SECONDS = 15 * 60L
        private val random = SecureRandom()
        private val counter = AtomicLong(random.nextInt(0xFFFFFF).toLong())

        /** A 24-hex id shaped like the database ids the app is used to. */
        fun newId(): String =
            "%08x%016x".format(Instant.now().epochSecond, counter.incrementAndGet())

        fun newToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        fun fromSeedFile(file: File): Store {
            if (!file.isFile) {
                println("[stub] no seed file at ${file.absolutePath}; starting empty")
                return Store()
            }
            val seed = stubJson.decodeFromString(SeedFile.serializer(), file.readText())
            return Store(seed.settings).apply { loadSeed(seed) }
        }
    }
}
