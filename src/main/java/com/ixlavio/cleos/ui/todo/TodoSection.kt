package com.ixlavio.cleos.ui.todo

/** The TODO sub-pages, one per pager page. */
enum class TodoSection { Agenda, All }
