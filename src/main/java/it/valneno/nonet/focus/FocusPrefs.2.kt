package it.valneno.nonet.focus

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * One DataStore holding all ongoing-focus state.
 */
val Context.focusDataStore by preferencesDataStore(name = "focus")

/**
 * Every instance reads and writes the same "focus" store through the context extension, so
 * creating several FocusPrefs is fine. Each setter runs its own edit transaction, so setting
 * several fields in a row is not atomic, and a collector can see some fields updated and others
 * not.
 */
class FocusPrefs(private val context: Context) {
    // These key strings are the names stored on disk. Renaming one orphans the saved value, and
    // reads then fall back to the default in the matching flow.
    private object Keys {
        val FocusOn = booleanPreferencesKey("focusOn")
        val BlockedPackages = stringSetPreferencesKey("blockedPackages")
        val PairedTagId = stringPreferencesKey("pairedTagId")
        val ScheduledModeId = stringPreferencesKey("scheduledModeId")
        val FocusStartMillis = longPreferencesKey("focusStartMillis")
        val TotalFocusMillis = longPreferencesKey("totalFocusMillis")
        val BlockedOpenAttempts = intPreferencesKey("blockedOpenAttempts")
        val SabotageAttempts = intPreferencesKey("sabotageAttempts")
        val StrictModeEnabled = booleanPreferencesKey("strictModeEnabled")
        val SosUntilMillis = longPreferencesKey("sosUntilMillis")
        val SosCooldownUntilMillis = longPreferencesKey("sosCooldownUntilMillis")
        val SosWindowStartMillis = longPreferencesKey("sosWindowStartMillis")
        val SosCount = intPreferencesKey("sosCount")
        val EmergencyUnbricksRemaining = intPreferencesKey("emergencyUnbricksRemaining")
        val ActiveModeName = stringPreferencesKey("activeModeName")
        val SosCountAtSessionStart = intPreferencesKey("sosCountAtSessionStart")
        val CurrentSessionTrigger = stringPreferencesKey("currentSessionTrigger")
    }

    // DataStore emits a new snapshot whenever any key in the store changes. Each flow below can
    // therefore repeat an unchanged value when an unrelated field is written.
    val focusOn: Flow<Boolean> = context.focusDataStore.data.map { it[Keys.FocusOn] ?: false }

    val blockedPackages: Flow<Set<String>> =
        context.focusDataStore.data.map { it[Keys.BlockedPackages] ?: emptySet() }

    // An empty string is what callers see when nothing has been stored, so a stored empty string
    // reads the same as unset.
    val pairedTagId: Flow<String> =
        context.focusDataStore.data.map { it[Keys.PairedTagId] ?: "" }

    val scheduledModeId: Flow<String> =
        context.focusDataStore.data.map { it[Keys.ScheduledModeId] ?: "" }

    // 0L is returned when the key was never written.
    val focusStartMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.FocusStartMillis] ?: 0L }

    val totalFocusMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.TotalFocusMillis] ?: 0L }

    val blockedOpenAttempts: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.BlockedOpenAttempts] ?: 0 }

    val sabotageAttempts: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.SabotageAttempts] ?: 0 }

    val strictModeEnabled: Flow<Boolean> =
        context.focusDataStore.data.map { it[Keys.StrictModeEnabled] ?: false }

    val sosUntilMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.SosUntilMillis] ?: 0L }

    val sosCooldownUntilMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.SosCooldownUntilMillis] ?: 0L }

    val sosWindowStartMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.SosWindowStartMillis] ?: 0L }

    val sosCount: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.SosCount] ?: 0 }

    // This reads 0 until something writes it, so it gives no allowance before its first write.
    val emergencyUnbricksRemaining: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.EmergencyUnbricksRemaining] ?: 0 }

    val activeModeName: Flow<String> =
        context.focusDataStore.data.map { it[Keys.ActiveModeName] ?: "" }

    val sosCountAtSessionStart: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.SosCountAtSessionStart] ?: 0 }

    // This holds the SessionTrigger constant name written by setCurrentSessionTrigger. Renaming a
    // constant leaves previously stored names that no longer match.
    val currentSessionTrigger: Flow<String> =
        context.focusDataStore.data.map { it[Keys.CurrentSessionTrigger] ?: "" }

    suspend fun setFocusOn(value: Boolean) {
        context.focusDataStore.edit { it[Keys.FocusOn] = value }
    }

    suspend fun setBlockedPackages(value: Set<String>) {
        context.focusDataStore.edit { it[Keys.BlockedPackages] = value }
    }

    suspend fun setPairedTagId(value: String) {
        context.focusDataStore.edit { it[Keys.PairedTagId] = value }
    }

    suspend fun setScheduledModeId(value: String) {
        context.focusDataStore.edit { it[Keys.ScheduledModeId] = value }
    }

    suspend fun setFocusStartMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.FocusStartMillis] = value }
    }

    suspend fun setTotalFocusMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.TotalFocusMillis] = value }
    }

    suspend fun setBlockedOpenAttempts(value: Int) {
        context.focusDataStore.edit { it[Keys.BlockedOpenAttempts] = value }
    }

    suspend fun setSabotageAttempts(value: Int) {
        context.focusDataStore.edit { it[Keys.SabotageAttempts] = value }
    }

    suspend fun setStrictModeEnabled(value: Boolean) {
        context.focusDataStore.edit { it[Keys.StrictModeEnabled] = value }
    }

    suspend fun setSosUntilMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.SosUntilMillis] = value }
    }

    suspend fun setSosCooldownUntilMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.SosCooldownUntilMillis] = value }
    }

    suspend fun setSosWindowStartMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.SosWindowStartMillis] = value }
    }

    suspend fun setSosCount(value: Int) {
        context.focusDataStore.edit { it[Keys.SosCount] = value }
    }

    suspend fun setEmergencyUnbricksRemaining(value: Int) {
        context.focusDataStore.edit { it[Keys.EmergencyUnbricksRemaining] = value }
    }

    suspend fun setActiveModeName(value: String) {
        context.focusDataStore.edit { it[Keys.ActiveModeName] = value }
    }

    suspend fun setSosCountAtSessionStart(value: Int) {
        context.focusDataStore.edit { it[Keys.SosCountAtSessionStart] = value }
    }

    // The enum is stored by name, not ordinal, so reordering SessionTrigger constants keeps stored
    // values valid.
    suspend fun setCurrentSessionTrigger(value: SessionTrigger) {
        context.focusDataStore.edit { it[Keys.CurrentSessionTrigger] = value.name }
    }
}
