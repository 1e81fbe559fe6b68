/*
 * Checks resources and the manifest without any UI. Every string id must resolve to non-blank text
 * under both the Italian and the English locale, and a few strings and arrays are spot-checked.
 * The package manager must resolve the launcher alias, the boot receiver, the app icon, the
 * version name and the blocking activity.
 */
package it.valneno.nonet

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.boot.BootCompletedReceiver
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    /**
     * Copies the app configuration and swaps only the locale, so lookups resolve to that
     * language's values.
     */
    private fun resourcesIn(lang: String) = appContext.createConfigurationContext(
        Configuration(appContext.resources.configuration).apply { setLocale(Locale(lang)) },
    ).resources

    @Test
    fun everyStringAndArrayResolvesInItalianAndEnglish() {
        val it = resourcesIn("it")
        val en = resourcesIn("en")
        // Reflection over R.string lists every string id. getInt(null) reads each static field.
        R.string::class.java.fields.forEach { field ->
            val id = field.getInt(null)
            // The field name is the failure message, so a blank string reports its key.
            assertTrue(field.name, it.getString(id).isNotBlank() && en.getString(id).isNotBlank())
        }
        assertEquals("Collega il Pod", it.getString(R.string.more_row_pod_connect))
        assertEquals("Pair the Pod", en.getString(R.string.more_row_pod_connect))
        // Checks that the format argument is substituted into the text.
        assertEquals("5 app", it.getString(R.string.preset_apps_count, 5))
        assertEquals(listOf("Lun", "Dom"), it.getStringArray(R.array.stats_days_abbrev).let { listOf(it.first(), it.last()) })
        assertEquals(listOf("Mon", "Sun"), en.getStringArray(R.array.stats_days_abbrev).let { listOf(it.first(), it.last()) })
        assertEquals(12, it.getStringArray(R.array.stats_months_abbrev).size)
        assertEquals("Jan", en.getStringArray(R.array.stats_months_abbrev).first())
    }

    @Test
    fun manifestComponentsAreFoundByThePackageManager() {
        val pm = appContext.packageManager
        val launcher = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(appContext.packageName), 0,
        ).single().activityInfo
        // The launcher entry is an activity alias targeting MainActivity, the same alias
        // SchedulingTest expects to be disabled during focus.
        assertEquals("it.valneno.nonet.LauncherAlias", launcher.name)
        assertEquals(MainActivity::class.java.name, launcher.targetActivity)
        val boot = pm.queryBroadcastReceivers(
            Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext.packageName), 0,
        ).single().activityInfo
        assertEquals(BootCompletedReceiver::class.java.name, boot.name)
        // A nonzero resource id means the application declares an icon.
        assertNotEquals(0, pm.getPackageInfo(appContext.packageName, 0).applicationInfo!!.icon)
        assertEquals("1.7", pm.getPackageInfo(appContext.packageName, 0).versionName)
        // getActivityInfo throws NameNotFoundException when the component is not declared, which
        // fails the test.
        pm.getActivityInfo(ComponentName(appContext, "it.valneno.nonet.blocking.BlockingScreenActivity"), 0)
    }
}
