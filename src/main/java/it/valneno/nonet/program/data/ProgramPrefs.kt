/*
 * Keeps a user's activation details and their progress through the program in one Preferences
 * DataStore. Each read-side flow maps the store's data to one key and supplies a default when the
 * key is absent, so it emits again whenever any write lands. Writes go through suspend functions
 * that each run a single edit transaction. isActivated turns true only after saveActivation has
 * stored a user id and token, and clear() wipes everything, including the device id.
 */
package it.valneno.nonet.program.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Declared at top level, so every ProgramPrefs, whatever Context it is given, reads and writes the
 * same "nonet_program_prefs" file.
 */
internal val Context.programDataStore: DataStore<Preferences> by preferencesDataStore(name = "nonet_program_prefs")


/**
 * Thin wrapper around the program DataStore that exposes the activation
 * state and the program progress as reactive flows.
 */
class ProgramPrefs(private val context: Context) {

    // These key strings are the names stored on disk; renaming one makes a previously saved value
    // unreachable.
    private object Keys {
        val userId: Preferences.Key<Long> = longPreferencesKey("nonet_user_id")
        val email: Preferences.Key<String> = stringPreferencesKey("nonet_email")
        val jwt: Preferences.Key<String> = stringPreferencesKey("nonet_jwt")
        val jwtExpiresAt: Preferences.Key<Long> = longPreferencesKey("nonet_jwt_expires_at")
        val level: Preferences.Key<Int> = intPreferencesKey("nonet_level")
        val hasPod: Preferences.Key<Boolean> = booleanPreferencesKey("nonet_has_pod")
        val hasProgram: Preferences.Key<Boolean> = booleanPreferencesKey("nonet_has_program")
        val activatedAt: Preferences.Key<Long> = longPreferencesKey("nonet_activated_at")
        val deviceId: Preferences.Key<String> = stringPreferencesKey("nonet_device_id")
        val programStartedAt: Preferences.Key<Long> = longPreferencesKey("nonet_program_started_at")
        val currentWeek: Preferences.Key<Int> = intPreferencesKey("nonet_current_week")
        val currentDay: Preferences.Key<Int> = intPreferencesKey("nonet_current_day")
        val streakCurrent: Preferences.Key<Int> = intPreferencesKey("nonet_streak_current")
        val streakBest: Preferences.Key<Int> = intPreferencesKey("nonet_streak_best")
        val totalDone: Preferences.Key<Int> = intPreferencesKey("nonet_total_done")
        val totalPostponed: Preferences.Key<Int> = intPreferencesKey("nonet_total_postponed")
        val completedAt: Preferences.Key<Long> = longPreferencesKey("nonet_completed_at")
    }

    // Activation needs both a positive user id and a non-blank token; for example, user id 0 or a
    // jwt of "   " yields false.
    val isActivated: Flow<Boolean> = context.programDataStore.data
        .map { prefs -> (prefs[Keys.userId] ?: 0L) > 0L && !prefs[Keys.jwt].isNullOrBlank() }

    val level: Flow<Int> = context.programDataStore.data.map { it[Keys.level] ?: 0 }
    val email: Flow<String> = context.programDataStore.data.map { it[Keys.email] ?: "" }
    val hasPod: Flow<Boolean> = context.programDataStore.data.map { it[Keys.hasPod] ?: false }
    // Week and day start at 1 when nothing is stored, while the counters below start at 0.
    val currentWeek: Flow<Int> = context.programDataStore.data.map { it[Keys.currentWeek] ?: 1 }
    val currentDay: Flow<Int> = context.programDataStore.data.map { it[Keys.currentDay] ?: 1 }
    val streakCurrent: Flow<Int> = context.programDataStore.data.map { it[Keys.streakCurrent] ?: 0 }
    val streakBest: Flow<Int> = context.programDataStore.data.map { it[Keys.streakBest] ?: 0 }
    val totalDone: Flow<Int> = context.programDataStore.data.map { it[Keys.totalDone] ?: 0 }
    val totalPostponed: Flow<Int> = context.programDataStore.data.map { it[Keys.totalPostponed] ?: 0 }

    /** Returns null if no JWT is stored or the stored one is blank. */
    suspend fun jwt(): String? =
        context.programDataStore.data.first()[Keys.jwt].takeIf { !it.isNullOrBlank() }

    // Get-or-create: the first call generates a lowercase random UUID and persists it, and later
    // calls return that same value until clear() removes it.
    suspend fun deviceId(): String {
        val existing = context.programDataStore.data.first()[Keys.deviceId]
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString().lowercase()
        context.programDataStore.edit { it[Keys.deviceId] = fresh }
        return fresh
    }

    suspend fun saveActivation(
        userId: Long,
        email: String,
        jwt: String,
        jwtExpiresAtMillis: Long,
        level: Int,
        hasPod: Boolean,
        programStartedAtMillis: Long,
        currentWeek: Int,
        currentDay: Int,
    ) {
        // Writing every field in one edit means collectors never observe a half-saved activation.
        // activatedAt comes from the device clock at save time rather than from a parameter.
        context.programDataStore.edit { prefs ->
            prefs[Keys.userId] = userId
            prefs[Keys.email] = email
            prefs[Keys.jwt] = jwt
            prefs[Keys.jwtExpiresAt] = jwtExpiresAtMillis
            prefs[Keys.level] = level
            prefs[Keys.hasPod] = hasPod
            prefs[Keys.hasProgram] = true
            prefs[Keys.activatedAt] = System.currentTimeMillis()
            prefs[Keys.programStartedAt] = programStartedAtMillis
            prefs[Keys.currentWeek] = currentWeek
            prefs[Keys.currentDay] = currentDay
        }
    }

    // Overwrites the position as given; no range check is done on week or day.
    suspend fun advanceTo(week: Int, day: Int) {
        context.programDataStore.edit { prefs ->
            prefs[Keys.currentWeek] = week
            prefs[Keys.currentDay] = day
        }
    }

    /** Bump streak and totals after a DONE completion. */
    suspend fun bumpDoneCounter(streakBest: Int) {
        // The increments read and write inside the same edit transaction, so they act on the
        // latest stored values. Missing keys count as 0, so the first call gives streak 1, best 1
        // and total 1. With current 4 and best 4, the result is 5 and 5. With current 2 and best
        // 6, the result is 3 and 6.
        context.programDataStore.edit { prefs ->
            val newStreak = (prefs[Keys.streakCurrent] ?: 0) + 1
            prefs[Keys.streakCurrent] = newStreak
            if (newStreak > (prefs[Keys.streakBest] ?: 0)) prefs[Keys.streakBest] = newStreak
            prefs[Keys.totalDone] = (prefs[Keys.totalDone] ?: 0) + 1
        }
    }

    suspend fun bumpPostponedCounter() {
        // A missing key counts as 0, so the first postponement stores 1.
        context.programDataStore.edit { prefs ->
            prefs[Keys.totalPostponed] = (prefs[Keys.totalPostponed] ?: 0) + 1
        }
    }

    suspend fun resetStreak() {
        // Only the current streak is reset; the best streak and both totals are kept.
        context.programDataStore.edit { prefs -> prefs[Keys.streakCurrent] = 0 }
    }

    suspend fun clear() {
        // Removes every key, so isActivated emits false, the progress flows fall back to their
        // defaults, and the next deviceId() call creates a new id.
        context.programDataStore.edit { it.clear() }
    }
}
