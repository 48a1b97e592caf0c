package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.CallRecord
import com.ixlavio.cleos.data.CallRecords

/**
 * A voice call in the chat, shown as its record ([CallRecords.label]: ringing, how it ended, how long
 * it lasted): on the companion's side when TA rang, on the user's when the user called.
 */
@Composable
fun CallRecordLine(record: CallRecord?) {
    if (record == null) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (record.incoming) Arrangement.Start else Arrangement.End) {
        ChatBubbleSurface(BubbleDecoration(), !record.incoming, 12, 8, Modifier.widthIn(max = bubbleMaxWidth())) { ink ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Rounded.Call, null, tint = ink, modifier = Modifier.size(16.dp))
                Text(CallRecords.label(record), color = ink)
            }
        }
    }
}
