/*
 * Fuses a lexical and a vector ranking of document keys into one list of recall hits: each key's
 * reciprocal-rank terms from both lists are summed and scaled by a recency factor from its
 * document's timestamp. The hits are then sorted by score and capped at between 1 and 20.
 */
package com.ixlavio.cleos.ai

import kotlin.math.exp

object HybridRanker {
  /**
   * With this constant the top rank contributes weight/61 and the tenth weight/70, so position
   * within one list shifts scores only gently.
   */
  private const val RRF_K = 60.0

  /** Merges lexical and vector rankings by weighted reciprocal rank fusion with a small recency boost. */
  fun fuse(
    lexicalOrderedKeys: List<String>,
    vectorOrderedKeys: List<String>,
    docsByKey: Map<String, RecallDoc>,
    nowMs: Long,
    limit: Int,
    lexicalWeight: Double = 1.05,
    vectorWeight: Double = 1.0,
  ): List<RecallHit> {
    val scores = linkedMapOf<String, Double>()
    val sources = linkedMapOf<String, MutableSet<String>>()

    lexicalOrderedKeys.forEachIndexed { rank, key ->
      scores[key] = (scores[key] ?: 0.0) + lexicalWeight / (RRF_K + rank + 1)
      sources.getOrPut(key) { linkedSetOf() }.add("lexical")
    }
    vectorOrderedKeys.forEachIndexed { rank, key ->
      scores[key] = (scores[key] ?: 0.0) + vectorWeight / (RRF_K + rank + 1)
      sources.getOrPut(key) { linkedSetOf() }.add("vector")
    }

    return scores
      .mapNotNull { (key, rrf) ->
        val doc = docsByKey[key] ?: return@mapNotNull null
        // Timestamps later than nowMs clamp to age zero and so get the full 8% boost.
        val ageDays = (nowMs - doc.timestampMs).coerceAtLeast(0) / 86_400_000.0
        // Up to 8% boost, decaying with age.
        val recencyFactor = 1.0 + exp(-ageDays / 60.0) * 0.08
        // A key found in both lists is tagged hybrid; otherwise it takes the name of its single
        // source.
        RecallHit(doc, rrf * recencyFactor, when (sources[key]?.size ?: 0) {
          2 -> "hybrid"
          else -> sources[key]?.firstOrNull() ?: "hybrid"
        })
      }
      .sortedByDescending { it.score }
      .take(limit.coerceIn(1, 20))
  }
}
