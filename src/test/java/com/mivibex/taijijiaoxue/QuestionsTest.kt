/*
 * Checks chapter questions fetched through ResApiClient.getQuestions. The first call is answered
 * by the server and cached for a year, and later calls emit the cached copy and then the server's.
 * A chapter that is not bought answers 4204 until its album is bought, and an expired cache entry
 * is skipped. ver is random for each test instance, so every run uses fresh cache keys.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Paper
import com.mivibex.taijijiaoxue.server.ResApiClient
import com.mivibex.utility.support.CacheDiskUtils
import com.mivibex.utility.tool.DoCache
import com.mivibex.utility.tool.DoEncrypt
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData.Chapter
import com.mivibex.zixibox.protobuf.ProtoData.QuestionList
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random

class QuestionsTest : ShopTest() {
    private val ver = Random.nextInt(1, Int.MAX_VALUE)

    /**
     * Collects every response the observable emits until it completes, and rethrows any error.
     */
    private fun questions(main: MainActivity, chapter: Long): List<ApiResponse> {
        val got = ArrayList<ApiResponse>()
        var done = false
        ResApiClient.getQuestions(main, chapter, ver).subscribe({ got += ApiResponse.parseFrom(it) }, { throw it }, { done = true })
        waitUntil { done }
        return got
    }

    private fun ids(resp: ApiResponse) = QuestionList.parseFrom(resp.respProto).questionList.map { it.id }

    @Test
    fun questionsComeCachedThenFromServer() {
        val main = launch()
        register()
        val first = questions(main, 301).single()
        assertEquals(listOf(3011L, 3012L), ids(first))
        // Building a Paper.Chapter from the response checks that the second question parses as a
        // choice with three options.
        val chapter = Paper.Chapter(Chapter.newBuilder().setQuestions(QuestionList.parseFrom(first.respProto)).build())
        assertEquals(listOf("憋气用力", "自然顺畅", "越快越好"), (chapter.questionList[1] as Paper.ChoiceQuestion).options)
        val key = "chapter_questions301v$ver"
        // The cache file is named by the MD5 of the key and, as read here, begins with the expiry
        // time as a long; the private dir field is read by reflection.
        val dir = CacheDiskUtils::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(CacheDiskUtils.getInstance()) as File
        val expireAt = ByteBuffer.wrap(File(dir, DoEncrypt.md5(key.toByteArray())).readBytes()).long
        // The expiry must be one year from now, within a minute.
        assertEquals((System.currentTimeMillis() + DoTime.SEC_OF_YEAR * 1000).toDouble(), expireAt.toDouble(), 60000.0)
        // On the second call the cached response arrives first and then the server's, and both are
        // equal.
        assertEquals(listOf(first, first), questions(main, 301))

        // Chapter 302 belongs to an album not bought yet, so its last answer has code 4204; after
        // buying 1003, it lists three questions.
        assertEquals(4204, questions(main, 302).last().code)
        buy(1003)
        assertEquals(listOf(3021L, 3022L, 3023L), ids(questions(main, 302).last()))
    }

    @Test
    fun expiredCacheEntryIsNotServed() {
        val main = launch()
        register()
        // Stored with -1 as its time, the entry is treated as expired, so only the server's
        // response arrives.
        DoCache.getInstance().put("chapter_questions301v$ver", ByteArray(3), -1)
        assertEquals(listOf(3011L, 3012L), ids(questions(main, 301).single()))
    }
}
