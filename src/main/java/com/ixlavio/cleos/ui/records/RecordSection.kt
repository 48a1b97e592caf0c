/*
 * Private enum of the two record sections, each carrying a label string.
 */
package com.ixlavio.cleos.ui.records

private enum class RecordSection(val label: String) {
    Diary("日记"),
    Todo("待办"),
}
