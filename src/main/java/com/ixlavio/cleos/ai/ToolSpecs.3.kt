package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.CompanionControlConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 伴侣工具的参数表单 + 门控：定义 schema 与"本轮暴露哪些"。 */
object ToolSpecs {
    /**
     * Each field must be assigned before offered() runs; reading an unassigned lateinit throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestCall: ToolSpec
    private lateinit var writeInstantLetter: ToolSpec
    private lateinit var diary: ToolSpec
    private lateinit var feed: ToolSpec
    private lateinit var music: ToolSpec
    private lateinit var userPhoneStatus: ToolSpec
    private lateinit var userScreen: ToolSpec
    private lateinit var userDevice: ToolSpec
    private lateinit var setPhoneAccess: ToolSpec
    private lateinit var setMyPhoneCharging: ToolSpec
    private lateinit var searchWeb: ToolSpec
    private lateinit var readBrowserHistory: ToolSpec
    private lateinit var saveToMyAlbum: ToolSpec
    private lateinit var inviteListenTogether: ToolSpec
    private lateinit var unlockUserPhone: ToolSpec
    private lateinit var peekUserPhone: ToolSpec
    private lateinit var updateSelfIdentity: ToolSpec
    private lateinit var writePrivateThought: ToolSpec
    private lateinit var leaveWorldNote: ToolSpec
    private lateinit var updateMoodState: ToolSpec
    private lateinit var inspectImage: ToolSpec
    private lateinit var staySilent: ToolSpec
    private lateinit var stealSticker: ToolSpec
    private lateinit var recallMemory: ToolSpec
    private lateinit var generateImage: ToolSpec
    private lateinit var createCard: ToolSpec
    private lateinit var primarySpecs: List<ToolSpec>

    /** 本轮提供给模型的工具。未启用导致整项工具不可用的，从列表里摘除。 */
    fun offered(
        groups: Set<ToolGroup>,
        incomingCalls: Boolean,
        instantLetters: Boolean,
        phoneAccess: Boolean,
        phoneBattery: Boolean,
        webSearch: Boolean,
        stealStickers: Boolean,
        canInviteListenTogether: Boolean,
        canLikeSong: Boolean,
        canInspectImages: Boolean,
        agencyTools: Boolean,
        staySilent: Boolean,
        companionControl: CompanionControlConfig,
        recallMemory: Boolean,
        imageGen: Boolean,
        interactiveCards: Boolean
    ): List<ToolSpec> =
        primarySpecs
            .filter { incomingCalls || it.name != requestCall.name } // 没开"能主动打电话"就不提供发起语音
            .filter { instantLetters || it.name != writeInstantLetter.name }
            .filter { staySilent || it.name != ToolSpecs.staySilent.name }
            .filter {
                // Tools are matched by name, so every spec name must be unique. Named tools follow
                // their own flag, and any other tool is offered when one of its groups is enabled
                // this turn.
                when (it.name) {
                    setPhoneAccess.name,
                    unlockUserPhone.name,
                    peekUserPhone.name -> phoneAccess
                    updateSelfIdentity.name,
                    writePrivateThought.name,
                    leaveWorldNote.name,
                    updateMoodState.name -> agencyTools
                    ToolSpecs.staySilent.name -> staySilent
                    setMyPhoneCharging.name -> phoneBattery
                    searchWeb.name,
                    readBrowserHistory.name,
                    saveToMyAlbum.name -> webSearch
                    inspectImage.name -> canInspectImages
                    // Offered on the explicit flag or when the Stickers group is enabled,
                    // whichever holds.
                    stealSticker.name -> stealStickers || groups.contains(ToolGroup.Stickers)
                    inviteListenTogether.name -> canInviteListenTogether
                    // Music passes with just the like permission; the action enum below then
                    // narrows to "like" unless the Music group is enabled.
                    music.name -> canLikeSong || groups.contains(ToolGroup.Music)
                    // Screen and device tools are offered only when at least one action is
                    // enabled, so the enum written later is never empty for them.
                    userScreen.name -> companionControl.screenToolActions().isNotEmpty()
                    userDevice.name -> companionControl.deviceToolActions().isNotEmpty()
                    ToolSpecs.recallMemory.name -> recallMemory
                    generateImage.name -> imageGen
                    createCard.name -> interactiveCards
                    else -> it.groups.any { g -> g in groups }
                }
            }
            // 动作枚举只列出真正开启的功能。
            .map { tool ->
                when (tool.name) {
                    // "read" is always allowed; writing and sharing secrets need the AiDiary
                    // group.
                    diary.name -> {
                        val actions = mutableListOf("read")
                        if (ToolGroup.AiDiary in groups) {
                            actions += "write"
                            actions += "share_secret"
                        }
                        tool.withActionEnum(
                            actions,
                            readDiaryDescription(groups) +
                                " 若可选 write/share_secret，也可写自己日记或分享私密日记。"
                        )
                    }
                    feed.name -> {
                        val actions = buildList {
                            // If neither Feed nor FeedActions is enabled, the enum is empty.
                            if (ToolGroup.Feed in groups) add("read")
                            if (ToolGroup.FeedActions in groups) {
                                add("publish"); add("like"); add("comment")
                            }
                        }
                        tool.withActionEnum(actions)
                    }
                    music.name -> {
                        val actions = if (ToolGroup.Music in groups) listOf("control", "lyrics", "like", "style")
                        else listOf("like")
                        tool.withActionEnum(actions)
                    }
                    userPhoneStatus.name -> {
                        val actions = buildList {
                            if (ToolGroup.PhoneBattery in groups) add("battery")
                            if (ToolGroup.PhoneUsage in groups) add("usage")
                            if (ToolGroup.PhoneAppUsage in groups) add("app_usage")
                        }
                        tool.withActionEnum(actions)
                    }
                    userScreen.name -> tool.withActionEnum(companionControl.screenToolActions())
                    userDevice.name -> tool.withActionEnum(companionControl.deviceToolActions())
                    else -> tool
                }
            }

