/*
 * Holds an app's display label, package name and optional icon.
 */
package it.valneno.nonet.ui

import android.graphics.drawable.Drawable

data class InstalledApp(
    val label: String,
    val packageName: String,
    val icon: Drawable?,
)
