/*
 * Keeps the subscription session (hub URL, device id, token and last fetched bootstrap) in a
 * StateFlow mirrored to the secret store, and drives the hub's login, refresh and redeem calls.
 * Most state changes go through persist, which updates the flow and then writes the serialized
 * state under one secret key; loadPersisted runs once from init on the given scope. Requests pass
 * through postJson or getJson on the IO dispatcher into executeJson, which parses the body and
 * raises IllegalStateException on failure. A received bootstrap is pushed by applyManagedConfig
 * into the relay key, model profiles, every companion row and per-companion vision settings when
 * managed mode is on.
 */
package com.ixlavio.cleos.data

import android.os.Build
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The clock supplies lastSyncedAt in milliseconds; http is only a base for a client with its own
 * timeouts.
 */
class SubscriptionService(
    http: OkHttpClient,
    private val secrets: SecretStore,
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val modelProfiles: ModelProfiles,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The 30 s call timeout bounds the whole exchange, so it can end a slow call before the
    // separate read timeout does.
    private val client = http.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    // ignoreUnknownKeys lets hub responses carry fields the bootstrap class lacks; encodeDefaults
    // writes default-valued fields into the stored state too.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Holds a default SubscriptionState until loadPersisted finishes, so callers acting right
    // after construction may see that default.
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()
    /** 暂存待核销的卡密，由 consumeRedeemCode 取出 */
    val pendingRedeemCode = MutableStateFlow<String?>(null)

    init {
        // Launched, not awaited: the constructor returns before the stored state has been read.
        scope.launch { loadPersisted() }
    }

    private suspend fun loadPersisted() {
        val raw = secrets.secret(SECRET_KEY).first()
        // Missing or undecodable JSON falls back to a fresh state instead of failing.
        val loaded = raw?.let {
            runCatching {
                json.decodeFromString(SubscriptionState.serializer(), it)
            }.getOrNull()
        } ?: SubscriptionState()
        val deviceId = loaded.deviceId.ifBlank { UUID.randomUUID().toString() }
        val normalized = loaded.copy(
            hubUrl = SubscriptionRules.normalizeHubUrl(loaded.hubUrl).ifBlank { "https://subscription.example" },
            deviceId = deviceId,
        )
        _state.value = normalized
        // Writes back only when something changed, e.g. a stored state with a blank deviceId gets
        // a new UUID and is saved so later launches reuse it.
        if (normalized != loaded) persist(normalized)
    }

    private suspend fun persist(next: SubscriptionState) {
        // The flow moves first, so if setSecret throws, memory already holds the new state while
        // storage keeps the old one.
        _state.value = next
        secrets.setSecret(
            SECRET_KEY,
            json.encodeToString(SubscriptionState.serializer(), next),
        )
    }

    fun queueRedeemCode(code: String?) {
        // Locale.ROOT keeps case mapping independent of the device locale; null or blank input
        // leaves any queued code untouched.
        val clean = code?.trim()?.uppercase(java.util.Locale.ROOT)
        if (!clean.isNullOrEmpty()) pendingRedeemCode.value = clean
    }

    // Read-and-clear: after one call returns a code, the next returns null until queueRedeemCode
    // runs again.
    fun consumeRedeemCode(): String? {
        val value = pendingRedeemCode.value
        pendingRedeemCode.value = null
        return value
    }

    suspend fun setHubUrl(rawUrl: String) {
        // Stored even when normalization yields blank; requireHubUrl rejects that later.
        val next = SubscriptionRules.normalizeHubUrl(rawUrl)
        persist(_state.value.copy(hubUrl = next))
    }

    suspend fun setManagedMode(enabled: Boolean) {
        val next = _state.value.copy(managedMode = enabled)
        persist(next)
        // Enabling applies the cached bootstrap at once; disabling does not undo config applied
        // earlier.
        val bootstrap = next.bootstrap
        if (enabled && bootstrap != null) applyManagedConfig(bootstrap)
    }

    suspend fun sendCode(email: String) {
        val base = requireHubUrl()
        val cleanEmail = email.trim()
        // The only check is an '@'; the response body is ignored.
        require(cleanEmail.contains("@")) { "请输入正确的邮箱地址" }
        postJson(
            "$base/app/auth/send-code",
            buildJsonObject { put("email", cleanEmail) },
        )
    }

    suspend fun verifyLogin(email: String, code: String): SubscriptionBootstrap {
        val base = requireHubUrl()
        val current = _state.value
        // Uses the stored id, or a fresh UUID if none is set yet; the id sent is the one persisted
        // below.
        val deviceId = current.deviceId.ifBlank { UUID.randomUUID().toString() }
        // Null Build fields are dropped, the rest joined with a space and cut to 50 characters; an
        // empty result becomes "Android".
        val deviceName = listOfNotNull(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim().take(50)
            .ifEmpty { "Android" }
        val res = postJson(
            "$base/app/auth/verify",
            buildJsonObject {
                put("email", email.trim())
                put("code", code.trim())
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            },
        )
        // A missing or non-primitive token becomes empty, which refreshBootstrap and redeemCard
        // then reject.
        val token = (res["token"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Throws IllegalStateException before anything is persisted when the response has no
        // bootstrap.
        val bootstrapEl = res["bootstrap"] ?: error("")
        // The element is re-serialized to text and decoded as a SubscriptionBootstrap.
        val bootstrap = json.decodeFromString<SubscriptionBootstrap>(bootstrapEl.toString())
        val next = current.copy(
            hubUrl = base,
            token = token,
            bootstrap = bootstrap,
            deviceId = deviceId,
            lastSyncedAt = clock(),
        )
        persist(next)
        if (next.managedMode) applyManagedConfig(bootstrap)
        return bootstrap
    }

    suspend fun refreshBootstrap(): SubscriptionBootstrap {
        val base = requireHubUrl()
        val current = _state.value
        // Needs a token from a prior verifyLogin.
        if (current.token.isBlank()) throw IllegalArgumentException("")
        val res = getJson("$base/app/bootstrap", current.token)
        // Here the whole response is the bootstrap, unlike verify and redeem, which nest it under
        // a key.
        val bootstrap = json.decodeFromString<SubscriptionBootstrap>(res.toString())
        val next = current.copy(bootstrap = bootstrap, lastSyncedAt = clock())
        persist(next)
        if (next.managedMode) applyManagedConfig(bootstrap)
        return bootstrap
    }

    /** 在已登录订阅下核销卡密，成功后把新的 bootstrap 写入并套用 */
    suspend fun redeemCard(rawCode: String): SubscriptionBootstrap {
        val base = requireHubUrl()
        val current = _state.value
        if (current.token.isBlank()) throw IllegalArgumentException("")
        val code = rawCode.trim().uppercase(java.util.Locale.ROOT)
        if (code.isEmpty()) throw IllegalArgumentException("")
        val res = postJson(
            "$base/app/redeem",
            buildJsonObject { put("code", code) },
            token = current.token,
        )
        val bootstrapEl = res["bootstrap"] ?: error("")
        val bootstrap = json.decodeFromString<SubscriptionBootstrap>(bootstrapEl.toString())
        // Redeeming forces managed mode on and applies the config unconditionally.
        val next = current.copy(bootstrap = bootstrap, managedMode = true, lastSyncedAt = clock())
        persist(next)
        applyManagedConfig(bootstrap)
        return bootstrap
    }

    suspend fun switchCompanionChatModel(companionId: Long, modelId: String) {
        // Returns quietly without bootstrap, relay URL or key; the key is stored before the row
        // update, and a missing companion is skipped.
        val bootstrap = _state.value.bootstrap ?: return
        val baseUrl = bootstrap.relayBaseUrl.trim().trimEnd('/')
        if (baseUrl.isEmpty() || bootstrap.userApiKey.isBlank()) return
        secrets.setKey(baseUrl, bootstrap.userApiKey)
        db.withTransaction {
            val companion = db.companions().get(companionId) ?: return@withTransaction
            db.companions().update(companion.copy(apiBaseUrl = baseUrl, apiModel = modelId.trim()))
        }
    }

    suspend fun applyManagedConfig(bootstrap: SubscriptionBootstrap) {
        // Trailing slashes are trimmed so the key is stored under the same URL the companions get.
        val baseUrl = bootstrap.relayBaseUrl.trim().trimEnd('/')
        if (baseUrl.isEmpty() || bootstrap.userApiKey.isBlank()) return
        secrets.setKey(baseUrl, bootstrap.userApiKey)
        val models = bootstrap.chatModels
        // Picks the first model flagged default, else the first model, else an empty string.
        val defaultChatModel = models.firstOrNull { it.isDefault }?.id
            ?: models.firstOrNull()?.id
            ?: ""
        val allowedIds = models.map { it.id }.toSet()
        models.forEach {
            // A failing profile save is swallowed so the rest and the companion update still run.
            runCatching {
                modelProfiles.save(baseUrl, it.id, "${it.label}")
            }
        }

        // Read before the transaction; the same list also drives the phone settings below.
        val companions = db.companions().all()
        db.withTransaction {
            val dao = db.companions()
            companions.forEach { ta ->
                val currentModel = ta.apiModel.trim()
                // Example: models a and b, default b; a companion on "c" or blank gets b, one on "
                // a " keeps "a". With no models every companion gets "".
                val updatedModel = if (currentModel.isBlank() || currentModel !in allowedIds) {
                    defaultChatModel
                } else currentModel
                dao.update(ta.copy(apiBaseUrl = baseUrl, apiModel = updatedModel))
            }
        }

        // Vision counts as on only when enabled and a non-blank model is given.
        val visionOn = bootstrap.visionModel.enabled && bootstrap.visionModel.model.isNotBlank()
        val visionModel = bootstrap.visionModel.model.trim()
        settings.update { current ->
            val nextPhones = current.taPhones.toMutableMap()
            companions.forEach { ta ->
                val profile = TaPhoneProfiles.forTa(nextPhones, ta.id)
                nextPhones[ta.id.toString()] = profile
                    .setVisionModelOn(visionOn)
                    .setVisionEndpoint(
                        if (visionOn) baseUrl else profile.visionApiBaseUrl,
                        if (visionOn) visionModel else profile.visionApiModel,
                    )
            }
            current.copy(taPhones = nextPhones)
        }
    }

    // Keeps hubUrl, deviceId and managedMode, so the next login reuses the same device id.
    suspend fun logout() {
        persist(
            _state.value.copy(
                token = "",
                bootstrap = null,
                lastSyncedAt = 0,
            ),
        )
    }

    private fun requireHubUrl(): String {
        val base = SubscriptionRules.normalizeHubUrl(_state.value.hubUrl)
        if (base.isBlank()) throw IllegalArgumentException("")
        return base
    }

    private suspend fun getJson(url: String, token: String): JsonObject = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        executeJson(req)
    }

    private suspend fun postJson(
        url: String,
        body: JsonObject,
        token: String? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        executeJson(builder.build())
    }

    private fun executeJson(req: Request): JsonObject {
        try {
            // use closes the response; the body is read as text first so an error payload can
            // still be parsed.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val payload = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                if (!resp.isSuccessful) {
                    // The message comes from the error field, else from the status code.
                    val msg = (payload?.get("error") as? JsonPrimitive)?.contentOrNull
                        ?: "${resp.code})"
                    if (resp.code == 401 || resp.code == 403) {
                        // Clears token and bootstrap in memory only; storage keeps them until the
                        // next persist.
                        _state.value = _state.value.copy(token = "", bootstrap = null)
                    }
                    error(msg)
                }
                // A successful empty or non-object body yields an empty object, so callers see
                // missing keys rather than a parse error.
                return payload ?: JsonObject(emptyMap())
            }
        } catch (e: IOException) {
            // Network failures are rethrown as IllegalStateException, the same type as hub errors.
            throw IllegalStateException("${e.message ?: ""}", e)
        }
    }

    private companion object {
        /**
         * The whole serialized state lives under this one key.
         */
        const val SECRET_KEY = "subscription_state"
    }
}
