package com.ixlavio.cleos.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * API keys (one per endpoint base URL) and other secrets, in the app's private no-backup
 * directory, so they never leave the device with a system backup.
 */
class SecretStore(context: Context) {
    private val store = preferencesStore(File(context.noBackupFilesDir, "secrets.preferences_pb"))

    /** The single key of the versions before the roster. */
    private val legacyKey = stringPreferencesKey("api_key")

    /** Base URLs that differ only in surrounding blanks or a trailing slash share one key. */
    private fun keyOf(baseUrl: String) = stringPreferencesKey("key:" + baseUrl.trim().trimEnd('/'))

    private fun secretOf(name: String) = stringPreferencesKey("secret:$name")

    fun secret(name: String): Flow<String?> = store.data.map { it[secretOf(name)] }

    /** A null value removes the secret. */
    suspend fun setSecret(name: String, value: String?) {
        store.edit { if (value == null) it.remove(secretOf(name)) else it[secretOf(name)] = value }
    }

    suspend fun key(baseUrl: String): String? = store.data.first()[keyOf(baseUrl)]

    /** A null or blank key removes the endpoint's key. */
    suspend fun setKey(baseUrl: String, key: String?) {
        store.edit { if (key.isNullOrBlank()) it.remove(keyOf(baseUrl)) else it[keyOf(baseUrl)] = key.trim() }
    }

    fun hasKey(provider: String): Flow<Boolean> = store.data.map { !it[keyOf(provider)].isNullOrBlank() }

    /** Moves the old single key to [baseUrl] unless that endpoint already has one. */
    suspend fun adoptLegacyKey(baseUrl: String) {
        store.edit {
            val legacy = it[legacyKey] ?: return@edit
            if (it[keyOf(baseUrl)].isNullOrBlank()) it[keyOf(baseUrl)] = legacy
            it.remove(legacyKey)
        }
    }
}
