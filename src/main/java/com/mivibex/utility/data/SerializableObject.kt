package com.mivibex.utility.data

import java.io.Serializable

/**
 * Wraps any value as Serializable; actually serializing it succeeds only if obj is itself
 * serializable.
 */
class SerializableObject(val obj: Any) : Serializable {
}
