package ru.branono.quiclab

/** A configuration change prepared for review; expectedFingerprint is MdmConfiguration.token at preparation. */
data class TransferPreview(
    val after: String,
    val before: String,
    val expectedFingerprint: Pair<Long, String>,
    val changes: List<String>,
    val dependencies: List<String>,
    val incomingDiff: String,
    val subscriptions: String? = null,
) {
    val summary: String
        get() = listOf(
            "Изменения: ${changes.joinToString(", ").ifEmpty { "—" }}",
            incomingDiff,
            if (dependencies.isEmpty()) "" else "Без данных доступа, не включены: ${dependencies.joinToString(", ")}",
        ).filter(String::isNotBlank).joinToString("\n")
}
