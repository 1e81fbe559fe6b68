package it.valneno.nonet.program.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store delle esecuzioni di task di programma.
 *
 * Persistenza: DataStore Preferences, con tutte le entry serializzate come
 * array JSON sotto un'unica chiave.
 *
 * C'è una riga per settimana e giorno, con nota utente e metriche POD.
 */
class TaskLogStore(private val context: Context) {

    private val key = stringPreferencesKey("entries_json")

    /** History completa come Flow reattivo. */
    val allLogs: Flow<List<TaskLogEntry>> = context.taskLogDataStore.data.map { prefs ->
        prefs[key]?.takeIf { it.isNotBlank() }?.let(::decode).orEmpty()
    }

    /** Lookup puntuale dell'entry di un dato giorno. */
    suspend fun get(week: Int, day: Int): TaskLogEntry? =
        all().firstOrNull { it.week == week && it.day == day }

    /** History completa, in ordine di inserimento. */
    suspend fun all(): List<TaskLogEntry> =
        context.taskLogDataStore.data.first()[key]?.let(::decode).orEmpty()

    /**
     * Inserisce [entry] o SOVRASCRIVE l'esistente con stessa (week, day),
     * così da non duplicare l'entry di un giorno.
     */
    suspend fun put(entry: TaskLogEntry) {
        // The read, change and write all run inside one edit, so concurrent puts cannot overwrite
        // each other's changes.
        context.taskLogDataStore.edit { prefs ->
            val current = prefs[key]?.let(::decode).orEmpty().toMutableList()
            val idx = current.indexOfFirst { it.week == entry.week && it.day == entry.day }
            // A replaced entry keeps its original position, so insertion order holds.
            if (idx >= 0) current[idx] = entry else current.add(entry)
            prefs[key] = encode(current)
        }
    }

    /** Flagga come sincronizzata l'entry con questo taskId. */
    suspend fun markSynced(taskId: String) {
        context.taskLogDataStore.edit { prefs ->
            val current = prefs[key]?.let(::decode).orEmpty().toMutableList()
            // Only the first entry with this taskId is flagged; an unknown id writes nothing.
            val idx = current.indexOfFirst { it.taskId == taskId }
            if (idx >= 0) {
                current[idx] = current[idx].copy(syncedToServer = true)
                prefs[key] = encode(current)
            }
        }
    }

    /** Entry non ancora sincronizzate con il server. */
    suspend fun unsynced(): List<TaskLogEntry> = all().filter { !it.syncedToServer }

    /** Azzera tutte le entry. */
    suspend fun clear() {
        // Removing the key makes every later read return an empty list.
        context.taskLogDataStore.edit { it.remove(key) }
    }

    /**
     * Any parse error in any element makes the whole history decode as empty, never as a partial
     * list.
     */
    private fun decode(raw: String): List<TaskLogEntry> = runCatching {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            TaskLogEntry(
                taskId = o.getString("taskId"),
                week = o.getInt("week"),
                day = o.getInt("day"),
                status = o.getString("status"),
                completedAtMillis = o.getLong("completedAt"),
                userNote = if (o.has("userNote") && !o.isNull("userNote")) o.getString("userNote") else null,
                linkedPodSessionId = if (o.has("podSessionId") && !o.isNull("podSessionId")) o.getString("podSessionId") else null,
                podActualMinutes = if (o.has("podActualMinutes") && !o.isNull("podActualMinutes")) o.getInt("podActualMinutes") else null,
                syncedToServer = o.optBoolean("syncedToServer", false),
            )
        }
    }.getOrDefault(emptyList())

    private fun encode(items: List<TaskLogEntry>): String {
        val arr = JSONArray()
        items.forEach { e ->
            val o = JSONObject()
            o.put("taskId", e.taskId)
            o.put("week", e.week)
            o.put("day", e.day)
            o.put("status", e.status)
            // Stored key names differ from field names ("completedAt", "podSessionId"); decode
            // must read the same names.
            o.put("completedAt", e.completedAtMillis)
            // Null optionals are left out instead of stored as JSON null; decode reads a missing
            // key as null.
            e.userNote?.let { o.put("userNote", it) }
            e.linkedPodSessionId?.let { o.put("podSessionId", it) }
            e.podActualMinutes?.let { o.put("podActualMinutes", it) }
            o.put("syncedToServer", e.syncedToServer)
            arr.put(o)
        }
        return arr.toString()
    }
}
