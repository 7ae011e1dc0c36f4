package ru.cynorel.omsk.client

import android.widget.Button
import android.widget.EditText

/**
 * Сохранение профиля: кнопка всегда возвращается в рабочее состояние,
 * при ошибке выводится её причина.
 */
suspend fun MainActivity.saveProfile(name: EditText, phone: EditText, save: Button) {
  try {
    api.updateProfile(name.text.toString(), phone.text.toString())
    toast("Сохранено"); save.text = "Сохранить"
  } catch (e: Exception) {
    save.text = "Повторить"; toast(e.message)
  } finally {
    // Runs after success and failure alike, so save never stays disabled.
    save.isEnabled = true
  }
}
