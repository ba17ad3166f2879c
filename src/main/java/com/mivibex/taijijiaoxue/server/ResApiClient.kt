/*
 * Client for the resource endpoints: each function encodes a protobuf request as an
 * application/x-protobuf body, calls the lazily created ResService and returns an Observable of
 * response bytes. Most calls go straight through networkApiScheduler with the caller's lifecycle
 * provider. getVideoAuth first fetches the server time and signs the request bytes with it.
 * getQuestions emits any cached questions before the network result, which it writes back to
 * DoCache under a key that includes the resource version.
 */
package com.mivibex.taijijiaoxue.server

import com.mivibex.taijijiaoxue.MyApp
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.data.VideoAlbum
import com.mivibex.taijijiaoxue.server.ResponseObserver.Companion.loadCache
import com.mivibex.taijijiaoxue.server.ResponseObserver.Companion.networkApiScheduler
import com.mivibex.taijijiaoxue.server.ResponseObserver.Companion.networkScheduler
import com.mivibex.utility.tool.DoCache
import com.mivibex.utility.tool.DoString
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoData.GetPaidRes
import com.mivibex.zixibox.protobuf.ProtoData.GetResList
import com.mivibex.zixibox.protobuf.ProtoData.GetVideo
import com.mivibex.zixibox.protobuf.ProtoData.GetVideoAuth
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

class ResApiClient {
    companion object {
        private val resService: ResService by lazy { MyApp.retrofit.create(ResService::class.java) }

        /**
         * Only this call lets the lifecycle provider be omitted, passing null on to
         * networkApiScheduler; the !! on Data.user still requires a logged-in user.
         */
        fun getPaidRes(lifecycleProvider: LifecycleProvider<ActivityEvent>? = null): Observable<ByteArray> {
            return resService.getPaidRes(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    GetPaidRes.newBuilder().also {
                        it.userId = Data.user!!.id
                        it.sig = Data.user!!.sig
                    }.build().toByteArray()
                )
            ).compose(networkApiScheduler(lifecycleProvider))
        }

        fun getResList(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            title: String,
            authorId: Long,
            type: Int,
            category: Int,
            start: Int,
            count: Int
        ): Observable<ByteArray> {
            // No user id or signature is sent here, so listing resources does not depend on
            // Data.user.
            val getResListRequestBuilder = GetResList.newBuilder()
            getResListRequestBuilder.title = title
            getResListRequestBuilder.authorId = authorId
            getResListRequestBuilder.type = type
            getResListRequestBuilder.category = category
            getResListRequestBuilder.start = start
            getResListRequestBuilder.count = count
            return resService.getResList(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    getResListRequestBuilder.build().toByteArray()
                )
            ).compose(networkApiScheduler(lifecycleProvider))
        }

        fun getVideo(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            title: String,
            albumId: Long,
            start: Int,
            count: Int
        ): Observable<ByteArray> {
            val protoRequest: GetVideo = GetVideo.newBuilder().also {
                it.title = title
                it.albumId = albumId
                it.start = start
                it.count = count
            }.build()
            val protoRequestBody = RequestBody.create(
                MediaType.parse("application/x-protobuf"),
                protoRequest.toByteArray()
            )
            return resService.getVideo(protoRequestBody)
                .compose(networkApiScheduler(lifecycleProvider))
        }

        fun getVideoAuth(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            video: VideoAlbum.Video
        ): Observable<ByteArray> {
            // The builder stays unbuilt and is serialised inside concatMap, so the auth request
            // starts only after the time response arrives. With no logged-in user, the id falls
            // back to 0 and the signature field to an empty string.
            val protoRequest = GetVideoAuth.newBuilder().also { builder ->
                builder.videoId = video.id
                builder.authTimeout = 3000000
                builder.userId = Data.user?.id ?: 0L
                builder.sig = Data.user?.sig ?: ""
            }
            // The server time from the response's Date header is used to sign the request
            return UserApiClient.userService.getTime().compose(networkScheduler(lifecycleProvider))
                .concatMap { timeResp ->
                    val date = timeResp.headers().getDate("date")
                    // If the response has no parsable Date header, time stays 0, and that 0 is
                    // both signed and sent in the time header.
                    var time = 0L
                    if (date != null) {
                        time = date.time
                    }
                    // The signature covers exactly these bytes; the body below is serialised again
                    // from the same builder, so the builder must not change between the two calls.
                    val protoRequestBytes = protoRequest.build().toByteArray()
                    // The time header carries milliseconds from Date.time as decimal text, and
                    // sign is the hex form of User.getSign over the request bytes, their length,
                    // that time and the user id.
                    resService.getVideoAuth(
                        mapOf(
                            "time" to time.toString(),
                            "sign" to DoString.bytesToHex(
                                User.getSign(
                                    protoRequestBytes,
                                    protoRequestBytes.size,
                                    time,
                                    protoRequest.userId
                                )
                            )
                        ),
                        RequestBody.create(
                            MediaType.parse("application/x-protobuf"),
                            protoRequest.build().toByteArray()
                        )
                    ).compose(networkApiScheduler(lifecycleProvider))
                }
        }

        fun getQuestions(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            chapterId: Long,
            resVer: Int
        ): Observable<ByteArray> {
            // Needs a logged-in user; both !! throw if Data.user is null when getQuestions is
            // called.
            val getChapterQuestion = ProtoData.GetChapterQuestion.newBuilder().also {
                it.userId = Data.user!!.id
                it.chapterId = chapterId
                it.sig = Data.user!!.sig
            }.build()

            // Key example: chapterId 42 and resVer 3 give Data.CHAPTER_QUESTIONS followed by
            // "42v3", so a new resVer reads and writes a fresh entry and leaves older cached
            // questions unused.
            val cache: Observable<ByteArray> =
                loadCache(Data.CHAPTER_QUESTIONS + chapterId + "v" + resVer)
            val networkRequest =
                resService.getQuestions(
                    RequestBody.create(
                        MediaType.parse("application/x-protobuf"),
                        getChapterQuestion.toByteArray()
                    )
                ).compose<ByteArray>(networkApiScheduler(lifecycleProvider)).subscribeOn(Schedulers.io())
                    .doOnNext {
                        // doOnNext stores the fresh bytes for DoTime.SEC_OF_YEAR under the same
                        // key before downstream receives them.
                        DoCache.getInstance().put(
                            Data.CHAPTER_QUESTIONS + chapterId + "v" + resVer,
                            it,
                            DoTime.SEC_OF_YEAR
                        )
                    }
            // concat subscribes to the network request only after the cache stream completes, so a
            // subscriber can get two emissions, cached then fresh; an error from the cache ends
            // the stream before the network call.
            return Observable.concat(cache, networkRequest)
                .subscribeOn(AndroidSchedulers.mainThread())
        }
    }
}
