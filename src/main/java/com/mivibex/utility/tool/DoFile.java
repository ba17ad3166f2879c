/*
 * Copies, measures and lists the app's bundled assets, reads and writes local files, unpacks zip
 * archives and keeps files encrypted on the device. The encrypted paths are copyAndEncryptAssert,
 * saveEncryptBufToFile and loadEncryptFileBuf. Each derives its key as the SHA digest of
 * DoDevice.deviceID, and when asked each swaps the file name for getEncryptFileName's hex digest.
 * A file saved with encryptName true can therefore be read back only with encryptName true and the
 * same device id. The recursive asset methods treat an asset path whose listing is empty as a file
 * and otherwise as a folder. Most methods catch every exception, print it and return null, an
 * empty or partial result, or a partly finished copy instead of throwing.
 */
package com.mivibex.utility.tool;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DoFile {

    /**
     * The listener overload of copyAssert calls this once for each copied asset file, with the
     * byte count that available() reported before copying; folders never trigger it.
     */
    public static interface FileOperateListener {
        public void onFileCopied(int size);
    }

    public final static int MB = 1024 * 1024;

    /**
     * Null until the first createTempFile call in the process, which sets it to a timestamped
     * folder; because it is static, every later temp file from any caller goes to that same
     * folder.
     */
    private static File curTempDir; // store current active temp folder

    private static final int BUFFER_SIZE = 4096; // cached stream
    // size

    // copy recursively
    public static void copyAssert(Context ctx, String assertDir, String distDir) {
        AssetManager assMan = ctx.getAssets();
        try {
            // AssetManager.list gives an empty array for a file, so a path with no children is
            // copied as one file, and distDir must then name the output file itself, not its
            // folder.
            String fileNames[] = assMan.list(assertDir);
            if (fileNames.length == 0) {// if is file
                InputStream is = assMan.open(assertDir);
                FileOutputStream fos = new FileOutputStream(distDir);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                is.close();
                fos.flush();
                fos.close();
                return;
            }
            // or is directory
            File f = new File(distDir);
            // The destination folder is made before recursing so that each child's
            // FileOutputStream has an existing parent.
            if (!f.exists()) {
                f.mkdirs();
            }
            // Each child keeps its name under both roots, e.g. asset "www" with child "index.html"
            // and distDir "/data/x/www" copies "www/index.html" to "/data/x/www/index.html".
            for (int i = 0; i < fileNames.length; i++) {
                // parse the asset sub path
                copyAssert(ctx, assertDir + File.separator + fileNames[i],
                        distDir + File.separator + fileNames[i]);
            }
        } catch (Exception e) {
            // Each recursive call has its own catch, so a failing file is printed and skipped
            // while its sibling files are still copied.
            e.printStackTrace();
        }
    }

    // get assets size under the path spcifed. size is the bytes size
    public static long getAssertSize(Context ctx, String assertDir) {
        long size = 0l;
        AssetManager assMan = ctx.getAssets();
        try {
            String fileNames[] = assMan.list(assertDir);
            if (fileNames.length == 0) {// if is file
                InputStream is = assMan.open(assertDir);
                // The size counted is whatever available() reports on the freshly opened, unread
                // asset stream.
                size = is.available();
                is.close();
                return size;
            }
            // or is directory
            File f = new File(assertDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            // A folder's size is the sum over its children, e.g. two files of 100 and 250 bytes
            // give 350.
            for (int i = 0; i < fileNames.length; i++) {
                // parse the asset sub path
                size += getAssertSize(ctx, assertDir + File.separator
                        + fileNames[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a failure, the bytes summed so far are returned.
        return size;
    }

    // copy listener. call listener interface
    public static void copyAssert(Context ctx, String assertDir, String distDir,
                                  FileOperateListener lis) {
        AssetManager assMan = ctx.getAssets();
        try {
            String fileNames[] = assMan.list(assertDir);
            if (fileNames.length == 0) {// if is file
                InputStream is = assMan.open(assertDir);
                FileOutputStream fos = new FileOutputStream(distDir);
                // This is read before the copy loop, while the stream is still unread, so the
                // callback gets the file's length rather than what remains after reading.
                int length = is.available(); // for callback
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                is.close();
                fos.flush();
                fos.close();
                // lis has no null check; it runs only after the file has been written and closed.
                lis.onFileCopied(length);
                return;
            }
            // or is directory
            File f = new File(distDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            for (int i = 0; i < fileNames.length; i++) {
                // parse the asset sub path
                copyAssert(ctx, assertDir + File.separator + fileNames[i],
                        distDir + File.separator + fileNames[i], lis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // copy assets recursively, encrypting their contents and optionally their file names
    public static void copyAndEncryptAssert(Context ctx, String assertDir,
                                            String distDir, boolean encryptname) {
        AssetManager assMan = ctx.getAssets();
        try {
            String fileNames[] = assMan.list(assertDir);
            if (fileNames.length == 0) {// if is file
                InputStream is = assMan.open(assertDir);
                // The whole asset is read into memory because DoEncrypt.encode works on a complete
                // byte array.
                byte[] original = getBytesFromInputStream(is);
                is.close();
                // This is the same key derivation as loadEncryptFileBuf, so the output decodes
                // only where DoDevice.deviceID has the same value.
                byte[] key = MessageDigest.getInstance("SHA").digest(
                        DoDevice.deviceID.getBytes());
                byte[] finalBuf = DoEncrypt.encode(original, key);
                if (encryptname) {// if need to encrypt filename
                    // Only the last path component is replaced, e.g. "/d/img/a.png" becomes
                    // "/d/img/" plus a 40-character hex name; folder names stay readable.
                    int startPos = distDir.lastIndexOf(File.separator) + 1;
                    distDir = distDir.substring(0, startPos)
                            + getEncryptFileName(distDir.substring(startPos));
                }
                FileOutputStream fos = new FileOutputStream(distDir);
                fos.write(finalBuf);
                fos.flush();
                fos.close();
                return;
            }
            // or is directory
            File f = new File(distDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            for (int i = 0; i < fileNames.length; i++) {
                // parse the asset sub path
                copyAndEncryptAssert(ctx, assertDir + File.separator
                        + fileNames[i], distDir + File.separator + fileNames[i],
                        encryptname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get assest file's string
    public static String getAssetsString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            // This uses DoApp.context, which must be set before the call.
            InputStream is = DoApp.context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The text is read as UTF-8 and lines are rejoined with "\n", with the last one
                // removed, so "a\r\nb\n" becomes "a\nb".
                sb.append(line).append("\n");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty or partial string on failure.
        return sb.toString();
    }

    // unzip file
    public static boolean unzip(String zipFile, String targetDir) {
        int BUFFER = 4096; // buffer size
        String strEntry; // this entry name to process

        ZipEntry entry; // every enty in the zip
        ZipInputStream zis;
        BufferedOutputStream dest; // cache stream
        String targetPath; // canonical target directory with trailing separator

        try {
            // make target directory if not exist
            if (!targetDir.endsWith(File.separator)) {
                targetDir += File.separator;
            }
            File targetDirFile = new File(targetDir);
            if (!targetDirFile.isDirectory()) {
                targetDirFile.mkdirs();
            }
            // The canonical prefix is computed once and ends with a separator, so the check below
            // does not accept a sibling folder such as "/out2" for the target "/out".
            targetPath = targetDirFile.getCanonicalPath() + File.separator;

            // open zip string
            zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFile), BUFFER));
        } catch (Exception e) {
            e.printStackTrace();
            // Returns false when the target folder or the zip file cannot be opened.
            return false;
        }

        try {
            try {
                // list the files and read one by one
                while ((entry = zis.getNextEntry()) != null) {
                    // get write file
                    strEntry = targetDir + entry.getName();
                    File entryFile = new File(strEntry);
                    // skip entries that would be written outside the target directory
                    if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        // it is folder
                        if (!entryFile.isDirectory()) {
                            entryFile.mkdirs();
                        }
                    } else {
                        // is file
                        File entryDir = entryFile.getParentFile();
                        // File entries can arrive without an earlier folder entry, so the parent
                        // is created here.
                        if ((entryDir != null) && !entryDir.isDirectory()) {
                            entryDir.mkdirs();
                        }
                        // false opens in truncate mode, so existing files are overwritten.
                        FileOutputStream fos = new FileOutputStream(entryFile, false);
                        dest = new BufferedOutputStream(fos, BUFFER);
                        try {
                            int count = 0;
                            byte data[] = new byte[BUFFER];
                            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            zis.closeEntry();
                        } finally {
                            // flush and close run even when reading the entry fails.
                            dest.flush();
                            dest.close();
                        }
                    }
                }
            } finally {
                // The archive stream is closed on both the success path and the error path.
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure partway through returns false, and files already extracted stay on disk.
            return false;
        }
        return true;
    }

    // delete all files under the path specified
    public static void deleteFiles(File f) {
        try {
            // Children are deleted first because File.delete cannot remove a folder that is not
            // empty; delete results are ignored.
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (File entry : files) {
                    deleteFiles(entry);
                }
            }
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // get all files under a folder and its folder
    public static ArrayList<File> listAllFiles(File f) {
        ArrayList<File> fileList = new ArrayList<File>();
        try {
            // Only files are returned: folders are descended into but not themselves added.
            if (f.isDirectory()) {
                File[] list = f.listFiles();
                for (File entry : list) {
                    fileList.addAll(listAllFiles(entry));
                }
            } else {
                fileList.add(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    // get assets files
    public static ArrayList<String> listAssetFiles(String path) {
        ArrayList<String> fileList = new ArrayList<String>();
        try {
            AssetManager am = DoApp.context.getAssets();
            // Paths are joined with "/", so "www" holding "a.js" and "css/b.css" yields "www/a.js"
            // and "www/css/b.css", in the order that list returns.
            String[] list = am.list(path);
            if (list.length > 0) {
                // is path
                for (String str : list) {
                    fileList.addAll(listAssetFiles(path + "/" + str));
                }
            } else { // is file
                fileList.add(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    // load local string. raw file
    public static String loadFileString(String filename) {
        String str = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            // DoString reads with the platform default charset and joins the lines with "\n".
            str = DoString.getStringFromInputStream(fis);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the file could not be read.
        return str;
    }

    // load bytes from local file
    public static byte[] loadFileBytes(String filename) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            buffer = getBytesFromInputStream(fis);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the file could not be read.
        return buffer;
    }

    // save byte array to a local file
    public static void saveBytesToFile(byte[] data, String filename) {
        try {
            File f = new File(filename);
            // mkdirs creates the whole path, including the file name, as folders; delete then
            // removes that last empty folder, leaving the parent folders, and createNewFile puts
            // an empty file in its place.
            if (!f.exists()) {
                f.mkdirs();
                f.delete();
                f.createNewFile();
            }
            // Any existing content is truncated before the data is written.
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // load encrypted file buffer, need device id to decrypt
    public static byte[] loadEncryptFileBuf(String file, boolean encryptName) {
        byte[] buf = null;
        try {
            // The name must be mapped the same way it was when saved, or the hashed file will not
            // be found.
            if (encryptName) {
                int startPos = file.lastIndexOf(File.separator) + 1;
                file = file.substring(0, startPos)
                        + getEncryptFileName(file.substring(startPos));
            }
            FileInputStream fis = new FileInputStream(file);
            byte[] origin = getBytesFromInputStream(fis);
            fis.close();
            // The key must match the one used in saveEncryptBufToFile and copyAndEncryptAssert.
            byte[] key = MessageDigest.getInstance("SHA").digest(
                    DoDevice.deviceID.getBytes());
            buf = DoEncrypt.decode(origin, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means reading or decoding failed.
        return buf;
    }

    public static String loadEncryptFileString(String file, boolean encryptName) {
        String str = null;
        try {
            // The bytes are decoded with the default charset, and trim strips leading and trailing
            // characters up to the space character; a null buffer makes the constructor throw,
            // which is caught, so null is returned.
            str = new String(loadEncryptFileBuf(file, encryptName)).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // save file string. it simulate like a normal file string
    public static void saveEncryptStringToFile(String filename, String content,
                                               boolean encryptName) {
        try {
            // The content is encoded with the default charset, which mirrors the decoding in
            // loadEncryptFileString.
            saveEncryptBufToFile(filename, content.getBytes(), encryptName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveEncryptBufToFile(String filename, byte[] buf,
                                            boolean encryptName) {
        try {
            byte[] key = MessageDigest.getInstance("SHA").digest(
                    DoDevice.deviceID.getBytes());
            // The content is encrypted before the name is mapped, so the key depends only on the
            // device id and not on the file name.
            byte[] finalBuf = DoEncrypt.encode(buf, key);
            if (encryptName) {// if need to encrypt filename
                int startPos = filename.lastIndexOf(File.separator) + 1;
                filename = filename.substring(0, startPos)
                        + getEncryptFileName(filename.substring(startPos));
            }
            File f = new File(filename);
            // This uses the same parent-folder trick as saveBytesToFile, but it is keyed on
            // isFile, so a path that is not yet a regular file is recreated.
            if (!f.isFile()) {
                f.mkdirs();
                f.delete();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(finalBuf);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // encrypt file name
    private static String getEncryptFileName(String original)
            throws NoSuchAlgorithmException {
        // The device id is prepended before hashing, so the same name maps to the same file on one
        // device and to different names on others; the SHA (SHA-1) digest gives 20 bytes, which is
        // 40 lowercase hex characters, and the extension is lost.
        byte buf[] = MessageDigest.getInstance("SHA").digest(
                (DoDevice.deviceID + original).getBytes());
        return DoString.bytesToHex(buf);
    }

    // create a temp file to download by app
    public static File createTempFile() throws Exception {
        // Only the first call in the process builds the folder; later calls reuse curTempDir.
        if (curTempDir == null) {
            // create new temp file
            File tempParent = new File(
                    Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + File.separator
                            + ".SystemConfig"
                            + File.separator + ".f4efbs37");
            if (tempParent.exists()) {
                // This clears folders left by earlier runs; deleteFiles also removes tempParent
                // itself, and mkdirs below recreates it.
                deleteFiles(tempParent);
            }
            // The millisecond timestamp names the folder for this process.
            curTempDir = new File(tempParent.getAbsolutePath() + File.separator
                    + System.currentTimeMillis());
            curTempDir.mkdirs();
        }
        // File.createTempFile needs a prefix of at least three characters; the three random suffix
        // characters are used without a dot, so names look like prefix + number + suffix.
        File tempFile = File.createTempFile(DoString.getRandomString(5),
                DoString.getRandomString(3), curTempDir);
        // Deletion is only requested for when the VM exits normally.
        tempFile.deleteOnExit();
        return tempFile;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeSpace(String dir) {
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSize();
        // blockSize is already a long, so the product is computed in long arithmetic, e.g. 1000
        // blocks × 4096 bytes = 4,096,000 bytes.
        long freesize = stat.getAvailableBlocks() * blockSize;
        return freesize;
    }

    // get bytes of input stream
    public static byte[] getBytesFromInputStream(InputStream is)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Reads until end of stream; the caller still owns and must close is, and IOExceptions
            // from reading propagate.
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
        return os.toByteArray();
    }

    // get file name with extension
    public static String getFileNameFromPath(String path) {
        // With no separator the index is -1, so the whole path is returned; "/a/b.txt" gives
        // "b.txt".
        int separatorIndex = path.lastIndexOf(File.separatorChar); // last separator index of
        // the whole path
        return path.substring(separatorIndex + 1);
    }

    // get extension name of path
    public static String getExtNameFromPath(String path) {
        // With no dot the whole path comes back; only the last dot counts, so "x.tar.gz" gives
        // "gz" and "/dir.d/file" gives "d/file".
        int dotIndex = path.lastIndexOf('.'); // dot index of the whole path
        return path.substring(dotIndex + 1);
    }

    // get file name from uri
    public static String getFileNameFromUri(Uri uri, Context context) {
        String result = null;
        // For content URIs the provider's display name is preferred.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null,
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor
                            .getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // This fallback covers other schemes and providers without a display name: it takes the
        // part of the path after the last "/".
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

}
