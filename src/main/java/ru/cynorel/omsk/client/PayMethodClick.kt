package ru.cynorel.omsk.client

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Holds the captured state of a pay-method row's tap and forwards the call to selectPayMethod
class PayMethodClick(
  /**
   * selectedIndex and selected are shared Ref holders, so writes through them reach every other holder
   * of the same instance; the other fields stay fixed.
   */
  val selectedIndex: Ref.IntRef,
  val index: Int,
  val rowLayout: LinearLayout,
  val columnLayout: LinearLayout,
  val activity: MainActivity,
  val selected: Ref.ObjectRef<String>,
  val items: List<String>
) : () -> Unit {

  /**
   * Arguments follow selectPayMethod's parameter order; the two LinearLayout arguments can be swapped
   * without a compile error.
   */
  override fun invoke() {
    selectPayMethod(selectedIndex, index, rowLayout, columnLayout, activity, selected, items)
  }
}
