/*
 * Opens the shared order detail screen for the given order id.
 */
package ru.cynorel.omsk.client

suspend fun MainActivity.trackingOrderDetail(id: Int) {
    orderDetailScreen(id)
}
