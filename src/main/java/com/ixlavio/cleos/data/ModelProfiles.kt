/*
 * Keeps model profiles as one encoded string in a secret store, exposing two filtered views and
 * funnelling every edit through a locked read-modify-write. Deletes only flag entries as
 * forgotten, so they stay in the stored blob.
 */
package com.ixlavio.cleos.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Secret-backed persistence for model history and manually-saved profiles. */
class ModelProfiles internal constructor(
    private val read: () -> Flow<String?>,
    private val write: suspend (String) -> Unit,
) {
    /**
     * Reads and writes share the single "model_profiles" key.
     */
    constructor(secrets: SecretStore) : this(
        read = { secrets.secret("model_profiles") },
        write = { secrets.setSecret("model_profiles", it) },
    )

    val profiles: Flow<List<ModelProfile>> = read().map { ModelProfileRules.decode(it).filter { p -> p.isUserSaved && !p.forgotten } }
    val legacy: Flow<List<ModelProfile>> = read().map { ModelProfileRules.decode(it).filter { p -> !p.isUserSaved && !p.forgotten } }

    suspend fun save(url: String, model: String, name: String? = null): Unit =
        change { ModelProfileRules.saved(it, url, model, name) }

    suspend fun rename(id: String, name: String) {
        require(name.isNotBlank()) { "名称不能为空" }
        // Renaming also sets userSaved, moving a legacy entry into profiles; the name is trimmed,
        // then cut to 64 characters. An unknown id still rewrites the unchanged list.
        change { items -> items.map { if (it.id == id) it.copy(name = name.trim().take(64), userSaved = true) else it } }
    }

    suspend fun delete(id: String) =
        change { items -> items.map { if (it.id == id) it.copy(forgotten = true) else it } }

    private val mutex = Mutex()
    /** Keep one combined blob coherent under concurrent profile writes. */
    private suspend fun change(transform: (List<ModelProfile>) -> List<ModelProfile>) {
        // Serializes changes so one writer cannot overwrite another's decoded snapshot.
        mutex.withLock {
            val current = ModelProfileRules.decode(read().first())
            write(ModelProfileRules.encode(transform(current)))
        }
    }
}
