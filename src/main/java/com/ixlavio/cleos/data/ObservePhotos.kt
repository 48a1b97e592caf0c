package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps each settings update to the album photos of the TA phone profile, as album photo entities. */
fun observePhotos(settings: Flow<AppSettings>): Flow<List<WorldAlbumPhotoEntity>> =
  settings.map { current ->
    TaPhoneProfiles.forTa(current.taPhones, -1L)
      .albumPhotos
      .map { it.toWorldAlbumPhotoEntity() }
  }
