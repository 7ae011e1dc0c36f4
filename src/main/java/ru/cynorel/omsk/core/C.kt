/*
 * Holds the interface colours as ARGB values packed into Int constants, plus a helper that
 * replaces the alpha byte of a colour.
 */
package ru.cynorel.omsk.core

/** Цвета интерфейса (ARGB). */
object C {
  /**
   * The literal exceeds Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the low 32 bits,
   * giving a negative Int whose top byte is alpha 0xFF.
   */
  const val BG = 0xFF121316.toInt()
  const val SURFACE = 0xFF161922.toInt()
  const val CARD = 0xFF161922.toInt()
  const val CARD_L = 0xFF1E222C.toInt()
  const val LINE = 0xFF262B36.toInt()
  const val INK = 0xFFF5F6F7.toInt()
  const val INK_SOFT = 0xFFA8ADB4.toInt()
  const val ORANGE = 0xFFF59331.toInt()
  const val BLUE = 0xFF3B82F6.toInt()
  const val NAVY = 0xFFF59331.toInt()
  const val GREEN = 0xFF34D07F.toInt()
  const val YELLOW = 0xFFF5C518.toInt()
  const val RED = 0xFFF0523C.toInt()

  const val BRAND_ORANGE = 0xFFF59331.toInt()

  /** Возвращает цвет с заменённой альфой (0..255). */
  fun tint(color: Int, alpha: Int): Int =
    (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
}
