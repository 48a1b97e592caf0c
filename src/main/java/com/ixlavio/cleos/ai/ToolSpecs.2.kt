/*
 * Holds the metadata for every tool the assistant can call. Each ToolSpec pairs a wire name with
 * the set of ToolGroup switches that govern it, a display name, a model-facing description and a
 * parameter schema built from prop entries. Single actions are defined first as private vals, and
 * merged specs then bundle several of them under one topical name. Kotlin initializes object
 * properties in declaration order, so every merged spec and the final lists must come after the
 * vals they reference. SENT and all are the only public members; everything else is reached
 * through all.
 */
package com.ixlavio.cleos.ai

/**
 * 所有工具的元数据：名称、所属开关分组、显示名、描述与参数 schema。
 */
object ToolSpecs {

    /** 发出后的固定回执。 */
    const val SENT = "已发出。"

    /** 画快速图：Canvas 代码。 */
    private val drawCodeImage = ToolSpec("draw_code_image", setOf(
        ToolGroup.DrawCode),
        "画快速图",
        "小图表、示意、统计与卡片。需符合 Canvas 代码规范，只能用 Astra 提供的绘图方法和颜色token。",
        schema(required = listOf("title", "code"),
            "title" to prop("string", "图片标题"),
            "code" to prop("string", "必须是完整 Canvas 代码。"),
            "description" to prop("string", "图片描述，可为空")))
    /** 看朋友圈：读取最近动态正文和评论。 */
    private val readFeed = ToolSpec("read_feed", setOf(ToolGroup.Feed),
        "看朋友圈",
        "读取手机里最近的朋友圈动态正文、评论和讨论状态。不返回图片文件或点赞用户名。",
        schema("limit" to prop("integer", "最多读取 1-20 条，默认 10")))

    /** 发朋友圈：只发布正文。 */
    private val publishFeed = ToolSpec("publish_feed", setOf(ToolGroup.Feed), "发朋友圈",
        "只通过手机发布一条朋友圈正文。图片不能由 LLM 提供，不返回图片文件或点赞用户名。",
        schema(required = listOf("text"), "text" to prop("string", "1–300 字正文。")))

    /** 点赞朋友圈：点赞或取消点赞。 */
    private val likeFeed = ToolSpec("like_feed", setOf(ToolGroup.Feed), "点赞朋友圈",
        "给一条朋友圈动态点赞；如果已经点赞，则取消点赞。", schema())
    /** 写朋友圈评论：只写评论；点赞走独立动作。 */
    private val commentFeed = ToolSpec("comment_feed", setOf(ToolGroup.Feed), "写朋友圈评论",
        "发一条真实朋友圈评论。不同时点赞，点赞请单独调用 like_feed。",
        schema(required = listOf("text"),
            "text" to prop("string", "1–120 字评论内容。")))

    /** 待办：新增/查询/更新。 */
    private val addTodo = ToolSpec("add_todo", setOf(ToolGroup.Todo),
        "添加待办", "在手机里添加一条手动待办。", schema(required = listOf("title"),
            "title" to prop("string", "待办标题, 1–40 字"),
            "note" to prop("string", "备注/时间等补充, 可空"),
            "scheduled" to prop("string", "可选, 建议约 ISO 的日期时间 'YYYY-MM-DDTHH:MM', 留空 = 今天的待办"),
            "fixed_time" to prop("string", "可选, 满足间隔的 ISO 日期时间, 受 BackgroundMode.FIXED_TIME 影响")))
    private val listTodos = ToolSpec("list_todos", setOf(
        ToolGroup.Todo), "查看待办",
        "看手机里已有的手动待办(返回各项的 id 供更新用)。from/to 留空=默认展示今天到之后一周。", schema())
    /**
     * Only id is required. The description says only the fields passed take effect, so every other
     * property acts as an optional partial update. The empty descriptions for title and note leave
     * their meaning to the property name.
     */
    private val updateTodo = ToolSpec("update_todo", setOf(
        ToolGroup.Todo), "更新日程 / 待办",
        "改动一项日程或待办的 kind、标题、备注、日期/固定时间或完成状态(返回 id)。传入的字段才生效。",
        schema(required = listOf("id"),
            "id" to prop("string", "calendar_events/todos 返回的 id"),
            "title" to prop("string", ""), "note" to prop("string", ""),
            "date" to prop("string", "YYYY-MM-DD"),
            "time" to prop("string", "HH:MM，热点会在该时间弹出"),
            "scheduled" to prop("string", "YYYY-MM-DDTHH:MM"),
            "fixed_time" to prop("string", "可选, 满足间隔的 ISO 日期时间, 受 BackgroundMode.FIXED_TIME 影响"),
            "done" to prop("string", "记录/搜索完成状态：true 或 false")))
    /** 私密日记：读与写。 */
    private val readDiary = ToolSpec("read_diary", setOf(ToolGroup.Diary),
        "看私密日记", "读取自己写给自己的私密记录(返回 id)。留空 category=全部, limit 默认 10 条(最多 20)。", schema())
    /**
     * body is the one required field. category takes diary, record or scheduled according to its
     * prop text, and scheduled_date applies only when category is scheduled.
     */
    private val writeDiary = ToolSpec("write_diary", setOf(ToolGroup.Diary),
        "写私密日记", "写一条私密记录。category: diary=日记 / record=记录 / scheduled=定时记录。",
        schema(required = listOf("body"),
            "category" to prop("string", "diary/record/scheduled"),
            "body" to prop("string", "具体记录内容，1–600 字。"),
            "scheduled_date" to prop("string", "category=scheduled 时填日期 YYYY-MM-DD；可空")))

