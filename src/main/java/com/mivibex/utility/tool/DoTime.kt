/*
 * Shared time lengths, in milliseconds or seconds as each name says, and two date formats.
 */
package com.mivibex.utility.tool

import java.text.SimpleDateFormat

/**
 * Time lengths and date formats.
 */
object DoTime {
    const val MS_OF_DAY = 24 * 3600 * 1000L
    const val SEC_OF_WEEK = 7 * 24 * 3600L
    /**
     * 365 days, no leap day: 31,536,000 seconds.
     */
    const val SEC_OF_YEAR = 365 * 24 * 3600L

    val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")
    val DATETIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
}
