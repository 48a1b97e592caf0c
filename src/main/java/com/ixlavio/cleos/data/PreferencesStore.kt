package com.ixlavio.cleos.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** One store per file: DataStore allows a single active instance per file in a process. */
private val stores = ConcurrentHashMap<File, DataStore<Preferences>>()

internal fun preferencesStore(file: File): DataStore<Preferences> =
    stores.computeIfAbsent(file) { PreferenceDataStoreFactory.create { it } }
