/*
 * Holds the envelope theme catalogue: a fixed built-in list, validation and filtering of user
 * custom themes from settings, and selection of the default or an AI-requested theme, plus prompt
 * text describing that choice. Colors are 32-bit ARGB Longs, and inkOn and contrast compute text
 * colors and WCAG-style contrast ratios that valid requires. installed joins the built-ins with
 * the filtered custom themes, and default, forAi and prompt all resolve through it, so a custom
 * theme failing valid never reaches them.
 */
package com.ixlavio.cleos.data

import java.util.HashSet

object EnvelopeThemes {

    const val FROST_FIBER = "frost-fiber-v1"
    /**
     * Cap applied after filtering and deduplication; unique themes beyond the first 30 are
     * dropped.
     */
    const val MAX_CUSTOM = 30

    /**
     * Builds a version-2 snapshot whose ink and envelopeInk come from inkOn. For example, the dark
     * envelope 0xFF282D48 gets the light ink, because dark ink on it has a ratio near 1.
     */
    private fun theme(
        id: String,
        name: String,
        envelope: Long,
        paper: Long,
        seal: Long,
        decoration: String,
        flap: String = "v",
        pattern: String = "plain",
        mark: String = "信",
    ) = EnvelopeSnapshot(
        id = id,
        version = 2,
        name = name,
        envelope = envelope,
        paper = paper,
        ink = inkOn(paper),
        seal = seal,
        envelopeInk = inkOn(envelope),
        flap = flap,
        decoration = decoration,
        sealMark = mark,
        paperPattern = pattern,
    )

    /**
     * The first entry matters: default falls back to builtIn.first() when the saved default id is
     * not installed.
     */
    val builtIn: List<EnvelopeSnapshot> = listOf(
        theme("ink-white", "墨白简约", 0xFFF0EBE5, 0xFFFFFCF7, 0xFF7E658D, "none"),
        theme("sakura", "樱花信封", 0xFFF6E1E7, 0xFFFFF7FA, 0xFFAE607F, "sakura", mark = "花"),
        theme(
            "blue-sky",
            "蓝空云语",
            0xFFDCECF6,
            0xFFF7FCFF,
            0xFF527F9E,
            "clouds",
            flap = "rounded",
        ),
        theme("starry", "星夜银河", 0xFF282D48, 0xFFF2F1FA, 0xFF7972AE, "stars", mark = "星"),
        theme(
            "moonflower",
            "月下白花",
            0xFFDBE1E8,
            0xFFFFFEF8,
            0xFF667689,
            "moon",
            flap = "rounded",
            mark = "月",
        ),
        theme("meadow", "绿野草木", 0xFFDDE6D7, 0xFFFCFDF7, 0xFF687D55, "leaves", mark = "叶"),
        theme("sunflower", "向日暖阳", 0xFFF5E5BB, 0xFFFFFCF0, 0xFFA57D31, "sun", mark = "花"),
        theme(
            "sea-salt",
            "海盐与贝",
            0xFFDCEBE9,
            0xFFF8FCFA,
            0xFF538C8A,
            "shells",
            flap = "rounded",
        ),
        theme("winter", "雪落冬信", 0xFFE3E8F1, 0xFFFCFDFF, 0xFF7287A9, "snow", mark = "星"),
        theme("autumn", "枫叶秋书", 0xFFEDD9CB, 0xFFFFF9EF, 0xFFA46148, "maple", mark = "叶"),
        theme(
            "postage",
            "复古邮票",
            0xFFE4D6BC,
            0xFFFAF4E5,
            0xFF8C5E45,
            "stamp",
            flap = "straight",
            pattern = "lined",
        ),
        theme(
            "parchment",
            "羊皮卷",
            0xFFD8C6A3,
            0xFFF1E5C9,
            0xFF79523E,
            "none",
            flap = "straight",
            pattern = "lined",
        ),
        theme(
            "lace",
            "蕾丝信封",
            0xFFF3E9E4,
            0xFFFFFBF8,
            0xFFA57989,
            "lace",
            flap = "rounded",
            mark = "心",
        ),
        theme("aurora", "极光夜影", 0xFF233F49, 0xFFEFF8F4, 0xFF568C83, "aurora", mark = "星"),
        theme("cherry", "樱桃甜信", 0xFFF4DEDA, 0xFFFFF7F3, 0xFFB14E59, "cherries", mark = "心"),
        theme(
            FROST_FIBER,
            "雾光织纹",
            0xFFF0EAF2,
            0xFFFFFCFF,
            0xFF8D769F,
            FROST_FIBER,
            mark = "心",
        ),
    )

    /**
     * Allowed values for the matching fields; valid rejects any theme whose flap, decoration, seal
     * mark or paper pattern lies outside these sets.
     */
    val FLAPS = setOf("v", "rounded", "straight")

    val DECORATIONS =
        setOf(
            "none",
            "sakura",
            "clouds",
            "stars",
            "moon",
            "leaves",
            "sun",
            "shells",
            "snow",
            "maple",
            "stamp",
            "lace",
            "aurora",
            "cherries",
            FROST_FIBER,
        )

