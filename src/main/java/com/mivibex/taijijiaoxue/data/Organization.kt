/*
 * Wraps an optional protobuf organization as mutable id, name and url fields, defaulting to zero
 * and empty strings, and rebuilds a protobuf from them.
 */
package com.mivibex.taijijiaoxue.data

import com.mivibex.zixibox.protobuf.ProtoUser

class Organization(proto: ProtoUser.Organization? = null) {
    var id: Long = proto?.id ?: 0
    var name = proto?.name ?: ""
    var url = proto?.url ?: ""   // 组织主页的网址

    fun toProbuf() = ProtoUser.Organization.newBuilder().apply {
        id = this@Organization.id
        name = this@Organization.name
        url = this@Organization.url
    }.build()

    override fun toString() = name
}
