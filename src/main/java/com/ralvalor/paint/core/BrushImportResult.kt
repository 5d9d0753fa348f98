package com.ralvalor.paint.core

/**
 * Результат импорта кистей.
 * - Одиночный пресет: `count = 1`, `groupName = null`.
 * - Все пресеты сборника:
 *   `groupName = <имя группы>`, `count = N` (кол-во добавленных пресетов).
 */
data class BrushImportResult(
    val success: Boolean,
    val presetName: String? = null,
    val groupName: String? = null,
    val count: Int = 1,
)
