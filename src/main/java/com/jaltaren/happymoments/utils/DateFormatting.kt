package com.jaltaren.happymoments.utils

import android.content.Context
import android.text.format.DateUtils

/**
 * The date and time of millis in the device's locale and 12/24-hour setting.
 */
fun formatDate(context: Context, millis: Long): String =
    DateUtils.formatDateTime(
        context,
        millis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME
    )
