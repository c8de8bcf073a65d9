/*
 * Imports a custom harp configuration by its ID. A Compose dialog collects the ID, and a coroutine
 * fetches the configuration's JSON from the configurator service over HTTP on the IO dispatcher.
 * On success the configuration is added to the app state, persisted and opened in the custom harp
 * detail screen. The dialog and the import function share one holder of observable fields, so the
 * import only sets those fields and the dialog follows. An empty ID and any failure of the fetch
 * end as a message in that holder.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The harp configurator; its address comes from the system property `crossharp.configurator.url`. */
object SeydelConfigurator {
    private const val defaultUrl = "https://www.seydel1847.de/configurator"

    /**
     * Read on every access, so a system property set at run time applies to the next request.
     * Trailing slashes are removed so the paths appended below don't start with a double slash.
     */
    val baseUrl: String get() = System.getProperty("crossharp.configurator.url", defaultUrl).trimEnd('/')

    /** The configuration's page, opened in the browser and shared. */
    fun pageUrl(id: String): String = "$baseUrl/configurations/${encode(id)}"

    /**
     * The blocking connection runs on the IO dispatcher, so a caller on the main thread can await
     * it. JSON that lacks required fields throws from the reader.
     */
    suspend fun fetch(id: String): SeydelConfig = withContext(Dispatchers.IO) {
        seydelConfigFromJson(request("$baseUrl/api/configurations/${encode(id)}"))
    }

    /**
     * Trims before encoding so spaces around a pasted ID don't enter the path; encoding escapes
     * '/' so the ID stays one path segment.
     */
    private fun encode(id: String) = URLEncoder.encode(id.trim(), StandardCharsets.UTF_8.name())

    /** A refusal of the service carries its own message, which is passed on as the error. */
    private fun request(url: String): JSONObject {
        // openConnection doesn't connect yet. The request is sent when responseCode is first read,
        // after the timeouts and header below are set.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            // Anything outside 2xx reads the error body, if there is one. Its "message" field
            // becomes the exception text; when the body is absent or isn't such JSON, the text
            // falls back to the status code.
            if (connection.responseCode !in 200..299) {
                val answer = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IllegalStateException(
                    runCatching { JSONObject(answer).getString("message") }.getOrNull()
                        ?: "The configurator answered ${connection.responseCode}.",
                )
            }
            // Reads the whole body before parsing. A body that isn't a JSON object throws
            // JSONException, which the IOException catch below doesn't turn into the connection
            // message.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (error: IOException) {
            // Only I/O failures, such as timeouts, an unreachable host or a broken read, get this
            // generic message. The IllegalStateException thrown for a refusal passes through as it
            // is, because it isn't an IOException.
            throw IllegalStateException("The configurator could not be reached. Check your connection and try again.", error)
        } finally {
            // Runs on every path, including after a throw, so the connection is released either
            // way.
            connection.disconnect()
        }
    }
}

/** The ID entry: whether it shows, the entered ID, progress and the last error. */
class SeydelImportUiState {
    /**
     * Each field is Compose snapshot state, so the dialog recomposes whenever the import coroutine
     * changes one of them.
     */
    var showIdEntry by mutableStateOf(false)
    var configurationId by mutableStateOf("")
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
}

@Composable
fun SeydelImportDialog(state: CrossHarpState, importUi: SeydelImportUiState) {
    // Nothing is composed while the flag is false; setting showIdEntry is what opens the dialog.
    if (!importUi.showIdEntry) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Closing resets loading and the error but keeps the typed ID, so reopening shows the last
    // entry.
    val close = {
        importUi.showIdEntry = false
        importUi.isLoading = false
        importUi.error = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Import custom harp") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field and the Import button are both disabled while loading, so this dialog
                // starts one fetch at a time.
                OutlinedTextField(
                    value = importUi.configurationId,
                    onValueChange = { importUi.configurationId = it; importUi.error = null },
                    label = { Text("Configuration ID") },
                    singleLine = true,
                    enabled = !importUi.isLoading,
                )
                if (importUi.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                importUi.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { importConfiguration(context, state, importUi) } }, enabled = !importUi.isLoading) {
                Text("Import")
            }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

/** Fetches, stores and shows the entered configuration; an empty ID or a refusal leaves a message instead. */
internal suspend fun importConfiguration(context: Context, state: CrossHarpState, importUi: SeydelImportUiState) {
    // Trimmed here as well, so an ID of only spaces counts as empty and never reaches the network.
    val id = importUi.configurationId.trim()
    if (id.isEmpty()) {
        importUi.error = "Enter the ID of your configuration."
        return
    }
    // Set before the suspending fetch, so the dialog shows progress and locks input while it
    // waits.
    importUi.isLoading = true
    importUi.error = null
    // runCatching turns any throw from the fetch into onFailure: network, refusal or malformed
    // JSON. The steps inside onSuccess run outside it.
    runCatching { SeydelConfigurator.fetch(id) }
        .onSuccess { config ->
            state.addOrReplaceCustom(config)
            // Persists after the in-memory add. The selection and the screen switch follow only
            // once the save has returned.
            state.saveCustomHarps(context)
            state.inventoryCustomId = config.id
            state.setDetailScreen(DetailScreen.CustomHarpDetail)
            // The ID is cleared and the dialog hidden only on success. A failure keeps both, so
            // the user can correct the ID and retry.
            importUi.configurationId = ""
            importUi.showIdEntry = false
        }
        .onFailure { importUi.error = it.message }
    // Reached after either outcome, re-enabling the field and the button.
    importUi.isLoading = false
}
