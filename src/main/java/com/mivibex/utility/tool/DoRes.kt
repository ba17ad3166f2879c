/*
 * Finds a string resource id by a name built from a prefix and a number. For example, "tip" and 3
 * look up "tip3".
 */
package com.mivibex.utility.tool

class DoRes {
    companion object {
        fun getIndexStringId(perfix: String, index: Int): Int {
            // getIdentifier returns 0 when no string with that name exists in this package.
            return DoApp.context.resources
                .getIdentifier(
                    perfix + index.toString(),
                    "string", DoApp.context.packageName
                )
        }
    }
}