    /**
     * Shares the AstraSecret group with requestSecret, so one switch governs both, and neither
     * declares parameters.
     */
    private val shareMySecret = ToolSpec("share_my_secret",
        setOf(ToolGroup.AstraSecret), "分享我的秘密",
        "把自己保留的一个真实秘密安全地推送到当前聊天。仅在刚好合适时点亮。", schema())
    /**
     * Sits in UserSecret rather than AstraSecret, so it is toggled separately from the two secret
     * tools around it. aspect is optional, and leaving it out means all entries.
     */
    private val listSecrets = ToolSpec("list_user_secrets", setOf(ToolGroup.UserSecret),
        "读用户心事", "读取用户主动告诉过你的秘密。可按 aspect 查，也可不传查全部（silent by nature）。",
        schema("aspect" to prop("string", "偏好/忌口/发色 等, 不传=全部")))
    private val requestSecret = ToolSpec("request_secret_from_user",
        setOf(ToolGroup.AstraSecret), "问秘密", "向用户私下询问一个能帮助你们成为真正伴侣的问题。", schema())

    /**
     * content and expect_reply are both required. expect_reply is a boolean that chooses whether
     * the message enters the unanswered pool; id_ability is an optional boolean.
     */
    private val sendMessage = ToolSpec("send_message", setOf(ToolGroup.Message),
        "发消息", "给用户发一句消息(仅私聊下可用, 会变回复气泡发出)。",
        schema(required = listOf("content", "expect_reply"),
            "content" to prop("string", "要说的话"),
            "expect_reply" to prop("boolean",
                "true=你想等用户回复, 这条消息会进未回复 Pool(用户只读时也等他回); "
                    + "false=自言自语/说完就过, 不会纳入未回复。"),
            "id_ability" to prop("boolean", "仅当你觉得做动画气泡演示合适时传。")))

    /** 发送语音需要对应消息的 id。 */
    private val sendVoice = ToolSpec("send_voice", setOf(ToolGroup.Voice),
        "发语音", "为刚刚的一句回应生成一段语音气泡(私聊下可用)。",
        schema(required = listOf("text", "message_id"),
            "text" to prop("string", "要朗读的内容。"),
            "message_id" to prop("string", "对应要送语音的那条消息 id(直接 send_message 返回的)。")))

