package it.valneno.nonet.program.content

/** One resource of a task day as authored. */
data class TaskResource(
    val type: String,
    val url: String,
    val title: String?,
)
