package ru.cynorel.omsk.client

/** Переход из списка заказов на экран деталей заказа. */
suspend fun MainActivity.openOrderDetail(id: Int) {
  // Only callable from a coroutine; id is passed on unchanged.
  orderDetailScreen(id)
}
