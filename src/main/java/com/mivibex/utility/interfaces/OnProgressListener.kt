package com.mivibex.utility.interfaces

/**
 * Reports progress in percent; 100 means done.
 */
fun interface OnProgressListener {
    fun onProgress(progress: Float)
}
