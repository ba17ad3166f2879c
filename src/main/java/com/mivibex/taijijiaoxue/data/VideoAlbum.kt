/*
 * Turns a ProtoData.Resource into a StudyRes with an ordered list of Video objects built from the
 * resource's video album. Each Video copies its proto fields with defaults. Its auth token is
 * readable only while authExpire is more than AUTH_TIMEOUT milliseconds away.
 */
package com.mivibex.taijijiaoxue.data

import com.mivibex.zixibox.protobuf.ProtoData

class VideoAlbum(proto: ProtoData.Resource? = null) : StudyRes(proto) {
    companion object {
        const val AUTH_TIMEOUT = 3000
    }
    class Video(proto: ProtoData.Video? = null) {
        var id: Long = proto?.id ?: 0
        var vid = proto?.vid ?: ""
        var index = proto?.index ?: 0
        var title = proto?.title ?: ""
        var description = proto?.description ?: ""
        var duration: Long = proto?.duration ?: 0
        var cover = proto?.cover ?: ""
        var createTime: Long = proto?.creationTime ?: 0
        /**
         * Unlike the other fields, authExpire and auth are not filled from the proto.
         */
        var authExpire: Long = 0
        var isFree = proto?.isFree ?: false
        var auth: String? = null
            get() {
                // auth is dropped 3000 ms before authExpire, so an expired one is never reused.
                // With authExpire still 0, it always returns null.
                if(authExpire - AUTH_TIMEOUT > System.currentTimeMillis()) {
                    return field
                }
                return null
            }
    }
    
    /**
     * Capacity 10 only sizes the backing array. Videos are appended in the proto's list order. A
     * null proto or a missing album leaves the list empty.
     */
    var videoList = ArrayList<Video>(10)
    init{
        proto?.videoAlbum?.videos?.videoList?.forEach {
            videoList.add(Video(it))
        }
    }
}
