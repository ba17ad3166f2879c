/*
 * Checks the request signature from two sides. A live call to the video-auth endpoint is signed
 * with User.getSign and sent with time and sign headers; it must be accepted, and any change to
 * the body, time or sign must be refused with 4305. getSign itself must equal SHA-256 over the
 * body prefix, then the time and uid as 16 big-endian bytes, then a key. The key is the signed-in
 * user's sig when the uid is that user's, else the package name bytes. getPwd is a plain SHA-256
 * of the password's UTF-8 bytes.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.data.VideoAlbum
import com.mivibex.taijijiaoxue.server.ResApiClient
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.security.MessageDigest

class SignTest : ShopTest() {
    /**
     * Asks for video 101's auth through the app's own client and blocks in waitUntil until the
     * subscriber has parsed the reply.
     */
    private fun videoAuth(main: MainActivity): ApiResponse {
        var resp: ApiResponse? = null
        ResApiClient.getVideoAuth(main, VideoAlbum.Video(ProtoData.Video.newBuilder().setId(101).build()))
            .subscribe { resp = ApiResponse.parseFrom(it) }
        waitUntil { resp != null }
        return resp!!
    }

    @Test
    fun signedCallIsAcceptedAndTamperedCopiesRefused() {
        val main = launch()
        // The same call gets 200 before and after a user registers.
        assertEquals(200, videoAuth(main).code)
        register()
        assertEquals(200, videoAuth(main).code)

        val user = Data.user!!
        val body = ProtoData.GetVideoAuth.newBuilder().setVideoId(101).setAuthTimeout(3000000)
            .setUserId(user.id).setSig(user.sig).build().toByteArray()
        val time = System.currentTimeMillis()
        // The hex digest covers the whole body, the current time and the user's id; the headers
        // below carry the same time and sign.
        val sign = DoString.bytesToHex(User.getSign(body, body.size, time, user.id))
        fun call(b: ByteArray, t: Long, s: String) =
            post("res/video/get_video_auth.php", b, mapOf("time" to t.toString(), "sign" to s)).code
        assertEquals(200, call(body, time, sign))
        val changed = ProtoData.GetVideoAuth.parseFrom(body).toBuilder().setAuthTimeout(3000001).build().toByteArray()
        // One field changed from 3000000 to 3000001 alters the body bytes, so the old sign no
        // longer matches.
        assertEquals(4305, call(changed, time, sign))
        assertEquals(4305, call(body, time + 1, sign))
        // Flips only the first hex digit: '0' becomes '1' and any other digit becomes '0', so the
        // sign always differs.
        assertEquals(4305, call(body, time, (if (sign[0] == '0') "1" else "0") + sign.substring(1)))
    }

    @Test
    fun signCoversBodyTimeUidAndKey() {
        fun sha(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach(::update); digest() }
        fun numbers(time: Long, uid: Long) = ByteBuffer.allocate(16).putLong(time).putLong(uid).array()
        val body = "body".toByteArray()
        val pkg = "com.mivibex.taijijiaoxue".toByteArray()
        launch()
        register()
        val user = Data.user!!
        // uid 0 is not the signed-in user's, so the key is the package name; time 7 and uid 0 fill
        // the block as two big-endian longs.
        assertArrayEquals(sha(body, numbers(7, 0), pkg), User.getSign(body, body.size, 7, 0))
        assertArrayEquals(sha(body, numbers(8, user.id), user.sig.toByteArray()), User.getSign(body, body.size, 8, user.id))
        assertArrayEquals(sha(body, numbers(8, user.id + 1), pkg), User.getSign(body, body.size, 8, user.id + 1))
        // A length of 2 signs only the first two bytes of "body".
        assertArrayEquals(sha(body.copyOf(2), numbers(7, 0), pkg), User.getSign(body, 2, 7, 0))
        assertArrayEquals(sha("太极pw1".toByteArray(Charsets.UTF_8)), User.getPwd("太极pw1"))
    }
}
