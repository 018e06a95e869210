/*
 * Main screen of the moments app, split into a stateful wrapper and a stateless UI. MomentScreen
 * collects the view model's state and owns four activity-result launchers: gallery pick, camera
 * capture, backup creation and backup opening. It passes MomentScreenContent an event callback
 * that turns PickImage and TakePhoto into launcher calls and forwards every other event to the
 * view model. MomentScreenContent keeps only local UI state (search field, selected moment, About
 * dialog) and draws the top bar, list, add dialog and fullscreen overlay from MomentState. The
 * previews render the content with fakeState and no-op callbacks.
 */
package com.jaltaren.happymoments.ui.screens

import android.content.res.Configuration
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import com.jaltaren.happymoments.R
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.ui.components.FullscreenMomentOverlay
import com.jaltaren.happymoments.ui.components.MomentList
import com.jaltaren.happymoments.ui.dialogs.AboutDialog
import com.jaltaren.happymoments.ui.dialogs.AddMomentDialog
import com.jaltaren.happymoments.ui.theme.HappyMomentsTheme
import com.jaltaren.happymoments.utils.ImageStorageManager
import com.jaltaren.happymoments.utils.getTakenAtFromUri
import com.jaltaren.happymoments.utils.sendBugReportEmail
import com.jaltaren.happymoments.viewmodel.MomentEvent
import com.jaltaren.happymoments.viewmodel.MomentState
import com.jaltaren.happymoments.viewmodel.MomentViewModel

import java.io.File

@Composable
fun MomentScreen(viewModel: MomentViewModel) {
    // Each new MomentState emitted by the view model recomposes this screen with the latest value.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Image picker launcher
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The picked image is processed first, and the returned path goes into the event; the
            // capture time is still read from the original picker URI, not from the saved copy.
            val savedPath = ImageStorageManager.processAndSaveImage(context, it)
            // Read the photo's capture time from its metadata
            val takenAt = getTakenAtFromUri(context, it)
            viewModel.onEvent(MomentEvent.SetImageUri(savedPath, takenAt))
        }
    }

    // Take photo launcher. The file is saveable so that a result arriving after the activity was
    // recreated is read from the file the camera wrote.
    val tempImageFile = rememberSaveable {
        // mkdirs makes sure the images directory exists before the camera app is asked to write
        // into it. The timestamp is taken only once per saved instance, so every photo taken from
        // this screen overwrites the same temp file.
        val imagesDir = File(context.filesDir, "images").apply { mkdirs() }
        File(imagesDir, "camera_${System.currentTimeMillis()}.jpg")
    }
    
    // This is plain remember, so after recreation the URI is rebuilt from the restored file.
    // getUriForFile only works if a FileProvider is registered under exactly this
    // package-name-plus-suffix authority.
    val photoUri = remember {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempImageFile
        )
    }
    
    // TakePicture reports only a Boolean, so the image is read back from photoUri, the location
    // the camera was told to write to.
    val takePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // Nothing is sent when success is false, so a cancelled capture leaves the dialog's
            // image unchanged.
            val savedPath = ImageStorageManager.processAndSaveImage(context, photoUri)
            // Read the photo's capture time from its metadata
            val takenAt = getTakenAtFromUri(context, photoUri)
            viewModel.onEvent(MomentEvent.SetImageUri(savedPath, takenAt))
        }
    }

    // The callback gets null when the user cancels the save dialog, and then no export runs.
    val createBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        uri?.let { viewModel.exportBackup(context, it) }
    }

    // OpenDocument takes an array of MIME types; here only zip files can be chosen, matching what
    // export creates.
    val openBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let { viewModel.importBackup(context, it) }
    }

    // Image picking and camera go through the launchers, everything else to the view model
    val onEvent: (MomentEvent) -> Unit = { event ->
        when (event) {
            MomentEvent.PickImage -> pickImageLauncher.launch("image/*")
            MomentEvent.TakePhoto -> takePhotoLauncher.launch(photoUri)
            else -> viewModel.onEvent(event)
        }
    }

    // Resolved during composition because the launcher lambda below cannot call stringResource
    // itself; the value is only the suggested file name offered in the save dialog.
    val defaultBackupFileName = stringResource(R.string.default_backup_filename)

    val onExportBackup: () -> Unit = {
        createBackupLauncher.launch(defaultBackupFileName)
    }

    val onImportBackup: () -> Unit = {
        openBackupLauncher.launch(arrayOf("application/zip"))
    }

    // The content receives only plain callbacks, which lets the previews drive it with no view
    // model or launchers.
    MomentScreenContent(
        state = state,
        onEvent = onEvent,
        onExportBackup = onExportBackup,
        onImportBackup = onImportBackup
    )
}

