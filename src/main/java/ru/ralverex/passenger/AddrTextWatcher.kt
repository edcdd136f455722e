/*
 * Debounces address input. Each edit cancels the lookup held in the shared pending ref. When the
 * trimmed query has three or more characters, it schedules a new lookup 350 ms later that refills
 * the suggestion list.
 */
package ru.ralverex.passenger

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import kotlin.jvm.internal.Ref

class AddrTextWatcher(
    private val suppress: Ref.BooleanRef,
    private val pending: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val activity: MainActivity,
    private val adapter: MainActivity.SugAdapter,
    private val view: AutoCompleteTextView,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        if (suppress.element) return
        val raw = s?.toString() ?: ""
        val q = raw.trim()
        val pendingVal = pending.element
        if (pendingVal != null) {
            handler.removeCallbacks(pendingVal)
        }
        // Cancellation happens before this length check, so trimming "abc" to "ab" still drops the
        // lookup queued for "abc".
        if (q.length < 3) return
        val deb = Runnable {
            // The cooldown is checked when the lookup runs, not at the keystroke, so a cooldown
            // that starts during the 350 ms wait still skips it.
            if (System.currentTimeMillis() < activity.sugCooldownUntil) return@Runnable
            activity.fetchSuggestions(q, SuggestionListUpdater(adapter, view))
        }
        pending.element = deb
        handler.postDelayed(deb, 350)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
