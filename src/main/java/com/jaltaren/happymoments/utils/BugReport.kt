package com.jaltaren.happymoments.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the user's e-mail app on a new message to email with the given subject.
 */
fun sendBugReportEmail(context: Context, email: String, subject: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    context.startActivity(intent)
}
