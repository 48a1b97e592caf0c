package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.TodoEntity

/** 待办按到期日升序；没有到期日的排在最后。 */
internal val todoDueOrder: Comparator<TodoEntity> =
    compareBy<TodoEntity> { it.dueDay ?: Long.MAX_VALUE }
