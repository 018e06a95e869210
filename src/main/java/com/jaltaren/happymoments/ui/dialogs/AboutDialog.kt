/*
 * Shows an about dialog with the app icon, name, fixed version and license text, and three buttons
 * that open web addresses taken from string resources. The caller controls visibility: the OK
 * button and a dismiss request both call onDismiss, and the dialog stays up until the caller stops
 * composing it. Each link button passes its URL to openUrl, which hands it to the system as a view
 * intent.
 */
package com.jaltaren.happymoments.ui.dialogs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltaren.happymoments.R

@Composable
fun AboutDialog(
    onDismiss: () -> Unit
) {
    // Read here because LocalContext can only be read during composition, while the click lambdas
    // below run later, outside composition.
    val context = LocalContext.current

    // Resolved up front for the same reason: stringResource is composable-only, so the onClick
    // lambdas cannot call it themselves.
    val gitlabUrl = stringResource(R.string.gitlab_url)
    val privacyUrl = stringResource(R.string.privacy_url)
    val issuesUrl = stringResource(R.string.issues_url)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.ok))
            }
        },
        title = {
            Text(stringResource(R.string.about))
        },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services; scale shrinks only the drawing, so the image still takes its full
                // unscaled layout space.
                Image(
                    painter = painterResource(id = R.drawable.starts11round),
                    contentDescription = null,
                    modifier = Modifier.scale(scale = 0.7f)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "Version 1.0.3")
                Text(text = "© Sam Muster")
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "GPL-3.0-or-later")
                Spacer(modifier = Modifier.height(16.dp))

                // GitLab Link
                TextButton(onClick = {
                    openUrl(context, gitlabUrl)
                }) {
                    Text(stringResource(R.string.source_code_on_gitlab))
                }

                // Datenschutz
                TextButton(onClick = {
                    openUrl(context, privacyUrl)
                }) {
                    Text(stringResource(R.string.privacy_policy))
                }

                // Fehler melden
                TextButton(onClick = {
                    openUrl(context, issuesUrl)
                }) {
                    Text(stringResource(R.string.report_issue))
                }
            }
        }
    )
}

/**
 * The URL goes to whichever app handles ACTION_VIEW for its scheme; without one, nothing opens.
 */
private fun openUrl(context: Context, url: String) {
    try {
        // Uri.parse does not validate the string, so a malformed resource value reaches
        // startActivity unchanged.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // Only the missing-handler case is caught and merely logged, so the user sees no message;
        // other exceptions from startActivity still propagate.
        e.printStackTrace()
    }
}
