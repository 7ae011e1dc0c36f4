/*
 * Drives suggestions for a text field. On every edit it shows the clear button while the field has
 * text and hides it when empty. Then, unless isSelecting is set, it sends the trimmed text to
 * orderWizardTriggerSuggest. The Ref holders are shared with the caller, so the flags and the
 * search job stay in step with it.
 */
package ru.cynorel.omsk.client

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class OrderWizardTextWatcher(
    private val clearButton: TextView,
    private val isSelecting: Ref.BooleanRef,
    private val input: EditText,
    private val activeSuggestTarget: Ref.ObjectRef<EditText?>,
    private val searchJob: Ref.ObjectRef<Job?>,
    private val suggestBox: LinearLayout,
    private val activity: MainActivity,
    private val isSelectingOther: Ref.BooleanRef
) : TextWatcher {
    /**
     * Both earlier callbacks are empty because only the finished edit matters.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        clearButton.visibility =
            if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Text set programmatically from a picked suggestion must not trigger a new search
        if (isSelecting.element) {
            return
        }
        // A null Editable becomes an empty query, and surrounding spaces are trimmed.
        val query: String = (s?.toString() ?: "").trim()
        orderWizardTriggerSuggest(
            activeSuggestTarget,
            searchJob,
            suggestBox,
            activity,
            input,
            isSelecting,
            isSelectingOther,
            input,
            query
        )
    }
}