@Composable
fun MomentScreenContent(
    state: MomentState,
    onEvent: (MomentEvent) -> Unit,
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit
) {
    // Needed only for the bug-report email intent, which must start from a Context.
    val context = LocalContext.current
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Search and selection use plain remember, so they reset after a configuration change, while
    // showAbout uses rememberSaveable and survives rotation.
    var searchVisible by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedMoment by remember { mutableStateOf<MomentEntity?>(null) }
    var showAbout by rememberSaveable { mutableStateOf(false) }

    val bugEmail = stringResource(R.string.bug_report_email)
    val bugSubject = stringResource(R.string.bug_report_subject)

    // Back is intercepted only while something can be closed, and the overlay has priority. With
    // both search and the overlay open, the first back closes the overlay, the second closes
    // search, and the third goes to the system.
    BackHandler(enabled = selectedMoment != null || searchVisible) {
        if (selectedMoment != null) {
            selectedMoment = null
        } else if (searchVisible) {
            searchVisible = false
            searchQuery = ""
            // The view model's query is cleared too, so the list stops filtering once search is
            // closed.
            onEvent(MomentEvent.SetSearchQuery(""))
        }
    }

    if (showAbout) {
        AboutDialog(onDismiss = { showAbout = false })
    }

    Scaffold(
        topBar = {
            MomentTopBar(
                fullscreenOpen = selectedMoment != null,
                onSearchClick = {
                    searchVisible = !searchVisible
                    if (!searchVisible) {
                        // Toggling search off clears both the local text and the view model
                        // filter. Toggling it on leaves the query empty.
                        searchQuery = ""
                        onEvent(MomentEvent.SetSearchQuery(""))
                    }
                },
                onBugReportClick = { sendBugReportEmail(context, bugEmail, bugSubject) },
                onExportBackup = onExportBackup,
                onImportBackup = onImportBackup,
                onAboutClick = { showAbout = true }
            )
        },
        floatingActionButton = {
            if (selectedMoment == null) {
                // Hidden while a moment is shown fullscreen. The add dialog itself appears only
                // once state.showDialog is true.
                FloatingActionButton(
                    onClick = { onEvent(MomentEvent.ShowDialog) },
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    elevation = FloatingActionButtonDefaults.elevation(
                        defaultElevation = 10.dp,
                        pressedElevation = 14.dp,
                        hoveredElevation = 12.dp
                    )
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add Moment")
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Search bar
            if (searchVisible && selectedMoment == null) {
                // Each keystroke updates the local text and sends SetSearchQuery, so the list
                // filters character by character. For example, typing "cof" sends three events:
                // "c", "co", "cof".
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = {
                        searchQuery = it
                        onEvent(MomentEvent.SetSearchQuery(it))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    placeholder = { Text("Search moments") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                    trailingIcon = {
                        IconButton(onClick = {
                            searchVisible = false
                            searchQuery = ""
                            onEvent(MomentEvent.SetSearchQuery(""))
                        }) {
                            Icon(Icons.Default.Close, contentDescription = "Close Search")
                        }
                    },
                    singleLine = true
                )
            }
            // Children of the Box are stacked in declaration order, so the dialog and the
            // fullscreen overlay are drawn over the list.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Two checks stop a second selection while the overlay is open: the list is
                // disabled, and onSelect ignores taps when a moment is already selected.
                MomentList(
                    moments = state.moments,
                    onDelete = { onEvent(MomentEvent.DeleteMoment(it)) },
                    onEdit = { onEvent(MomentEvent.EditMoment(it)) },
                    onSelect = {
                        if (selectedMoment == null) {
                            selectedMoment = it
                        }
                    },
                    enabled = selectedMoment == null
                )
                // The dialog's visibility comes from view-model state, not local state, so it
                // opens through ShowDialog and closes through whatever events the view model
                // handles.
                if (state.showDialog) {
                    AddMomentDialog(state = state, onEvent = onEvent, isLandscape = isLandscape)
                }
                // Drawn last so it covers the list. Dismissing it clears the selection, which
                // brings back the FAB, the search bar and the search action.
                selectedMoment?.let {
                    FullscreenMomentOverlay(
                        moment = it,
                        onDismiss = { selectedMoment = null }
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentTopBar(
    fullscreenOpen: Boolean,
    onSearchClick: () -> Unit,
    onBugReportClick: () -> Unit,
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit,
    onAboutClick: () -> Unit
) {
    // Local to the top bar, so the menu's open state is not shared with the screen.
    var menuExpanded by remember { mutableStateOf(false) }

    TopAppBar(
        title = { Text("Happy Moments") },
        actions = {
            if (!fullscreenOpen) {
                IconButton(onClick = onSearchClick) {
                    Icon(Icons.Default.Search, contentDescription = "Search")
                }
            }
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "About")
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // Each menu item closes the menu before running its callback, so the menu is
                // already dismissed when a picker, email intent or dialog opens.
                DropdownMenuItem(
                    text = { Text("Bug Report") },
                    onClick = {
                        menuExpanded = false
                        onBugReportClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) }
                )
                DropdownMenuItem(
                    text = { Text("Backup") },
                    onClick = {
                        menuExpanded = false
                        onExportBackup()
                    },
                    leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) }
                )
                DropdownMenuItem(
                    text = { Text("Load Backup") },
                    onClick = {
                        menuExpanded = false
                        onImportBackup()
                    },
                    leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
                )
                DropdownMenuItem(
                    text = { Text("About") },
                    onClick = {
                        menuExpanded = false
                        onAboutClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
                )
            }
        }
    )
}

/**
 * Previews use fakeState and empty callbacks, so taps do nothing, and the launchers and view model
 * are never created.
 */
@Preview(showBackground = true, name = "Light Mode")
@Composable
fun MomentScreenPreviewLight() {
    HappyMomentsTheme {
        MomentScreenContent(
            state = fakeState(),
            onEvent = {},
            onExportBackup = {},
            onImportBackup = {}
        )
    }
}

/**
 * Same content as the light preview; this one shows the dark colour scheme.
 */
@Preview(showBackground = true, name = "Dark Mode")
@Composable
fun MomentScreenPreviewDark() {
    HappyMomentsTheme {
        MomentScreenContent(
            state = fakeState(),
            onEvent = {},
            onExportBackup = {},
            onImportBackup = {}
        )
    }
}

// Helper function for preview state
fun fakeState() = MomentState(
    moments = listOf(
        MomentEntity(
            id = 1,
            imagePath = "drawable:m7",
            note = "A peaceful walk in nature \uD83C\uDF3F",
            takenAt = System.currentTimeMillis()
        ),
        MomentEntity(
            id = 2,
            imagePath = "drawable:m5",
            note = "Coffee with a friend \u2615",
            takenAt = System.currentTimeMillis()
        ),
        MomentEntity(
            id = 3,
            imagePath = "drawable:m6",
            note = "my pic",
            takenAt = System.currentTimeMillis()
        )
    ),
    showDialog = false
)
