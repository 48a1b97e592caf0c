package com.ixlavio.cleos.ui.chat

/** 摸摸与编辑两个回调。 */
class PatActions(
    val pat: (fromPet: Boolean) -> Unit,
    val edit: () -> Unit,
)