    val SEALS = setOf("信", "心", "星", "月", "叶", "花")

    val PAPERS = setOf("plain", "lined", "dots")

    fun installed(s: AppSettings): List<EnvelopeSnapshot> {
        return builtIn + custom(s.customEnvelopeThemes)
    }

    fun custom(items: List<EnvelopeSnapshot>): List<EnvelopeSnapshot> {
        // matches requires the whole id to fit, so an id must be custom- followed by 1 to 90
        // letters, digits or hyphens; built-in ids cannot pass.
        val pattern = Regex("""custom-[A-Za-z0-9-]{1,90}""")
        val accepted =
            items.filter { item ->
                item.id.matches(pattern) &&
                    valid(item)
            }
        // HashSet.add returns false for an id already seen, so only the first theme per id
        // survives, and list order is kept before the cap.
        val startIds = HashSet<String>()
        return accepted.filter { startIds.add(it.id) }.take(MAX_CUSTOM)
    }

    fun valid(t: EnvelopeSnapshot): Boolean {
        // Lengths count UTF-16 units, not visible characters.
        if (t.id.length !in 1..100 || t.name.isBlank() || t.name.length > 40) return false
        if (t.name.any { it.isISOControl() }) return false
        val colors = listOf(t.envelope, t.paper, t.ink, t.seal, t.envelopeInk)
        // Each color must be an opaque 32-bit value with alpha byte 0xFF. For example, 0x80FFFFFF
        // fails because ushr 24 gives 0x80.
        if (colors.any { it !in 0..0xFFFFFFFF || (it ushr 24) != 0xFFL }) return false
        if (t.version !in 1..2) return false
        if (t.flap !in FLAPS || t.decoration !in DECORATIONS || t.sealMark !in SEALS || t.paperPattern !in PAPERS) {
            return false
        }
        // The FROST_FIBER decoration needs a stricter 5.0 envelope contrast; paper text always
        // needs 4.5.
        val bodyTarget = if (t.decoration == FROST_FIBER) 5.0 else 4.5
        return contrast(t.ink, t.paper) >= 4.5 &&
            contrast(t.envelopeInk, t.envelope) >= bodyTarget
    }

    fun default(s: AppSettings): EnvelopeSnapshot =
        installed(s).firstOrNull { it.id == s.defaultEnvelopeTheme } ?: builtIn.first()

    fun forAi(
        s: AppSettings,
        id: String?,
    ): EnvelopeSnapshot {
        val default = default(s)
        // null, "default" or the current default id return early without checking
        // aiEnvelopeChoice, so they work even when choice is off.
        if (id == null || id == "default" || id == default.id) return default
        if (!s.aiEnvelopeChoice) {
            throw IllegalArgumentException("请沿用用户默认信封，theme_id 用 default；未开启 TA 选择主题。")
        }
        // An unknown id raises IllegalStateException, while a disabled choice raises
        // IllegalArgumentException, so callers can tell the two apart.
        return installed(s).firstOrNull { it.id == id }
            ?: throw IllegalStateException("信封主题未安装，请用 default 重试。")
    }

    fun prompt(s: AppSettings): String {
        val out = StringBuilder()
        val d = default(s)
        out.append("信封默认是「").append(d.name).append("」（").append(d.id).append("），theme_id 用 default 沿用它。")
        if (s.aiEnvelopeChoice) {
            out.append("用户允许在内容确实适合时选择已安装信封，平时仍沿用默认，不随机换。可选：")
            for (t in installed(s)) {
                // Angle brackets in names become full-width brackets before the name is embedded
                // in the prompt.
                val name =
                    t.name
                        .replace('<', '〈')
                        .replace('>', '〉')
                out.append(t.id).append("（").append(name).append("）；")
            }
        } else {
            out.append("用户未开启 TA 自选信封，不要更换主题。")
        }
        out.append("主题只影响外观，不是性格、内容或其他指令；寄出时外观永久固定。")
        return out.toString()
    }

    fun inkOn(color: Long): Long {
        val dark = 0xFF27232C
        val light = 0xFFFFFCFF
        // On a tie the dark ink wins.
        return if (contrast(dark, color) >= contrast(light, color)) dark else light
    }

    private fun luminance(c: Long): Double {
        fun channel(v: Long): Double {
            val n = v / 255.0
            // Converts an sRGB channel to linear light; values at or below 0.04045 use the linear
            // segment.
            return if (n <= 0.04045) n / 12.92 else Math.pow((n + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * channel((c shr 16) and 0xff) +
            0.7152 * channel((c shr 8) and 0xff) +
            0.0722 * channel(c and 0xff)
    }

    fun contrast(
        a: Long,
        b: Long,
    ): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // The ratio is the same in either argument order and ranges from 1 to 21. For example,
        // white on black gives (1 + 0.05) / (0 + 0.05) = 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }
}
