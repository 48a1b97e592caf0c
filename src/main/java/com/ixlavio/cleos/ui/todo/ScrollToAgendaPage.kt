package com.ixlavio.cleos.ui.todo

import androidx.compose.foundation.pager.PagerState

/** Scrolls the pager to the Agenda page. */
suspend fun scrollToAgendaPage(pager: PagerState) {
    pager.scrollToPage(TodoSection.Agenda.ordinal)
}
