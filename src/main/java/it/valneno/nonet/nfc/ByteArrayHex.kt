/*
 * Formats a byte array as uppercase hex, two digits per byte, no separators.
 */
package it.valneno.nonet.nfc

internal fun ByteArray.toHex(): String =
  joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
