package it.valneno.nonet.ui.setup

/** Cosa scegliere per l'orario della Modalità: suggerito, personalizzato oppure nessuno (on-demand). */
internal enum class ScheduleChoice { Suggested, Custom, None }
