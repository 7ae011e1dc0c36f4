/*
 * Places an order with the payment method appended to its details and opens a completion screen,
 * re-enabling the button on failure.
 */
package ru.cynorel.omsk.client

import android.widget.Button
import ru.cynorel.omsk.core.Http

suspend fun MainActivity.payOrder(details: String, method: String?, service: String, total: Int, payBtn: Button) {
    try {
        val fullDetails = details + "\nСпособ оплаты: " + method
        val resp = api.createOrder(service, fullDetails, fmtRub(total) + " ₽")
        // When jint returns null, the completion screen receives order id 0.
        val orderId = Http.jint(resp, "id") ?: 0
        replace(completionScreen(orderId, service, total))
    } catch (e: Exception) {
        payBtn.isEnabled = true; payBtn.text = "Оформить заказ"; toast(e.message)
    }
}
