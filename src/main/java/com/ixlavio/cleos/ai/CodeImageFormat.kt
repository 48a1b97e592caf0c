package com.ixlavio.cleos.ai

/** 图片正文格式：SVG 或 canvas。 */
enum class CodeImageFormat(val id: String) {
    /**
     * id is a lowercase string, distinct from the capitalized constant name.
     */
    Svg("svg"),

    Canvas("canvas");
}
