package com.ixlavio.cleos.focus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixlavio.cleos.CleosApp
import kotlinx.coroutines.launch

/**
 * Receives the deadline alarm ("focus.deadline") and the notification's pause/resume actions
 * (extra "id") that FocusAlerts sends, and hands them to the focus repository.
 */
class FocusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val container = (context.applicationContext as CleosApp).container
        val pending = goAsync()
        container.appScope.launch {
            try {
                val id = intent.getStringExtra("id")
                if (intent.action == "focus.deadline" || id == null) container.focus.reconcile()
                else container.focus.action(id, intent.action ?: "")
            } finally {
                pending.finish()
            }
        }
    }
}
