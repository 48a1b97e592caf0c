/*
 * Holds the fixed catalogue of memory kinds as one object: a list of five Kind records whose
 * position sets the order of header sections, plus size limits for entries, summaries, names and
 * batches. Every lookup scans that list by key, so of checks an incoming kind string and order
 * ranks keys for sorting, with unknown keys placed after all known ones.
 */
package com.ixlavio.cleos.ai

/**
 * 记忆的种类，全在这一个地方定：
 *
 *  - **发出去**：[order] 定头部几段的次序，标题写 [Kind.heading]。
 *  - **存进来**：[of]/[all] 校验 ta 喊的 kind，[Kind.help] 教 ta 什么该记。
 *
 * 五样：
 *   - **对方**：`profile`（基本情况）、`interest`（在意的事）、`recent`（最近的情况）、`rapport`（相处方式）；
 *   - **ta 自己**：`self`（关于你自己）。
 */
object MemoryKinds {

    /** 一种记忆对 ta 挂什么名、该记什么。 */
    data class Kind(
        val key: String,
        /** 标题。 */
        val heading: String,
        /** 条目前缀（「你在意的事」）。 */
        val label: String,
        /** 教 ta 该不该记，以及怎么存：写具体行为、别写标签。 */
        val help: String,
    )

    /** 每种记忆最多几条。 */
    const val PER_KIND = 10

    /** 条目正文的软上限（字）。 */
    const val DETAIL_MAX = 300

    /** 单次入库的条数上限。 */
    const val DETAILS = 30

    /** 单条摘要的软上限（字）。 */
    const val SUMMARY_MAX = 120

    /** 名字长度上限。 */
    const val NAME_MAX = 30

    /** 次序 = 头部段的排法。对方的在前、ta 自己的在后——先认人，再认自己。 */
    val all = listOf(
        Kind(
            key = "profile",
            heading = "对方的基本情况",
            label = "关于你",
            help = "名字、怎么称呼对方、基本情况。几乎不变的那些。",
        ),
        Kind(
            key = "interest",
            heading = "对方在意的事",
            label = "你在意的事",
            help = "在意的事：兴趣、正在做的事、反复提起的东西。",
        ),
        Kind(
            key = "recent",
            heading = "对方最近的情况",
            label = "你最近的情况",
            help = "近期状况。会过期：过时了要改写或删掉，别留着变成假话。",
        ),
        Kind(
            key = "rapport",
            heading = "对方希望你怎么相处",
            label = "相处方式",
            help = "对方说过希望你怎么对待对方。写具体行为（「不喜欢被反问」），不写性格判断（「是个理性的人」）：那是标签，你会去演它。",
        ),
        Kind(
            key = "self",
            heading = "关于你自己",
            label = "TA 自己的事",
            help = "你自己的事：做过什么、发现了自己什么、改过哪个判断。写经历，不写自我标签（「我是个细心的助手」）：那是角色，你会去演它。",
        ),
    )

    /**
     * Returns the first Kind whose key matches exactly, or null for a null, unknown or differently
     * cased key, so callers can reject a kind they don't recognise; for example "Profile" yields
     * null while "profile" yields the first entry.
     */
    fun of(key: String?): Kind? = all.firstOrNull { it.key == key }

    /** 种类的次序：头部段按它排；不认识的 key 排在最后。 */
    fun order(key: String): Int = all.indexOfFirst { it.key == key }.let { if (it < 0) all.size else it }
}
