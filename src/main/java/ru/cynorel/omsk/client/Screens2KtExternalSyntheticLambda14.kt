package ru.cynorel.omsk.client

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Holds the captured state of a Screens2 lambda and forwards the call to it
class Screens2KtExternalSyntheticLambda14(counter: Ref.IntRef, index: Int, rowLayout: LinearLayout, columnLayout: LinearLayout, activity: MainActivity, selected: Ref.ObjectRef<*>, items: List<*>) : () -> Any {
  /**
   * counter and selected are shared Ref holders, so writes through them reach every other holder
   * of the same instance; the other fields stay fixed.
   */
  val counter: Ref.IntRef
  val index: Int
  val rowLayout: LinearLayout
  val columnLayout: LinearLayout
  val activity: MainActivity
  val selected: Ref.ObjectRef<*>
  val items: List<*>

  init {
      this.counter = counter
      this.index = index
      this.rowLayout = rowLayout
      this.columnLayout = columnLayout
      this.activity = activity
      this.selected = selected
      this.items = items
  }

  /**
   * Arguments follow lambda14's parameter order; the two LinearLayout arguments can be swapped
   * without a compile error.
   */
  override fun invoke(): Any {
    return Screens2Kt.lambda14(counter, index, rowLayout, columnLayout, activity, selected, items)
  }
}
