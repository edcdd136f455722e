/*
 * Keeps the day picker's range in step with the year and month currently chosen.
 */
package ru.ralverex.passenger

import android.widget.NumberPicker
import java.util.Calendar

// ограничиваем число дней под выбранные месяц/год
internal class ClampDayAction(private val npYear: NumberPicker, private val npMon: NumberPicker, private val npDay: NumberPicker) : () -> Unit {
    override fun invoke() {
        // Calendar months are zero-based, so npMon.value is read that way. For example, value 1 in
        // a leap year gives a maximum of 29, and a selected day of 31 drops to 29.
        try { val c = Calendar.getInstance(); c.set(npYear.value, npMon.value, 1)
            val max = c.getActualMaximum(Calendar.DAY_OF_MONTH); npDay.maxValue = max
            if (npDay.value > max) npDay.value = max } catch (e: Exception) {}
    }
}