    /**
     * Describes what the diary holds for the enabled groups, then adds the date and query usage.
     */
    private fun readDiaryDescription(groups: Set<ToolGroup>): String = buildString {
        when {
            ToolGroup.Diary in groups && ToolGroup.AiDiary in groups ->
                append("读日记本：对方写的和你自己写的都在里面，小秘密除外。")
            ToolGroup.Diary in groups -> append("读对方写的日记，小秘密除外。")
            else -> append("读你自己以前写的日记。")
        }
        append("给 date 读那一天的，给 query 按关键词找，都不给就读最近几篇。")
    }

    // —— 小工具 ——
    private fun prop(type: String, description: String): JsonObject = buildJsonObject {
        put("type", type); put("description", description)
    }

    private fun schema(vararg props: Pair<String, JsonObject>): JsonObject = schema(emptyList(), *props)

    private fun schema(required: List<String>, vararg props: Pair<String, JsonObject>): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") { props.forEach { (k, v) -> put(k, v) } }
        // The "required" key is left out entirely when nothing is required.
        if (required.isNotEmpty()) putJsonArray("required") { required.forEach { add(it) } }
    }

    /** 带必填 action 枚举的对象 schema，其余属性原样附上。 */
    private fun actionSchema(actions: List<String>, vararg props: Pair<String, JsonObject>): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("action") {
                put("type", "string")
                putJsonArray("enum") { actions.forEach { add(it) } }
                put("description", "要执行的操作")
            }
            props.forEach { (k, v) -> put(k, v) }
        }
        // The model must always send "action".
        putJsonArray("required") { add("action") }
    }

    private fun ToolSpec.withActionEnum(actions: List<String>, descriptionOverride: String? = null): ToolSpec {
        // A spec with no "properties" object is returned unchanged, so no action enum is applied
        // to it.
        val oldProps = parameters["properties"]?.jsonObject ?: return this
        val nextParams = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                // Only an existing "action" property is rewritten, in its original position; if
                // the schema has none, the actions list has no effect.
                oldProps.forEach { (key, value) ->
                    if (key == "action") {
                        putJsonObject("action") {
                            put("type", "string")
                            putJsonArray("enum") { actions.forEach { add(it) } }
                            // The original action description is kept, with a default text when it
                            // is missing.
                            put("description", value.jsonObject["description"]?.jsonPrimitive?.content ?: "要执行的操作")
                        }
                    } else {
                        put(key, value)
                    }
                }
            }
            // "required" is copied as is; any other top-level key of the old parameters is
            // dropped.
            parameters["required"]?.let { put("required", it) }
        }
        // The spec's description is kept unless an override is given.
        return copy(description = descriptionOverride ?: description, parameters = nextParams)
    }
}
