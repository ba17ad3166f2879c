package com.mivibex.utility.tool

/**
 * Device facts.
 */
object DoDevice {
    /**
     * Same on every start on this device; set by DreadOriUtility.initialize.
     */
    lateinit var deviceID: String
}