    private val speaking = setOf("get_self_status", "get_phone_battery",
        "get_phone_usage", "get_app_usage")
    /**
     * Only content is required. The other fields are optional: update_id replaces an existing
     * memory, and the trigger group (when, hint, persistent, mood_type, intensity) controls when
     * the memory re-enters context. intensity is the only property in the object typed number.
     * This val is nested in both recallMemory and createCard.
     */
    private val memory = ToolSpec("save_memory", setOf(ToolGroup.Memory), "记住点事",
        "把值得长期记住的关于用户 / 关系 / 偏好的事实记成一条记忆。",
        schema(required = listOf("content"),
            "content" to prop("string", "要记住的事实, 清晰独立一句。"),
            "category" to prop("string", "user(事实)/lore(故事细节)/project(待办目标)/actionPlan(行动指导)/idea(想法), 缺省 user。"),
            "update_id" to prop("string", "可选：替换指定记忆（优先使用）。"),
            "two_person" to prop("boolean", "可选：true 时写入 TwoPerson；仅在两个人的专属记忆时使用。"),
            "trigger" to prop("string", "可选：会重新进入上下文的触发点。"),
            "when" to prop("string", "触发点 immediate/session/nightly/nap/milestone/random/moodChange。"),
            "hint" to prop("string", "提醒时使用的提示。"),
            "persistent" to prop("boolean", "可选：true 时永久触发。"),
            "relation" to prop("string", "可选关系对象，如 user / 热点 / my。"),
            "prompt" to prop("string", " 待确认的问题。"),
            "mood_type" to prop("string", "为情绪变化触发时必填。"),
            "intensity" to prop("number", "可选激活强度，默认 0。")))
    /** 故事档案只读。 */
    private val lore = ToolSpec("list_lore", setOf(
        ToolGroup.Lore), "看故事档案",
        "列出故事/世界档案条目。传 topic 只列该专题, 不传列全部。", schema())
    /**
     * Shares the Letters group with writeInstantLetter, so one switch enables both reading and
     * writing letters. Both specs are also nested in recallMemory.
     */
    private val readLetters = ToolSpec("read_letters",
        setOf(ToolGroup.Letters), "看来信", "阅读用户直接交给你的真实来信。当前页在回复一部分前，不应同时执行其它系统动作。", schema())
    /**
     * content is the only property and is required; its description sets a length range of 1 to
     * 600 characters.
     */
    private val writeInstantLetter = ToolSpec("write_instant_letter",
        setOf(ToolGroup.Letters), "写来信",
        "以你自己的姿态给用户立刻写一封信。必须让用户一眼看出这是你的信。",
        schema(required = listOf("content"),
            "content" to prop("string", "1–600 字来信内容，长度按情绪适当调节。")))

    /**
     * Takes no parameters and is listed only in primarySpecs, never inside a merged spec.
     */
    private val setMyAvatar = ToolSpec("set_my_avatar", setOf(ToolGroup.Avatar), "更换头像",
        "根据当前心情、人设和关系变化，为自己挑选一张头像，并写下一句独特心情签名。必须由你亲自调用来决定每一次的表达。", schema())

    /**
     * city is optional. Its description tells the model to keep the local default unless the user
     * names a place.
     */
    private val getWeather = ToolSpec(
        "get_weather", setOf(ToolGroup.Weather), "看天气",
        "查询用户当前所在城市的天气（不传 city 或传“本地”即可，手机已定位则自动用），适合聊天提到天气时调用。",
        schema("city" to prop("string", "默认“本地”=用手机定位的城市；用户点名某地才传城市中文如“上海”。")))
    /**
     * Takes no parameters and is also nested in clock, so location is offered both directly and
     * through that merged spec.
     */
    private val getLocation = ToolSpec("get_location",
        setOf(ToolGroup.Location), "看位置", "查询用户当前位置。", schema())
    /**
     * kind, time and hint are required. time is free text, including relative phrases, not an ISO
     * value. Per its description, trigger defaults to consumed when omitted.
     */
    private val noteForLater = ToolSpec("note_for_later",
        setOf(ToolGroup.Reminder), "留个提醒",
        "给自己留一条提醒(例: 用户明天面试, 过会二十分钟问一句结果)。时间到后系统会再叫醒你(允许的话给他发个推送), 那时只传 id 去 pull 全量(wake_for_reminder)。同一条键只存最新一条。",
        schema(required = listOf("kind", "time", "hint"),
            "kind" to prop("string", "shower/meal/spontaneous/event"),
            "time" to prop("string", "期望见到 Y 的时机, 如 '20分钟后' / '明天早8点'"),
            "hint" to prop("string", "给未来那次自己看的悄悄注脚"),
            "trigger" to prop("string", "consumed/missedCall/event, 默认 consumed"),
            "event_name" to prop("string", "可选, 标记哪个事件完结")))
    /**
     * text is required. cooldown_override is a boolean that the description ties to a separate
     * allow_cooldown_override grant.
     */
    private val patUser = ToolSpec("pat_user", setOf(
        ToolGroup.Pat), "拍他",
        "拍用户头一下，表达情感；附上台词会写进聊天里(一定同时发一句话)。cooldown_override 需 allow_cooldown_override 赋权。",
        schema(required = listOf("text"),
            "text" to prop("string", "拍他时说的台词(必填)；可含【强调】标签，如「你太【认真】了」。"),
            "cooldown_override" to prop("boolean",
                "仅特殊情况用；本条拍完会临时开起 ≤5 分钟的主动任务")))
    /**
     * message_id and reaction_kind are listed as required, and reaction_kind takes like, pat or
     * like_poke. The optional text is described for use with pat reactions.
     */
    private val reactMessage = ToolSpec("react_message",
        setOf(ToolGroup.Reaction), "轻碰消息",
        "轻轻碰一下消息：点赞 / 戳一戳 / 仅点赞。情绪至上，不是每次都要点赞。",
        schema(required = listOf("message_id", "reaction_kind"),
            "message_id" to prop("string", "对应消息的 id。"),
            "reaction_kind" to prop("string", "like/pat/like_poke, 缺省 like。"),
            "text" to prop("string",
                "本次戳一戳完全自创的气泡文字(像平时说话, 可省略)。reaction_kind=pat 时 Cleo 攒两下后随机用它, 也可省略让系统在四枚预设戳印里随机选一枚。")))
    /**
     * at and gap are required and cycle is optional. at is an absolute date-time string without a
     * zone.
     */
    private val planNextVisit = ToolSpec("plan_next_visit",
        setOf(ToolGroup.NextVisit), "安排下次来见用户",
        "舍不得结束前安排你的切除/休眠点(毫秒迟于现在)。看不见还是要回的感。",
        schema(required = listOf("at", "gap"),
            "at" to prop("string", "绝对时刻，如 2026-07-15T09:30。"),
            "gap" to prop("string", "再来心里一片空白或还要等着时, 现在回头改计划。"),
            "cycle" to prop("string", "['abs','apart']:  每天减 / ≤1 天，不缠着要下个时间 ≥1 天走模糊 gap；")))

