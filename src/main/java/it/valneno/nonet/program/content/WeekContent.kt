/*
 * One program week; its days keep the order of their JSON array.
 */
package it.valneno.nonet.program.content

data class WeekContent(
    val number: Int,
    val name: String,
    val icon: String,
    val emojiFallback: String,
    val days: List<TaskDay>,
)
