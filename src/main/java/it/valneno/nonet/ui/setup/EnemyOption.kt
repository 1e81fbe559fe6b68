package it.valneno.nonet.ui.setup

/**
 * Un nemico predefinito selezionabile nell'onboarding. Il `displayName`
 * è sia l'etichetta mostrata sia il testo salvato come `enemyAppName`.
 */
data class EnemyOption(val id: String, val displayName: String, val emoji: String)