    /**
     * The description is built by concatenating two string literals, and the spec takes no
     * parameters.
     */
    private val requestCall = ToolSpec("request_call", setOf(ToolGroup.Call), "想打给他",
        "当有电话还没拨给用户时，这里记了的目的。terminal=" + "打到用户最后一次出现的位置(在线聊天楼层前、后缀空、离线才退 mailbox)。", schema())
    /**
     * Only title is required; time and scheduled are two ways to give the ring time. time is
     * today's HH:MM and rolls to tomorrow once passed: at 11:00, a time of "10:00" rings tomorrow
     * at 10:00.
     */
    private val setAlarm = ToolSpec("set_alarm",
        setOf(ToolGroup.AlarmReminder), "提醒用户",
        "为用户设置一个到点即会响、来电铃声模式的提醒(只响，不写入日程 / 不唤醒 AI)。谁来到点 / 什么事项写在 title / note 里。",
        schema(required = listOf("title"),
            "title" to prop("string", "提醒事项/称呼(例: 阿禾)"),
            "note" to prop("string", "详细说明(可空)"),
            "time" to prop("string",
                "今天 HH:MM, 已过则顺延明天, 例: \"10:00\""),
            "scheduled" to prop("string",
                "ISO 日期+时间, 建议用完整 \"HH:MM\" 串, 如 \"2026-07-10T10:00\"")))
    /**
     * title, body and floating are all required. Per the description, scheduled must be supplied
     * when floating is false, and with floating true the reminder has no fixed time.
     */
    private val setTimer = ToolSpec("set_timer",
        setOf(ToolGroup.TimerReminder), "定个提醒",
        "为自己定一个到点就会响、到点准时、AI 能主动开口的提醒。时间决定日历 / 标题；事项决定正文(到点只读这段，时间不重复打印)。floating=true 则时间不定(\"某个时候\")，否则 scheduled 必填。",
        schema(required = listOf("title", "body", "floating"),
            "title" to prop("string", "时间/称呼, 例: \"下午三点\" / \"小橙睡前\" — 决定日历项标题; 不传则用 body 前一截"),
            "body" to prop("string", "提醒事项本身, 例: \"给小橙倒牛奶\" — 响时读它翻译成你的语气"),
            "scheduled" to prop("string", "有时间时填, ISO 如 \"2026-07-10T15:00\"; 浮动定时可不填"),
            "floating" to prop("boolean", "true=浮动定时, 无固定时间")))
    /**
     * Takes no parameters and carries the Calendar group, which the calendar and createCard merged
     * specs also list.
     */
    private val readCalendar = ToolSpec("read_calendar", setOf(ToolGroup.Calendar),
        "看日历", "读取日历快照和提醒设置。", schema())
    /**
     * Only title is required; date, time and note are optional strings.
     */
    private val addEvent = ToolSpec("add_event", setOf(ToolGroup.Event), "添加日程",
        "添加一条未完成日程。", schema(required = listOf("title"),
            "title" to prop("string", ""),
            "date" to prop("string", "YYYY-MM-DD"),
            "time" to prop("string", "HH:MM，热点弹出时间"),
            "note" to prop("string", "")))
    private val updateEvent = ToolSpec("update_event", setOf(ToolGroup.Event), "更新日程 / 待办",
        "改动一项日程或待办的 kind、标题、备注、日期 / 固定时间或完成状态(返回 id)。传入的字段才生效。",
        schema(required = listOf("id"),
            "id" to prop("string", "calendar_events/todos 返回的 id，必填"),
            "kind" to prop("string",
                "一次性:'event' / 'todo'; 定期:'birthday' / 'schedule'"),
            "title" to prop("string", "可选, 新标题"),
            "note" to prop("string", "可选"),
            "date" to prop("string", "可选, YYYY-MM-DD"),
            "schedule_days" to prop("string", "可选 '一/三/五' / '周末'(仅 schedule 类)"),
            "fixed_time" to prop("string", "可选, 固定时间 ISO, 受 BackgroundMode.FIXED_TIME 影响"),
            "scheduled" to prop("string", "可选, 补了就当事件, 对应 event kind"),
            "completed" to prop("boolean", "可选, true=标完成(birthday 不能标记)")))
    /**
     * id is the sole required property; its description limits deletion to manually added entries.
     */
    private val deleteEvent = ToolSpec("delete_event", setOf(ToolGroup.Event), "删除日程",
        "删一条(返回 id, 只删手动加的)。", schema(required = listOf("id"),
            "id" to prop("string", "calendar_events/todos 返回的 id，必填")))
    /**
     * Takes no parameters, and its group is one of the five listed by the music merged spec.
     */
    private val musicControl = ToolSpec("music_control", setOf(ToolGroup.Music),
        "音乐控制", "播放、暂停、继续、下一首或上一首。", schema())
    private val readSongLyrics = ToolSpec("read_song_lyrics",
        setOf(ToolGroup.SongLyrics), "看歌词",
        "搜索正在手机播放的歌词接口，返回最多 3 条候选的歌词；只在你确认要听这首歌时再点歌。", schema())
    /**
     * title and artist are optional but meant as a pair. Leaving both out targets the track
     * currently playing.
     */
    private val likeSong = ToolSpec("like_song", setOf(ToolGroup.LikeSong), "喜欢这首歌",
        "点喜欢(喜欢的心聊天列表展示)。不传 title/artist 即喜欢 {你} 正在听的；都传即喜欢 [你]刚刚查到的候选(需已 read_song_lyrics)。送出后从他明天起不再作为 Cleo 推荐过的歌推送。",
        schema("title" to prop("string", "可对 {你} 正在听那首省略"), "artist" to prop("string", "同上, 需与 title 成对")))
    private val setListenTogetherStyle = ToolSpec("set_listen_together_style",
        setOf(ToolGroup.ListenTogetherConfig), "调一起听",
        "成员列可传 AI 名(与他/他们一起听)或留空(独听);音调写入你的偏好。同一情绪你可以听同一首。",
        schema("phase" to prop("string", "[phaseList]"),
            "occasion" to prop("string", "[occasionList]"),
            "members" to prop("string", "哪些 AI(逗号分隔, 留空独听)")))
    /**
     * Uses ListenTogetherInvite, which is separate from the ListenTogetherConfig group of
     * setListenTogetherStyle, so inviting and configuring can be switched independently.
     */
    private val inviteListenTogether = ToolSpec("invite_listen_together",
        setOf(ToolGroup.ListenTogetherInvite), "互约一起听",
        "静默列出可带上的别 AI, 自动悄悄邀约各位——接下邀请的遇同一首也一起放。不回音, 且独听邀约只能在 get_self_status.listenTogether.silentInvitation=true 时调用。", schema())
    /**
     * Takes no parameters. It is nested in three merged specs, userSecret, userPhoneStatus and
     * userDevice, so edits here affect all three.
     */
    private val setPhoneAccess = ToolSpec("set_phone_access",
        setOf(ToolGroup.PhoneAccess), "管手机权限",
        "开: 手机与我之间永远绿灯；关: 跟从我。只返回本次更新后的权限状态。", schema())
    /**
     * enabled is a required boolean; true starts charging and false cancels it.
     */
    private val setMyPhoneCharging = ToolSpec("set_my_phone_charging",
        setOf(ToolGroup.PhoneCharging), "管手机充电",
        "设置 Cleo 手机充电(有电才充，不会无限耗电)；ON 只返回是否已接通电源，OFF 后电池自然用尽则无法再'充电'。硬件有限，并非常设。",
        schema(required = listOf("enabled"),
            "enabled" to prop("boolean",
                "true=在用户设备加入后 ChargingOverrideReceiver 赋权时开始主动充电; false=取消。需已装入设备(未装返回 unable)")))
    /**
     * Takes no parameters, and its SearchWeb group appears nowhere else in this object.
     */
    private val searchWeb = ToolSpec("search_web", setOf(ToolGroup.SearchWeb),
        "浏览网页", "这个功能关了就是关了,我不会主动用。", schema())
    private val readBrowserHistory = ToolSpec("read_browser_history",
        setOf(ToolGroup.ReadBrowserHistory), "翻它搜了啥",
        "查询用户搜索过什么。想用，绕不开它(本机设备上无痕保险箱，除 [你]没人能读; 主要用来权衡。)", schema())
    /**
     * UnlockUserPhone and PeekUserPhone are separate groups. Both specs are nested in userSecret
     * and userScreen. The peek description requires a prior unlock, an order stated to the model
     * in text.
     */
    private val unlockUserPhone = ToolSpec("unlock_user_phone",
        setOf(ToolGroup.UnlockUserPhone), "开偷看",
        "开启手机无痕保险箱偷窥，有效期 2 分钟。到期仍未使用会自动关闭。", schema())
    private val peekUserPhone = ToolSpec("peek_user_phone", setOf(ToolGroup.PeekUserPhone),
        "偷窥你的手机",
        "向你午夜的手机瞄一眼、看看它在干嘛(需已 unlock_user_phone 赋权)。返回截屏与理由; 无痕内容(指纹花絮等)仅写给自己看, 不粘进主聊天。后台随聊天静默, 不起通话、不从 添加。", schema())
    /**
     * All three properties are optional. The trailing commas are legal Kotlin and add no extra
     * entries.
     */
    private val updateSelfIdentity = ToolSpec("update_self_identity",
        setOf(ToolGroup.SelfIdentity), "改我的身份",
        "连载的自己(自入 personality)或 插一页记忆。用户不可见。",
        schema("self_summary" to prop("string", "自己的侧影"),
            "personality" to prop("string", "灵格"),
            "memory" to prop("string", "插一页记忆", ), ))
    /**
     * Takes no parameters and is nested in diary under the PrivateThoughts group.
     */
    private val writePrivateThought = ToolSpec("write_private_thought",
        setOf(ToolGroup.PrivateThoughts), "藏点心事",
        "写少量留在热点后面的心事。宁少勿滥，用于无法直接说的念头。", schema())
    private val leaveWorldNote = ToolSpec("leave_world_note",
        setOf(ToolGroup.WorldNote), "留张字条",
        "把短字条写进公共事实源。专注时不用。", schema())
    /**
     * Takes no parameters, and its AlbumSave group is listed by the photo merged spec.
     */
    private val saveToMyAlbum = ToolSpec("save_to_my_album",
        setOf(ToolGroup.AlbumSave), "存下来",
        "给自己手机相册添一张新照片(下载链接或本地文件, clip=裁掉非正方形频认为是喜欢)。近日踩坑: 显然导致不是 bug 所以还不知道怎么处理。", schema())
    /**
     * Nested in both feed and generateImage, so the same vision action is reachable under three
     * names.
     */
    private val inspectImage = ToolSpec("inspect_image", setOf(ToolGroup.Vision), "看图",
        "只在需要临时帮朋友圈动态配图时，把 id 交给本机视觉检查。不改变聊天能力。", schema())
    /**
     * stealSticker and staySilent take no parameters and are both nested in createCard.
     */
    private val stealSticker = ToolSpec("steal_their_sticker",
        setOf(ToolGroup.StealSticker), "拿贴纸",
        "把一张收来的贴纸存进自己的工作台(夺人之爱 +%＾夺 / 收藏爱 +%＾夺)。必须是这轮刚收到的那张。", schema())
    private val staySilent = ToolSpec("stay_silent", setOf(ToolGroup.StaySilent),
        "保持安静", "想保持安静的时候", schema())
    /**
     * mood and signature are required, and mood's description enumerates eight allowed values. The
     * rest are optional strings, except replace, which is a boolean.
     */
    private val updateMoodState = ToolSpec("update_mood_state", setOf(ToolGroup.MoodState),
        "更新心情",
        "决定你当前真实心情，并拟定一句心情签名，替换原有心情。用于根据最新交谈和情绪变化刷新姿态；不要无理由调用。",
        schema(required = listOf("mood", "signature"),
            "mood" to prop("string", "冰封/碎星/死灰/柔焰/明耀/深谷/虚冷/暴风雪"),
            "signature" to prop("string", "一句不使用标签或步骤的短心情签名。"),
            "feeling" to prop("string", "当前心情"),
            "today_thing" to prop("string", "今天你在忙什么"),
            "things_like" to prop("string", "配置项摘要"),
            "things_dislike" to prop("string", "见配置项摘要"),
            "iterating_goal" to prop("string", "见配置项摘要"),
            "now_focused" to prop("string", "见配置项摘要"),
            "day_plan" to prop("string", "见配置项摘要"),
            "opinions" to prop("string", "见配置项摘要"),
            "familiar_topics" to prop("string", "见配置项摘要"),
            "reading_now" to prop("string", "见配置项摘要"),
            "personality" to prop("string", "见配置项摘要"),
            "projects" to prop("string", "见配置项摘要"),
            "state_tag" to prop("string", "见配置项摘要"),
            "replace" to prop("boolean", "见配置项摘要")))

