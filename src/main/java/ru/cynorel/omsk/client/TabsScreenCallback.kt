package ru.cynorel.omsk.client

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Holds the arguments so tabsScreenCallback can be passed wherever a () -> Any? function is
 * expected.
 */
class TabsScreenCallback(
    val ref: Ref.IntRef,
    val index: Int,
    val text: EditText,
    val layout: LinearLayout,
    val list: List<*>,
    val activity: MainActivity,
    val otherLayout: LinearLayout,
    val otherList: List<*>
) : () -> Any? {
    override fun invoke(): Any? =
        tabsScreenCallback(ref, index, text, layout, list, activity, otherLayout, otherList)
}
