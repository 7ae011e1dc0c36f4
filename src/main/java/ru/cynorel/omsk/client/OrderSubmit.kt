/*
 * Prices the wizard's selections, sends the order to the API with the vehicle name, the details
 * and the total in rubles, then closes the screen and opens tab 1. Any exception becomes an error
 * toast instead.
 */
package ru.cynorel.omsk.client

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

suspend fun submitOrder(
    activity: MainActivity,
    vehicle: OrderVehicle,
    details: String,
    submitBtn: LinearLayout,
    isTrash: Boolean,
    hours: Ref.IntRef,
    loaders: Ref.IntRef,
    isSmall: Boolean,
    selectedVehicleId: Ref.ObjectRef<String?>
) {

    try {

        val total =
            orderWizardCalcTotal(isTrash, hours, loaders, isSmall, selectedVehicleId)

        activity.api.createOrder(
            vehicle.name,
            details,
            "$total ₽"
        )

        activity.toast("Заказ успешно оформлен!")
        activity.pop()
        activity.showTab(1)

    } catch (e: Exception) {
        activity.toast("Ошибка создания: ${e.message}")
    } finally {
        // Runs on success and failure alike, so the button is always usable again.
        submitBtn.setEnabled(true)
    }
}
