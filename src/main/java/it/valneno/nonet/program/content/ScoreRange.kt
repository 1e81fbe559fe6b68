/*
 * Holds a level's min and max score as read from JSON.
 */
package it.valneno.nonet.program.content

data class ScoreRange(val min: Int, val max: Int)
