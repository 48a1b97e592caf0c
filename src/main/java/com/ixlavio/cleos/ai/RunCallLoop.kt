package com.ixlavio.cleos.ai

import android.os.SystemClock
import android.util.Log

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.IncomingCallEntity

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The listen → talk cycle of a call.
 *
 * Takes the audio focus and the mic, rings out (or answers an incoming call
 * with its opening line), then loops: listen for a turn, record it, talk back.
 *
 * While nothing is said, the other side is asked once after two minutes
 * whether they are still there; another minute of nothing after that hangs up.
 * Any sound from the mic restarts that clock, and a recorded line allows the
 * question again.
 */
internal suspend fun Calls.runCallLoop(
  focus: Focus,
  mic: CallMic,
  invitation: IncomingCallEntity?,
  conversationId: Long,
  callId: Long,
  settings: AppSettings,
  contactName: String,
  player: CallPlayer,
  callStartedAt: Long,
  input: CallInput,
) = coroutineScope {
  val hangUpSignals = launch { watchCall(mic, player) }

  if (!focus.take()) {
    problem("暂时拿不到声音，请结束其他通话后再试")
    delay(4_000)
    // coroutineScope waits for its children, so the watcher must be cancelled or this would never
    // return.
    hangUpSignals.cancel()
    return@coroutineScope
  }
  // Stop before opening the mic if the call was cancelled while focus was being taken.
  coroutineContext.ensureActive()

  if (!mic.start()) {
    problem("话筒打不开，可能正被别的应用用着")
    delay(4_000)
    hangUpSignals.cancel()
    return@coroutineScope
  }

  // Calling out rings until the first reply; an incoming call opens with its reason.
  if (invitation == null) {
    val ringing = launch { player.ring() }
    talk(conversationId, callId, settings, contactName, player, ringing, callStartedAt)
  } else {
    answered(callId)
    talk(
      conversationId, callId, settings, contactName, player, null, callStartedAt,
      IncomingCallRules.opening(invitation.reason), true,
    )
  }

  var askedYet = false

  loop@ while (true) {
    phase(CallPhase.Listening)
    mic.listen()
    var quietSince = SystemClock.elapsedRealtime()

    // The answer being made out during a pause, reused if the turn then ends there.
    var early: Deferred<Calls.Words?>? = null
    var words: Calls.Words? = null
    var turnEnded = 0L

    turn@ while (words == null) {
      // Any receive without an audio event falls through to the quiet check below, so that clock
      // is checked at least every 5 s.
      val utterance = input.receive(5_000L)
      if (utterance is CallUtterance.Text) {
        early?.cancel()
        mic.pause()
        turnEnded = SystemClock.elapsedRealtime()
        words = Calls.Words(utterance.words)
        continue@turn
      }
      val event = (utterance as? CallUtterance.Audio)?.event
      if (event != null && !mic.accepts(event)) {
        // Sound the mic does not take as speech: drop what was being made out.
        early?.cancel()
        // Cleared so an Ended turn cannot reuse the dropped answer.
        early = null
        mic.listen()
        continue@turn
      }
      when (val heard = event?.heard) {
        null -> {
          // Any activity on the line counts as not being quiet.
          if (mic.muted || mic.held || mic.hearing || mic.typing) {
            quietSince = SystemClock.elapsedRealtime()
          }
          val quietFor = SystemClock.elapsedRealtime() - quietSince
          if (!askedYet && quietFor >= 120_000L) {
            askedYet = true
            mic.pause()
            talk(
              conversationId, callId, settings, contactName, player, null,
              SystemClock.elapsedRealtime(),
              "（对方好一会儿没出声了。像打电话那样轻轻问一句还在不在，一句就好。）",
            )
            phase(CallPhase.Listening)
            mic.listen()
            // The minute before hanging up counts from the question, so nothing said for 120 s
            // then 60 s more ends the call.
            quietSince = SystemClock.elapsedRealtime()
          } else if (askedYet && quietFor >= 60_000L) {
            problem("好一会儿没声音，电话先挂了")
            hangUp()
            // Never returns; the loop stops here until the scope is cancelled.
            awaitCancellation()
          }
        }

        is TurnDetector.Paused -> {
          early?.cancel()
          early = async { makeOut(heard.pcm, settings) }
        }

        is TurnDetector.Ended -> {
          turnEnded = SystemClock.elapsedRealtime()
          phase(CallPhase.Thinking)
          // A pause's answer is reused only if the turn ended at that same pause; otherwise it is
          // cancelled and the final audio is made out instead.
          val ready = if (early != null && heard.asPaused) early else null
          if (ready == null) early?.cancel()
          val made = ready?.await() ?: makeOut(heard.pcm, settings)
          Log.i(
            "Calls",
            "timing: words at +${SystemClock.elapsedRealtime() - turnEnded} ms (made out in the pause: ${ready != null})",
          )
          words = made
        }
      }
    }

    val transcript = words.problem
    if (transcript != null) problem(transcript)
    // A line with no text goes back to listening, and the question stays used.
    val heard = words.text ?: continue
    askedYet = false
    // Shown on screen before the line is stored and answered.
    _state.update { current ->
      if (current != null && current.phase != CallPhase.Ended) {
        current.copy(captions = current.captions.withCaption(heard, true))
      } else {
        current
      }
    }
    chat.callLine(conversationId, callId, "user", heard)
    // Timing counts from the end of the turn, not from when the answer starts.
    talk(conversationId, callId, settings, contactName, player, null, turnEnded)
  }
}
