/*
 * Turns saved id lists into complete, duplicate-free orderings of home cards and apps, and offers
 * index-checked move and swap helpers that return a new list for reordering.
 */
package com.ixlavio.cleos.ui.phone

/**
 * Resolves PhoneHome's user-controlled layout order. Unknown or duplicate
 * saved ids are ignored, and any card or app missing from the saved order is
 * appended in its default order.
 */
object PhoneHomeLayoutOrder {
    const val CARD_HERO = "hero"
    const val CARD_WEATHER = "weather"
    const val CARD_MINI = "mini"
    val DEFAULT_CARDS: List<String> = listOf(CARD_HERO, CARD_WEATHER, CARD_MINI)

    fun resolveCards(saved: List<String>): List<String> {
        val kept = saved.filter { it in DEFAULT_CARDS }.distinct()
        return kept + DEFAULT_CARDS.filterNot { it in kept }
    }

    fun resolveApps(saved: List<String>, available: List<PhoneApp>): List<PhoneApp> {
        val byName = available.associateBy { it.name }
        // Saved names with no matching available app are dropped, and associateBy keeps the last
        // app when two share a name.
        val kept = saved.mapNotNull(byName::get).distinct()
        // Example: saved [b, x, a] with available apps [a, b, c] gives [b, a, c].
        return kept + available.filterNot { it in kept }
    }

    fun <T> moveItem(list: List<T>, fromIndex: Int, toIndex: Int): List<T> {
        // Out-of-range or equal indices return the same list instance unchanged.
        if (fromIndex !in list.indices || toIndex !in list.indices || fromIndex == toIndex) {
            return list
        }
        // Removing and then inserting shifts the items between the indices, so moving index 0 to 2
        // in [a, b, c] gives [b, c, a].
        return list.toMutableList().also { items -> items.add(toIndex, items.removeAt(fromIndex)) }
    }

    fun <T> swapItems(list: List<T>, firstIndex: Int, secondIndex: Int): List<T> {
        if (firstIndex !in list.indices || secondIndex !in list.indices || firstIndex == secondIndex) {
            return list
        }
        return list.toMutableList().also { swapped ->
            val first = swapped[firstIndex]
            swapped[firstIndex] = swapped[secondIndex]
            swapped[secondIndex] = first
        }
    }
}
