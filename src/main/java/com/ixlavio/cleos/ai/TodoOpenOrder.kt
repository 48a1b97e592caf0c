package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.TodoEntity

/** 先按到期日升序，同一到期日再按创建时间升序。 */
internal val todoOpenOrder: Comparator<TodoEntity> =
    todoDueOrder.thenBy { it.createdAt }
