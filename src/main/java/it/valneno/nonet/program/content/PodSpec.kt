package it.valneno.nonet.program.content

/**
 * minutes may be null; requiresPod checks only scenario, case-sensitively.
 */
data class PodSpec(
    val scenario: String,
    val minutes: Int?,
) {
    /** true unless the scenario is "none". */
    val requiresPod: Boolean get() = scenario != "none"
}
