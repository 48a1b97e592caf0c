/*
 * Pairs a source Uri and target companion with its sessions and imported string set.
 */
package com.ixlavio.cleos.data

import android.net.Uri

data class DeepSeekPreview(val uri: Uri, val companionId: Long, val companionName: String, val sessions: List<DeepSeekSession>, val imported: Set<String>)