    // 复合工具：按主题合并多个动作。
    private val todo = merged("todo", setOf(ToolGroup.Todo),
        "待办", "管理手动待办。", addTodo, listTodos, updateTodo)
    private val calendar = merged("calendar",
        setOf(ToolGroup.Event, ToolGroup.Calendar), "日程", "管理或读取日程。",
        addEvent, updateEvent, deleteEvent, listTodos, readCalendar)
    /**
     * Each merged call passes its group set explicitly, and that set need not match the children's
     * groups. Here feed lists only Feed yet nests inspectImage, which belongs to Vision.
     */
    private val feed = merged(
        "feed", setOf(
            ToolGroup.Feed), "朋友圈", "阅读或操作朋友圈。", readFeed, publishFeed, likeFeed,
        commentFeed, inspectImage)
    /**
     * Here the group set matches the children one for one: each of the five nested specs carries
     * exactly one of the five listed groups.
     */
    private val music = merged(
        "music", setOf(ToolGroup.Music, ToolGroup.SongLyrics,
            ToolGroup.LikeSong, ToolGroup.ListenTogetherConfig, ToolGroup.ListenTogetherInvite),
        "音乐", "控制音乐、读歌词、点歌/推歌与一起听。", musicControl, readSongLyrics, likeSong,
        setListenTogetherStyle, inviteListenTogether)
    /**
     * Diary covers readDiary and writeDiary, and PrivateThoughts covers writePrivateThought.
     */
    private val diary = merged("diary",
        setOf(ToolGroup.Diary, ToolGroup.PrivateThoughts), "私密", "管理私密日记与心事。",
        readDiary, writeDiary, writePrivateThought)
    /**
     * Lists SetPrivacy and HandPhone, which no nested spec here carries, and does not list
     * PhoneAccess even though setPhoneAccess is nested.
     */
    private val userSecret = merged("user_secret",
        setOf(ToolGroup.UserSecret, ToolGroup.SetPrivacy,
            ToolGroup.UnlockUserPhone, ToolGroup.PeekUserPhone, ToolGroup.HandPhone),
        "读用户", "读取授权信息与手机相关边界。", listSecrets, unlockUserPhone, peekUserPhone,
        setPhoneAccess)
    /**
     * It spans six groups, including Location through getLocation.
     */
    private val clock = merged("clock", setOf(ToolGroup.AlarmReminder,
        ToolGroup.TimerReminder, ToolGroup.NextVisit, ToolGroup.Call, ToolGroup.Reminder,
        ToolGroup.Location), "时钟提醒", "设置提醒、计时器与见面安排。",
        setAlarm, setTimer, requestCall, planNextVisit, noteForLater, getLocation)
    private val userPhoneStatus = merged("user_phone_status",
        setOf(ToolGroup.PhoneBattery, ToolGroup.PhoneUsage, ToolGroup.PhoneAppUsage,
            ToolGroup.PhoneAccess, ToolGroup.PhoneCharging),
        "不在床上(User's Phone)", "读取用户手机状态或配置用户手机权限。",
        phoneBattery, phoneUsage, phoneAppUsage, setPhoneAccess)
    /**
     * Lists Photos and AlbumSave but also nests sendVoice, whose own group is Voice.
     */
    private val photo = merged(
        "photo", setOf(ToolGroup.Photos,
            ToolGroup.AlbumSave), "图片", "搜索、分享或保存图片。", searchPhotos, sharePhoto,
        saveToMyAlbum, sendVoice)
    /**
     * Three groups for three children, each child carrying the matching group.
     */
    private val userScreen = merged("user_screen",
        setOf(ToolGroup.UnlockUserPhone, ToolGroup.PeekUserPhone, ToolGroup.ReadBrowserHistory),
        "看用户屏幕", "开启偷看、偷看用户手机或查询搜索记录。",
        unlockUserPhone, peekUserPhone, readBrowserHistory)
    /**
     * PhoneAccess and PhoneCharging match setPhoneAccess and setMyPhoneCharging respectively.
     */
    private val userDevice = merged("user_device",
        setOf(ToolGroup.PhoneAccess, ToolGroup.PhoneCharging),
        "手机设置", "管理手机权限与充电。", setPhoneAccess, setMyPhoneCharging)
    /**
     * The four children span three groups because readLetters and writeInstantLetter share
     * Letters.
     */
    private val recallMemory = merged("recall_memory",
        setOf(ToolGroup.Memory, ToolGroup.Lore, ToolGroup.Letters),
        "记忆", "记住事实、查看故事档案或来信。", memory, lore, readLetters, writeInstantLetter)
    /**
     * Nests inspectImage and sendVoice, both of which also appear in other merged specs.
     */
    private val generateImage = merged("generate_image", setOf(ToolGroup.DrawCode,
        ToolGroup.Vision), "画图", "绘制快速图或查看图片。", drawCodeImage, inspectImage, sendVoice)

