/*
 * Persists the focus feature's state in one Preferences DataStore. Each value has two parts: a
 * Flow that maps every store snapshot to a single key, with a default when the key is missing, and
 * a suspend setter that overwrites that key in its own edit. No setter reads or checks another
 * key, so any rule linking two fields is left to callers. Missing keys read as false, 0, 0L, an
 * empty string or an empty set, with one exception noted on its flow.
 */
package it.valneno.nonet.focus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DataStore delle preferenze focus ("focus_prefs"). */
private val Context.focusDataStore: DataStore<Preferences> by preferencesDataStore(name = "focus_prefs")


/**
 * Every instance reads and writes the same "focus_prefs" store through the context extension, so
 * creating several FocusPrefs is fine. Each setter runs its own edit transaction, so setting
 * several fields in a row is not atomic, and a collector can see some fields updated and others
 * not.
 */
class FocusPrefs(private val context: Context) {
    // These names are the identifiers stored on disk, so renaming one leaves the old value unread
    // and the flow falls back to its default. The object is internal so the separate per-key
    // collector classes read exactly the same keys.
    internal object Keys {
        val focusOn = booleanPreferencesKey("focusOn")
        val blockedPackages = stringSetPreferencesKey("blockedPackages")
        val pairedTagId = stringPreferencesKey("pairedTagId")
        val scheduledModeId = stringPreferencesKey("scheduledModeId")
        val focusStartMillis = longPreferencesKey("focusStartMillis")
        val totalFocusMillis = longPreferencesKey("totalFocusMillis")
        val blockedOpenAttempts = intPreferencesKey("blockedOpenAttempts")
        val sabotageAttempts = intPreferencesKey("sabotageAttempts")
        val strictModeEnabled = booleanPreferencesKey("strictModeEnabled")
        val sosUntilMillis = longPreferencesKey("sosUntilMillis")
        val sosCooldownUntilMillis = longPreferencesKey("sosCooldownUntilMillis")
        val sosWindowStartMillis = longPreferencesKey("sosWindowStartMillis")
        val sosCount = intPreferencesKey("sosCount")
        val emergencyUnbricksRemaining = intPreferencesKey("emergencyUnbricksRemaining")
        val activeModeName = stringPreferencesKey("activeModeName")
        val sosCountAtSessionStart = intPreferencesKey("sosCountAtSessionStart")
        val currentSessionTrigger = stringPreferencesKey("currentSessionTrigger")
    }

    // Because map keeps repeats, each of these flows emits again whenever any key in the store
    // changes, even when its own value is unchanged.
    val focusOn: Flow<Boolean> = context.focusDataStore.data.map { it[Keys.focusOn] ?: false }

    val blockedPackages: Flow<Set<String>> =
        context.focusDataStore.data.map { it[Keys.blockedPackages] ?: emptySet() }

    // A missing key reads as an empty string, so an id that was never set cannot be told apart
    // from one set to empty. The same holds for the other string flows.
    val pairedTagId: Flow<String> =
        context.focusDataStore.data.map { it[Keys.pairedTagId] ?: "" }

    val scheduledModeId: Flow<String> =
        context.focusDataStore.data.map { it[Keys.scheduledModeId] ?: "" }

    // Here too, 0L means either never written or written as 0.
    val focusStartMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.focusStartMillis] ?: 0L }

    val totalFocusMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.totalFocusMillis] ?: 0L }

    val blockedOpenAttempts: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.blockedOpenAttempts] ?: 0 }

    val sabotageAttempts: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.sabotageAttempts] ?: 0 }

    val strictModeEnabled: Flow<Boolean> =
        context.focusDataStore.data.map { it[Keys.strictModeEnabled] ?: false }

    // An unset time reads as 0L, which is earlier than any real clock reading, so comparing it
    // with the current time treats it as already passed.
    val sosUntilMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.sosUntilMillis] ?: 0L }

    val sosCooldownUntilMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.sosCooldownUntilMillis] ?: 0L }

    val sosWindowStartMillis: Flow<Long> =
        context.focusDataStore.data.map { it[Keys.sosWindowStartMillis] ?: 0L }

    val sosCount: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.sosCount] ?: 0 }

    // Never written means no SOS used yet today: the full daily allowance of 3.
    val emergencyUnbricksRemaining: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.emergencyUnbricksRemaining] ?: 3 }

    val activeModeName: Flow<String> =
        context.focusDataStore.data.map { it[Keys.activeModeName] ?: "" }

    val sosCountAtSessionStart: Flow<Int> =
        context.focusDataStore.data.map { it[Keys.sosCountAtSessionStart] ?: 0 }

    val currentSessionTrigger: Flow<String> =
        context.focusDataStore.data.map { it[Keys.currentSessionTrigger] ?: "" }

    // Each setter suspends until DataStore has written the change, so a read started after it
    // returns sees the new value.
    suspend fun setFocusOn(value: Boolean) {
        context.focusDataStore.edit { it[Keys.focusOn] = value }
    }

    // Replaces the whole stored set. It does not add to or merge with the packages already saved.
    suspend fun setBlockedPackages(value: Set<String>) {
        context.focusDataStore.edit { it[Keys.blockedPackages] = value }
    }

    suspend fun setPairedTagId(value: String) {
        context.focusDataStore.edit { it[Keys.pairedTagId] = value }
    }

    suspend fun setScheduledModeId(value: String) {
        context.focusDataStore.edit { it[Keys.scheduledModeId] = value }
    }

    suspend fun setFocusStartMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.focusStartMillis] = value }
    }

    suspend fun setTotalFocusMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.totalFocusMillis] = value }
    }

    // Writes an absolute count, not an increment. Counting one more attempt therefore means
    // reading the current value and then calling this, as two separate operations.
    suspend fun setBlockedOpenAttempts(value: Int) {
        context.focusDataStore.edit { it[Keys.blockedOpenAttempts] = value }
    }

    suspend fun setSabotageAttempts(value: Int) {
        context.focusDataStore.edit { it[Keys.sabotageAttempts] = value }
    }

    suspend fun setStrictModeEnabled(value: Boolean) {
        context.focusDataStore.edit { it[Keys.strictModeEnabled] = value }
    }

    suspend fun setSosUntilMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.sosUntilMillis] = value }
    }

    suspend fun setSosCooldownUntilMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.sosCooldownUntilMillis] = value }
    }

    suspend fun setSosWindowStartMillis(value: Long) {
        context.focusDataStore.edit { it[Keys.sosWindowStartMillis] = value }
    }

    suspend fun setSosCount(value: Int) {
        context.focusDataStore.edit { it[Keys.sosCount] = value }
    }

    // Once any value is written, even 3, the default no longer applies. Nothing in this class
    // removes a key to bring a default back.
    suspend fun setEmergencyUnbricksRemaining(value: Int) {
        context.focusDataStore.edit { it[Keys.emergencyUnbricksRemaining] = value }
    }

    suspend fun setActiveModeName(value: String) {
        context.focusDataStore.edit { it[Keys.activeModeName] = value }
    }

    suspend fun setSosCountAtSessionStart(value: Int) {
        context.focusDataStore.edit { it[Keys.sosCountAtSessionStart] = value }
    }

    // Stores the constant's name rather than its ordinal. Renaming a SessionTrigger constant
    // changes the string written, while reordering the constants does not.
    suspend fun setCurrentSessionTrigger(value: SessionTrigger) {
        context.focusDataStore.edit { it[Keys.currentSessionTrigger] = value.name }
    }
}
