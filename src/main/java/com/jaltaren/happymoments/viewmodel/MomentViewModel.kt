/*
 * Keeps the screen state for a list of moments and applies UI events to it, saving and deleting
 * through MomentDao. Form fields and dialog flags live in _state, while the list comes from a
 * search query that picks either the full or the filtered DAO flow. The two are combined into the
 * public state. Writes run in viewModelScope, and backup export and import hand off to
 * BackupManager.
 */
package com.jaltaren.happymoments.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltaren.happymoments.data.MomentDao
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.utils.BackupManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MomentViewModel(private val dao: MomentDao) : ViewModel() {
    private val _state = MutableStateFlow(MomentState())
    private val searchQueryFlow = MutableStateFlow("")

    /**
     * A query is applied only after 200 ms without further change, and repeated text does not
     * query again. flatMapLatest drops the previous DAO flow when a new query arrives. Blank or
     * whitespace-only queries list every moment.
     */
    private val momentsFlow = searchQueryFlow
        .debounce(200)
        .distinctUntilChanged()
        .flatMapLatest { query ->
            if (query.isBlank()) dao.getMoments() else dao.searchMoments(query)
        }

    /**
     * The upstream stays active for 5000 ms after the last collector leaves, so brief gaps do not
     * restart the DAO query. Until the first emission, collectors see a default MomentState().
     */
    val state = combine(_state, momentsFlow) { st, moments ->
        st.copy(moments = moments)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MomentState())

    fun onEvent(event: MomentEvent) {
        when (event) {
            is MomentEvent.SetNote -> {
                _state.update { it.copy(note = event.comment) }
            }
            is MomentEvent.SetImageUri -> {
                _state.update { it.copy(imagePath = event.uri, takenAt = event.takenAt) }
            }
            is MomentEvent.SaveMomentWithLocation -> {
                // The form is read before the coroutine starts, so the save uses the values
                // present when the event was sent.
                val currentState = _state.value
                viewModelScope.launch {
                    // Update the moment being edited, or create a new one
                    val momentToUpsert = currentState.editingMoment?.copy(
                        imagePath = currentState.imagePath,
                        note = currentState.note,
                        takenAt = event.takenAt
                    ) ?: MomentEntity(
                        imagePath = currentState.imagePath,
                        note = currentState.note,
                        takenAt = event.takenAt
                    )
                    dao.upsert(momentToUpsert)
                    // Only the dialog flag and edit target are cleared here. imagePath and note
                    // remain until ShowDialog or HideDialog resets them.
                    _state.update { it.copy(showDialog = false, editingMoment = null) }
                }
            }
            is MomentEvent.EditMoment -> {
                val moment = event.moment
                // The form is filled from this moment, so the save branch copies it and keeps its
                // other fields instead of creating a new entity.
                _state.update {
                    it.copy(
                        showDialog = true,
                        editingMoment = moment,
                        imagePath = moment.imagePath,
                        note = moment.note,
                        takenAt = moment.takenAt
                    )
                }
            }
            is MomentEvent.DeleteMoment -> {
                viewModelScope.launch {
                    dao.delete(event.moment)
                    // Also delete the image file if it's not a drawable resource
                    deleteImageFileIfNeeded(event.moment.imagePath)
                }
            }
            is MomentEvent.ShowDialog -> {
                // Clears the edit target and form so that the next save inserts a new moment.
                _state.update { it.copy(showDialog = true, editingMoment = null, imagePath = "", note = "", takenAt = null) }
            }
            is MomentEvent.HideDialog -> {
                _state.update { it.copy(showDialog = false, editingMoment = null, imagePath = "", note = "", takenAt = null) }
            }
            is MomentEvent.PickImage, is MomentEvent.TakePhoto -> {
                // No state change for these events
            }
            is MomentEvent.SetSearchQuery -> {
                // The query drives the list through searchQueryFlow and is kept in _state so the
                // UI can show the text.
                searchQueryFlow.value = event.query
                _state.update { it.copy(searchQuery = event.query) }
            }
        }
    }

    /**
     * Blank paths and paths starting with "drawable:" are skipped. Any exception is printed and
     * not rethrown, so a failed file delete leaves the row deletion in effect.
     */
    private fun deleteImageFileIfNeeded(path: String) {
        try {
            if (path.isNotBlank() && !path.startsWith("drawable:")) {
                val file = File(path)
                if (file.exists()) file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun exportBackup(context: Context, outputUri: Uri) {
        viewModelScope.launch {
            // Exports every stored moment, whatever the search filter shows.
            BackupManager.exportBackup(context, dao.getMoments().first(), outputUri)
        }
    }

    fun importBackup(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                BackupManager.importBackup(context, uri, dao)
            } catch (e: Exception) {
                // An invalid backup adds nothing and must not crash the app.
                Log.e("IMPORT", "Import failed", e)
            }
        }
    }
}
