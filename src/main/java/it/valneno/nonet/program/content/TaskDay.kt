/*
 * One task day built by ProgramContentLoader.parseTaskDay; each field here is a required JSON key.
 */
package it.valneno.nonet.program.content

data class TaskDay(
    val id: String,
    val level: String,
    val week: Int,
    val day: Int,
    val slug: String,
    val title: String,
    val instruction: String,
    val why: String,
    val category: String,
    val pod: PodSpec,
    val estimatedMinutes: Int,
    val canPostpone: Boolean,
    val resources: List<TaskResource>,
)
