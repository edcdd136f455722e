/*
 * Loads a fresh list of suggestions into the adapter behind an AutoCompleteTextView, then opens
 * its dropdown when there is something to show.
 */
package ru.ralverex.passenger

import android.widget.AutoCompleteTextView

internal class SuggestionListUpdater(private val adapter: MainActivity.SugAdapter, private val actv: AutoCompleteTextView) : (List<MainActivity.Sug>) -> Unit {
    override fun invoke(list: List<MainActivity.Sug>) {
        // обновляем штатный выпадающий список
        adapter.clear(); adapter.addAll(list); adapter.notifyDataSetChanged()
        // The dropdown opens only while the field has focus, so results that arrive after the user
        // has moved on do not pop up a list.
        try { if (list.isNotEmpty() && actv.hasFocus()) actv.showDropDown() } catch (e: Exception) {}
    }
}