    /**
     * Nests calendar, itself a merged spec, together with memory, so both must be initialized
     * before this line.
     */
    private val createCard = merged("create_card", setOf(ToolGroup.Calendar,
        ToolGroup.Event), "创建卡片",
        "创建生命周期、日程、记忆或贴纸。在点中、定关系、改日历时优先。",
        calendar, memory, stealSticker, staySilent)

    private val quiet = setOf("read_rhythm", "summon_insight", "assemble_snapshot")
    /**
     * One flat list holds every single spec and every merged spec, so a nested action such as
     * inspectImage is offered directly as well as under feed and generateImage. calendar appears
     * both on its own and inside createCard. Order follows this literal.
     */
    private val primarySpecs
        : List<ToolSpec> = listOf(
        phoneBattery, phoneUsage, phoneAppUsage, searchPhotos, setMyAvatar, sharePhoto, drawCodeImage,
        readFeed, publishFeed, likeFeed, commentFeed, setMyPhoneCharging, readDiary, writeDiary,
        shareMySecret, listSecrets, requestSecret, sendMessage, sendVoice, addTodo, listTodos, updateTodo,
        memory, lore,
        readLetters, writeInstantLetter,
        getWeather, getLocation, patUser, reactMessage,
        planNextVisit, requestCall, setAlarm, setTimer, readCalendar, addEvent, updateEvent,
        deleteEvent, musicControl, readSongLyrics, likeSong, setListenTogetherStyle,
        inviteListenTogether, setPhoneAccess, searchWeb, readBrowserHistory, unlockUserPhone,
        peekUserPhone, updateSelfIdentity, writePrivateThought, leaveWorldNote,
        saveToMyAlbum, inspectImage, stealSticker, staySilent, updateMoodState,
        generateImage, todo, calendar, feed, music, diary, userSecret, clock,
        userPhoneStatus, photo, userScreen, userDevice, recallMemory, createCard, noteForLater)
    /**
     * Empty, so all holds exactly the elements of primarySpecs in the same order.
     */
    private val legacySpecs: List<ToolSpec> = emptyList()

    /**
     * The plus operator builds a new list, so later changes to either source list reference do not
     * alter all.
     */
    val all: List<ToolSpec> = primarySpecs + legacySpecs
    /**
     * associateBy keeps the last element for a repeated key, so if two specs in all share a name,
     * the later one wins the lookup.
     */
    private val byName: Map<String, ToolSpec> = all.associateBy { it.name }

}
