/*
 * Runs the utility library under Robolectric with the app's application and assets. The tests
 * cover asset copying and listing, and encrypted files saved under hashed names. They cover zip
 * extraction that keeps entries inside the target, and form posts and downloads against a local
 * HttpServer. Further tests check surface distance, string formatting, encryption and MD5, and the
 * network and input helpers. The last ones cover a handler thread driven by message codes and a
 * cache with memory and disk halves.
 */
package com.mivibex.utility

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.util.SparseArray
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.mivibex.utility.support.CacheMemoryUtils
import com.mivibex.utility.tool.*
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The utility library as the app uses it, with the app's own MyApp and assets. */
@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun dir(name: String) = File(app.filesDir, name)
    private fun asset(path: String) = app.assets.open(path).use { it.readBytes() }

    @Test
    fun copiesAndListsAssetFolders() {
        // The cpy folder's files land directly in asset, and pic lands in its subfolder, so
        // listAllFiles must recurse into pic.
        DoFile.copyAssert(app, "cpy", dir("asset").path)
        DoFile.copyAssert(app, "pic", dir("asset/pic").path)
        val name = "4900ea8f0cd0d28f2566d55891be2c00aa52e542"
        assertArrayEquals(asset("cpy/$name"), dir("asset/$name").readBytes())
        assertArrayEquals(asset("pic/banner2.jpg"), dir("asset/pic/banner2.jpg").readBytes())
        assertEquals(
            listOf(name, "pic/banner1.jpg", "pic/banner2.jpg"),
            DoFile.listAllFiles(dir("asset")).map { it.relativeTo(dir("asset")).path }.sorted()
        )
        // listAssetFiles returns paths that keep the folder prefix.
        assertEquals(listOf("pic/banner1.jpg", "pic/banner2.jpg"), DoFile.listAssetFiles("pic").sorted())
    }

    @Test
    fun encryptedFilesHaveHashedNamesAndReadBack() {
        val data = "user signature 签名".toByteArray()
        // The file is not stored under this name: exactly one file with 40 hex digits appears in
        // the folder.
        val path = dir("sig").path + "/user_sig7"
        DoFile.saveEncryptBufToFile(path, data, true)
        val onDisk = dir("sig").listFiles()!!.single()
        assertTrue(onDisk.name, onDisk.name.matches(Regex("[0-9a-f]{40}")))
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
        assertFalse(String(onDisk.readBytes(), Charsets.ISO_8859_1).contains("signature"))
        assertArrayEquals(data, DoFile.loadEncryptFileBuf(path, true))

        DoFile.saveEncryptStringToFile(path, "list", true)
        assertEquals("list", DoFile.loadEncryptFileString(path, true))
        // A name never written reads as null.
        assertNull(DoFile.loadEncryptFileBuf(dir("sig").path + "/other", true))
    }

    @Test
    fun unzipSkipsEntriesLeavingTheTarget() {
        val zip = dir("a.zip")
        ZipOutputStream(FileOutputStream(zip)).use { z ->
            for ((name, text) in listOf("../evil.txt" to "x", "a.txt" to "A", "sub/b.txt" to "B", "../out2/c.txt" to "y")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        assertTrue(DoFile.unzip(zip.path, dir("out").path))
        assertEquals("A", dir("out/a.txt").readText())
        assertEquals("B", dir("out/sub/b.txt").readText())
        assertFalse(dir("evil.txt").exists())
        assertFalse(dir("out2").exists())
        // A missing archive gives false.
        assertFalse(DoFile.unzip(dir("missing.zip").path, dir("out").path))
    }

    @Test
    fun postsSortedEncodedParamsAndDownloads() {
        val bodies = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            bodies += ex.requestBody.readBytes().decodeToString()
            val (code, text) = if (ex.requestURI.path == "/ok") 200 to "done" else 404 to "no"
            ex.sendResponseHeaders(code, text.length.toLong())
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            val resp = DoHttp.postRequest("$url/ok", hashMapOf("sign" to "a b&c=", "app" to "1"))
            // Params go sorted by key, app before sign, and form-encoded: a space becomes +, &
            // becomes %26 and = becomes %3D.
            assertEquals(listOf("app=1&sign=a+b%26c%3D"), bodies)
            assertEquals(200, resp.code)
            assertEquals("done", resp.response)
            assertEquals(200, DoHttp.postRequest("$url/ok", hashMapOf()).code) // an empty form
            val refused = DoHttp.postRequest("$url/no", hashMapOf("a" to "1"))
            assertEquals(404, refused.code)
            // A non-200 reply keeps its code but has no body text, and downloadUrlToString gives
            // null for it in the same way.
            assertNull(refused.response)

            assertEquals("done", DoHttp.downloadUrlToString("$url/ok"))
            assertNull(DoHttp.downloadUrlToString("$url/no"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun distanceIsAlongTheEarthsSurface() {
        // One degree of arc on a 6378137 m radius, about 111319.49 m, both along a meridian and
        // along the equator.
        val degree = 6378137 * Math.PI / 180
        assertEquals(degree, DoLbs.distance(116.0, 0.0, 116.0, 1.0), 0.01)
        assertEquals(degree, DoLbs.distance(0.0, 0.0, 1.0, 0.0), 0.01)
        // At latitude 60 a degree of longitude shrinks by cos 60 = 0.5, checked within 5 m.
        assertEquals(degree / 2, DoLbs.distance(10.0, 60.0, 11.0, 60.0), 5.0)
    }

    @Test
    fun formatsMobilesDiscountsAndHex() {
        // Keeps the first three and last three of the eleven digits.
        assertEquals("138*****678", DoString.mosaicMobile(13812345678))
        assertEquals("139*****012", DoString.mosaicMobile(13900000012))
        for (p in 1..99) {
            // The rate is shown in tenths with a trailing .0 dropped: p=25 gives 2.5 and p=30
            // gives 3.
            val expected = if (p % 10 == 0) "${p / 10}" else "${p / 10}.${p % 10}"
            assertEquals(expected, DoString.getDiscountString(p / 100f))
        }
        // Each byte becomes two lowercase hex digits of its unsigned value, so -1 is ff and -128
        // is 80.
        assertEquals("00ff7f80", DoString.bytesToHex(byteArrayOf(0, -1, 127, -128)))
    }

    @Test
    fun encryptsWithAShaKeyAndHashesMd5() {
        // "SHA" names SHA-1, so the key is 20 bytes.
        val key = MessageDigest.getInstance("SHA").digest("device".toByteArray())
        val data = "paid list".toByteArray()
        val sealed = DoEncrypt.encode(data, key)
        assertArrayEquals(data, DoEncrypt.decode(sealed, key))
        // Encoding is not deterministic: the same data and key give different output.
        assertFalse(sealed.contentEquals(DoEncrypt.encode(data, key)))
        val wrong = MessageDigest.getInstance("SHA").digest("other".toByteArray())
        // A wrong key may throw or return other bytes; either way the data does not come back.
        assertFalse(runCatching { DoEncrypt.decode(sealed, wrong) }.getOrNull().contentEquals(data))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DoEncrypt.md5("abc".toByteArray()))
    }

    @Test
    fun checksTheActiveNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(DoNetwork.isNetWorkAvilable())
        // With no active network the check reports false.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(DoNetwork.isNetWorkAvilable())
    }

    @Test
    fun copiesToClipboardAndClosesKeyboard() {
        DoInput.copyToClipboard("13812345678")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("13812345678", clipboard.primaryClip!!.getItemAt(0).text)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(activity).also { activity.setContentView(it) }
        // The EditText is made the focused view before the keyboard is shown for it.
        shadowOf(activity).setCurrentFocus(edit)
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edit, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        DoInput.closeKeyboard(activity)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun handlerThreadRunsMappedRunnablesOnItsThread() {
        val thread = DoHandlerThread("worker").apply { start() }
        val ran = mutableListOf<String>()
        // Two count-downs are expected: one from message 2's runnable and one from the posted
        // block.
        val done = CountDownLatch(2)
        thread.setRunnableMap(SparseArray<Runnable>().apply {
            put(1, Runnable { ran += "one" })
            put(2, Runnable { ran += "two on " + Thread.currentThread().name; done.countDown() })
        })
        thread.sendMessage(2)
        thread.sendMessage(3) // unmapped: ignored, the thread goes on
        thread.post { ran += "posted"; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Runnable 1 never runs because only 2 was sent, and the message and the post run in order
        // on the thread named worker.
        assertEquals(listOf("two on worker", "posted"), ran)
        thread.quit()
    }

    @Test
    fun cacheKeepsValuesUntilExpiryInMemoryAndOnDisk() {
        val cache = DoCache.getInstance()
        // Lifetimes are in seconds: 1 for the short entry and 60 for the long one.
        cache.put("u16 short", byteArrayOf(1, 2), 1)
        cache.put("u16 long", byteArrayOf(3), 60)
        assertArrayEquals(byteArrayOf(1, 2), cache.getBytes("u16 short"))
        // 1.1 s passes the one-second lifetime.
        Thread.sleep(1100)
        assertNull(cache.getBytes("u16 short"))
        // Memory drops its oldest entries; the disk half still has the value.
        repeat(256) { CacheMemoryUtils.getInstance().put("filler$it", byteArrayOf(), Long.MAX_VALUE) }
        assertArrayEquals(byteArrayOf(3), cache.getBytes("u16 long"))
        assertNull(cache.getBytes("u16 missing"))
    }
}
