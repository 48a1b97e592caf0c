package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.TodoEntity

/** 已办按完成时间倒序；没有完成时间的按 0 计。 */
internal fun List<TodoEntity>.sortedByDoneDesc(): List<TodoEntity> =
    sortedByDescending { it.doneAt ?: 0L }
