package ru.cynorel.omsk.client

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Holds the arguments so selectCatalogChip can be passed wherever a () -> Unit function is
 * expected.
 */
class CatalogChipClick(
    val chipSel: Ref.IntRef,
    val index: Int,
    val searchInput: EditText,
    val chipsRow: LinearLayout,
    val chips: List<Pair<Int, String>>,
    val activity: MainActivity,
    val listBox: LinearLayout,
    val services: List<CatalogService>
) : () -> Unit {
    override fun invoke() =
        selectCatalogChip(chipSel, index, searchInput, chipsRow, chips, activity, listBox, services)
}
