/*
 * Receives a fresh suggestion list and replaces the adapter contents with it.
 */
package ru.ralverex.passenger

import android.widget.AutoCompleteTextView

// Обновляем список подсказок и показываем выпадающий список, если поле в фокусе
internal class SugListConsumer(
    private val adapter: MainActivity.SugAdapter, private val actv: AutoCompleteTextView,
) : (List<MainActivity.Sug>) -> Unit {
    override fun invoke(list: List<MainActivity.Sug>) {
            // Clearing before addAll replaces the old suggestions rather than appending.
            adapter.clear(); adapter.addAll(list); adapter.notifyDataSetChanged()
            // An empty list never opens the dropdown, and neither does an unfocused field.
            try { if (list.isNotEmpty() && actv.hasFocus()) actv.showDropDown() } catch (_: Exception) {}
        } }
