package com.ixlavio.cleos.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 送往大模型前对工具 inputSchema 的兼容性处理。
 *
 * [adapt] 把 [DEPENDENCIES] 从所有工具 schema(含嵌套子 schema)中移除,并把约束改写进 description,
 * 模型仍能自己遵守;[rejectedKeyword] / [rejectedToolIndex] 从厂商的错误响应里认出被拒的关键字
 * 以及出问题的 `tools[N]` 下标;[missingDependencies] 在本地对调用参数做同一约束的确定性校验。
 */
object ToolSchemaCompatibility {

    /**
     * 会被部分模型拒识的 JSON-Schema 关键字。
     * [adapt] 把它从 schema 中移除,[rejectedKeyword] 在错误响应里识别它。
     */
    const val DEPENDENCIES = "dependentRequired"

    /**
     * 从错误响应体的 `error.message` 中识别被拒的关键字;当前只识别 [DEPENDENCIES]。
     * 响应体无法解析或不匹配时返回 null。
     */
    fun rejectedKeyword(body: String): String? {
        // A body that fails to parse yields null instead of throwing.
        val msg = runCatching {
            val root = Json.parseToJsonElement(body) as? JsonObject
            ((root?.get("error") as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
        }.getOrNull() ?: return null
        // 形如 Unknown name "dependentRequired" at 'xxx.tools[N]...parameters...': Cannot find field,忽略大小写
        val rejectedDependencies =
            Regex("Unknown name [\"']$DEPENDENCIES[\"'] at " +
                "[\"'][^\"'\\r\\n]*tools\\[\\d+][^\"'\\r\\n]*\\.parameters[^\"'\\r\\n]*[\"']" +
                ":\\s*Cannot find field", RegexOption.IGNORE_CASE)
                .containsMatchIn(msg)
        return DEPENDENCIES.takeIf { rejectedDependencies }
    }

    /**
     * 在 [rejectedKeyword] 命中时,从错误信息里取出被拒 schema 所属工具的下标;否则 null。
     */
    fun rejectedToolIndex(body: String): Int? {
        if (rejectedKeyword(body) == null) return null
        // These casts always hold because the check above passes only when the body parsed and
        // `error.message` was a string.
        val err = (Json.parseToJsonElement(body) as JsonObject)["error"] as JsonObject
        val message = (err["message"] as JsonPrimitive).contentOrNull ?: ""
        // 优先取 function_declarations[K],没有时再取 tools[N]。
        val m = Regex("function_declarations\\[(\\d+)]").find(message)
            ?: Regex("tools\\[(\\d+)]").find(message)
            ?: return null
        // Digits too large for an Int give null rather than an index.
        return m.groupValues[1].toIntOrNull()
    }

    /**
     * 返回一份处理过的工具定义(只动 [ToolSpec.parameters]),把 [DEPENDENCIES] 处理掉。
     * 不改入参。
     */
    fun adapt(tools: List<ToolSpec>): List<ToolSpec> =
        tools.map { it.copy(parameters = adaptSchema(it.parameters)) }

    /**
     * 递归处理一个 JSON-Schema 节点:
     *  - 从其 keyword 中剥离 [DEPENDENCIES],剩余 keyword 保持原样;
     *  - 把 [DEPENDENCIES] 中的约束改写进 `description` 留作文字约束;
     *  - `properties` / `$defs` / `patternProperties` / `definitions` / `dependentSchemas` 的 value 是 name→schema 映射,
     *    逐个处理;`items` / `additionalProperties` / `unevaluatedProperties` / `unevaluatedItems` / `propertyNames` /
     *    `contains` / `not` / `if` / `then` / `else` 是子 schema(或 schema 数组),递归处理;
     *    `anyOf` / `oneOf` / `allOf` / `prefixItems` 是 schema 数组,递归处理。
     * 任何未提及的关键字(type / required / enum / format 等)原样保留。
     */
    private fun adaptSchema(node: JsonObject): JsonObject {
        // Insertion order keeps keywords in source order. A description that was not already
        // present is added last.
        val out = LinkedHashMap<String, JsonElement>(node.size)
        for ((key, value) in node) {
            when {
                key == DEPENDENCIES -> { /* 不原样输出,下面改写进 description */ }
                // A non-object value here is copied unchanged by the else branch.
                key in MAP_KEYWORDS && value is JsonObject -> out[key] =
                    JsonObject(value.mapValues { (_, v) -> adaptSchemaOrSelf(v) })
                // These keywords accept either one schema or an array of schemas; other values
                // pass through unchanged.
                key in SCHEMA_KEYWORDS -> out[key] =
                    if (value is JsonArray) JsonArray(value.map { adaptSchemaOrSelf(it) })
                    else adaptSchemaOrSelf(value)
                key in SCHEMA_ARRAY_KEYWORDS && value is JsonArray -> out[key] =
                    JsonArray(value.map { adaptSchemaOrSelf(it) })
                else -> out[key] = value
            }
        }
        // Notes come from the input node. A non-object value is dropped without any description
        // note.
        val deps = node[DEPENDENCIES] as? JsonObject ?: return JsonObject(out)
        val notes = deps.mapNotNull { (field, value) ->
            val req = (value as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .orEmpty()
            // An entry whose value holds no string names adds no note, so if all entries are like
            // that the description is left unchanged.
            if (req.isEmpty()) null
            else "When '$field' is provided, also provide: ${req.joinToString(", ")} ."
        }
        if (notes.isNotEmpty()) {
            // A non-string description counts as empty and is replaced. Example: "Search" with
            // {"a":["b","c"]} becomes "Search\nWhen 'a' is provided, also provide: b, c ."
            val base = (node["description"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            out["description"] = JsonPrimitive(
                buildList { if (base.isNotBlank()) add(base); addAll(notes) }.joinToString("\n")
            )
        }
        return JsonObject(out)
    }

    /** 子 schema 槽:若是 object 则递归,若是其它(非 object schema)原样返回。 */
    private fun adaptSchemaOrSelf(value: JsonElement): JsonElement =
        if (value is JsonObject) adaptSchema(value) else value

    /** 确定性校验：若某个字段出现但其依赖字段缺失，则返回缺失的依赖字段(去重)。 */
    fun missingDependencies(schema: JsonObject, args: JsonObject): List<String> {
        // Only this node's own keyword is checked, not nested schemas.
        val deps = schema[DEPENDENCIES] as? JsonObject ?: return emptyList()
        // Presence means the key exists, so an explicit JSON null counts as provided.
        return deps.flatMap { (field, value) ->
            if (field !in args) return@flatMap emptyList()
            (value as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .orEmpty()
                .filterNot { it in args }
        }.distinct()
    }

    /** name→schema 映射,其每个 value 作为 schema 处理。 */
    private val MAP_KEYWORDS = setOf(
        "properties", "patternProperties", "\$defs", "definitions", "dependentSchemas"
    )

    /** 子 schema(或 schema 数组)。 */
    private val SCHEMA_KEYWORDS = setOf(
        "items", "additionalProperties", "unevaluatedProperties", "unevaluatedItems",
        "propertyNames", "contains", "not", "if", "then", "else"
    )

    /** schema 数组。 */
    private val SCHEMA_ARRAY_KEYWORDS = setOf(
        "anyOf", "oneOf", "allOf", "prefixItems"
    )
}
