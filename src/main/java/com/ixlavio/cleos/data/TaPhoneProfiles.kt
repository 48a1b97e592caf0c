package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.TodoEntity

object TaPhoneProfiles {
    const val MAX_SIGNATURE = 60
    const val MAX_DISMISSED_NOTIFICATIONS = 32
    const val MAX_MOOD_STATE = 120
    /** 自我认知软上限。 */
    const val MAX_SELF_IDENTITY = 2000
    /** "他为什么打开你手机"短句。 */
    const val MAX_ACCESS_REASON = 48
    const val MAX_PINNED_CARDS = 16
    /**
     * This is 30 minutes in milliseconds.
     */
    const val PASSCODE_UNLOCK_TTL_MS = 1800000L
    const val THEME_COUNT = 6
    /** 4 位数字密码。 */
    private val PASSCODE_REGEX = Regex("^\\d{4}$")

    fun isValidPasscode(code: String?): Boolean =
        code != null && PASSCODE_REGEX.matches(code)

    /**
     * A missing key returns a default profile, so callers never receive null.
     */
    fun forTa(map: Map<String, TaPhoneProfile>, taId: Long): TaPhoneProfile =
        map[taId.toString()]?.normalized() ?: TaPhoneProfile()

    /** 所有 TA 手机引用的本地图片文件名。 */
    fun files(map: Map<String, TaPhoneProfile>): List<String> {
        return map.values.flatMap { profile ->
            sequenceOf(profile.wallpaper, profile.listenCustomBackground)
                .mapNotNull { UserAvatars.filename(it) }
                .plus(profile.albumPhotos.asSequence().map { it.file })
        }
    }

    /** 所有 TA ownedTodoIds 的并集，给"U 视角"todo 过滤用。 */
    fun allTaTodoIds(map: Map<String, TaPhoneProfile>): Set<Long> =
        map.entries
            .asSequence()
            .filter { (key, _) -> (key.toLongOrNull() ?: 0L) > 0L }
            .flatMap { it.value.ownedTodoIds.asSequence() }
            .toSet()

    /**
     * 按入参过滤 todos：
     * - null scope：不过滤（U 自己看）
     * - ≤0 scope：U 视角，把分配给任一 TA 的 todo 隐藏
     * - >0 scope：TA 视角，只留该 TA ownedTodoIds 里的
     */
    fun filterTodos(
        todos: List<TodoEntity>,
        taPhones: Map<String, TaPhoneProfile>,
        scopeCompanionId: Long?
    ): List<TodoEntity> = when {
        scopeCompanionId == null -> todos
        scopeCompanionId <= 0L -> {
            val taIds = allTaTodoIds(taPhones)
            todos.filterNot { it.id in taIds }
        }
        else -> {
            val ids = forTa(taPhones, scopeCompanionId).ownedTodoIds
            todos.filter { it.id in ids }
        }
    }
}
