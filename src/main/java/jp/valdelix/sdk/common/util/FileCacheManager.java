/*
 * Downloads files by URL into a private cache directory and keeps an index of them, recording
 * expiry, size and CRC32 checksum, both in a static in-memory list and in cacheindex.txt. init
 * must run first: it fixes the directory, then loads the index, dropping expired entries and
 * deleting their files. fetchFile serves a URL from the cache when its entry is unexpired and the
 * file still matches its size and checksum. Otherwise it downloads the file through RequestSender,
 * writes it, and records a fresh entry. Index changes go through addOrUpdateEntry, which rewrites
 * the whole index file.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResponseHandler;

/**
 * ファイルダウンロードキャッシュ.
 */
public class FileCacheManager {
    public interface CacheListener {
        public void onLoaded(String url, String filepath);
        public void onError(String url, Exception error);
    }

    /**
     * One index record: expiresAt is in epoch seconds, with 0 marking a file that must be fetched
     * again, and checksum is the CRC32 value written as a decimal string.
     */
    public static class CacheEntry {
        public String fileName  = "path";
        public String url       = "url";
        public long expiresAt   = 0;
        public long fileSize    = 0;
        public String checksum  = "sum";
    }

    private static boolean initialized = false;

    /**
     * In seconds: 10 * 24 * 3600 = 864000, which is ten days.
     */
    private static long cacheLifetime = 10 * 24 * 3600; //expires 10 days later.

    //保存ファイルインデックス（URLから）
    private static List<CacheEntry> entries = new ArrayList<>();

    private static String cacheDir = null;

    private static final FileCacheManager instance = new FileCacheManager();

    private FileCacheManager() {}

    public static void init() {
        if(initialized){
            //既に初期化処理済みの場合は何もせずに処理終了
            return;
        }

        Context context = AppConfig.getContext();
        if (context == null) {
            //Context未設定の場合は処理終了
            return;
        }

        //Cache file dir
        File cacheFileDir = new File(context.getFilesDir().getParent() + "/ValdelixCacheDir/");
        AppLogger.log("StorageFileManager path:" + context.getFilesDir().getParent() + "/ValdelixCacheDir/");
        // File.getPath drops the trailing slash of the path built above, so callers append "/"
        // before a file name.
        cacheDir = cacheFileDir.getPath();

        if (!cacheFileDir.exists()) {
            cacheFileDir.mkdirs();
            AppLogger.log("########## StorageFileManager Dir Create. ##########");
        }
        // Set before loadIndex because loadIndex returns null while the manager is uninitialized.
        initialized = true;

        entries = loadIndex();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static CacheEntry findEntry(final String url) {
        if (!isInitialized()) {
            return null;
        }

        // Locks the same list object that addOrUpdateEntry locks. It returns the shared entry
        // itself, so a caller that changes its fields, as fetchFileInternal does with expiresAt,
        // changes the in-memory index directly.
        synchronized (entries) {
            for (CacheEntry tmp : entries) {
                if (tmp.url.equals(url)) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * The name is appended to the cache directory with no separator, so callers pass it with a
     * leading "/".
     */
    public static boolean fileExists(final String file) {
        File cacheFile = new File(getCacheDirPath() + file);
        return cacheFile.exists();
    }

    /**
     * Reverses formatEntry. A line must split into exactly five "::" fields, or it is skipped by
     * returning null, and "%_:_:_%" in the URL and file name is turned back into "::".
     */
    private static CacheEntry parseEntry(final String value) {
        String[] contents = value.split("::");
        if (contents.length != 5) {
            return null;
        } else {
            CacheEntry cacheEntry = new CacheEntry(); //loaded data
            contents[0] = contents[0].replaceAll("%_:_:_%", "::");
            cacheEntry.url = contents[0];
            contents[1] = contents[1].replaceAll("%_:_:_%", "::");
            cacheEntry.fileName = contents[1];
            cacheEntry.expiresAt = Long.parseLong(contents[2]);
            cacheEntry.fileSize = Long.parseLong(contents[3]);
            cacheEntry.checksum = contents[4];
            return cacheEntry;
        }
    }

    private static String formatEntry(final CacheEntry entry) {
        // Escapes "::" inside the URL and file name so the five-field split still works; url
        // "a::b" is stored as "a%_:_:_%b". Neither pattern contains regex metacharacters, so
        // replaceAll acts as a plain text replacement.
        return entry.url.replaceAll("::", "%_:_:_%") + "::"
                + entry.fileName.replaceAll("::", "%_:_:_%") + "::"
                + entry.expiresAt + "::"
                + entry.fileSize + "::"
                + entry.checksum;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static String getCacheDirPath() {
        return cacheDir ;
    }

    public static List<CacheEntry> loadIndex() {
        if (!isInitialized()) {
            return null;
        }

        List<CacheEntry> retEntries = new ArrayList<>();
        // String literals are interned, so this literal is a single shared lock object and
        // loadIndex and saveIndex never work on the index file at the same time.
        synchronized ("cacheindex.txt") {
            File cacheIndexFile = new File(getCacheDirPath() + "/cacheindex.txt");
            if (!cacheIndexFile.canRead()) {
                return retEntries;
            }
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(cacheIndexFile)
                        )
                );
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    CacheEntry tmp = parseEntry(line);
                    if (tmp == null) {
                        continue;
                    }
                    // Only entries with a positive expiry in the past are dropped, and their
                    // cached files are deleted; an entry zeroed for re-download survives loading.
                    if (tmp.expiresAt > 0 &&
                            tmp.expiresAt < (new Date()).getTime() / 1000L) {
                        File cacheFile = new File(getCacheDirPath() + "/" + tmp.fileName);
                        if (cacheIndexFile.exists()) {
                            cacheFile.delete();
                        }
                    } else {
                        retEntries.add(tmp);
                    }
                }
                reader.close();
            } catch(IOException err) {
                return retEntries;
            }
        }
        return retEntries;
    }

    /**
     * 非同期ダウンロード
     */
    public static void fetchFile(final String url ,final String fileName ,final CacheListener listener) {
        // Each call starts its own thread, so cache hits and initialization errors reach the
        // listener on that thread, not the caller's.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchFileInternal(url, fileName, listener);
            }
        });
        thread.start();
    }

    private static void fetchFileInternal(final String url ,final String fileName ,final CacheListener listener) {
        if (!isInitialized()) { //初期化されていない場合はエラーを返してリターン
            if (listener != null) {
                listener.onError(url, new SdkException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        CacheEntry cacheEntry = findEntry(url);
        // A cache hit requires an existing entry whose expiry still lies in the future.
        if (cacheEntry != null && cacheEntry.expiresAt > (new Date()).getTime() / 1000L) { //期限内なのでキャッシュから読み出し
            //キャッシュからのファイル読み込み
            AppLogger.log("########## CACHEPATH : " + getCacheDirPath()+ "/" + fileName);
            File cacheFile = new File(getCacheDirPath()+ "/" + fileName);
            // A missing or unreadable file zeroes the entry's expiry and recurses. With expiresAt
            // at 0, both the hit test above and the expiresAt == -1 test below fail, so the second
            // pass downloads the file.
            if (!cacheFile.exists() || !cacheFile.canRead()){
                AppLogger.log("########## cache file not exists : " + getCacheDirPath()+ "/" + fileName);
                cacheEntry.expiresAt = 0;
                addOrUpdateEntry(cacheEntry);

                fetchFileInternal(url, fileName, listener);
                return;
            }

            FileInputStream fis;
            byte[] bufFile = new byte[1024];
            try {
                fis = new FileInputStream(getCacheDirPath()+ "/" + fileName);
                //ByteArrayOutputStreamにバイト列を追加していく
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int size;
                while (true) {
                    size = fis.read(bufFile);
                    // read returns -1 at end of file, which ends the loop.
                    if (size <= 0) {
                        break;
                    }
                    baos.write(bufFile, 0, size);
                }
                baos.close();
                fis.close();
                //バイト列を返す
                bufFile = baos.toByteArray();
            } catch (FileNotFoundException fne) {
                fne.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Checks the cached copy against its entry: the on-disk length must equal fileSize,
            // and the decimal CRC32 of the bytes read must equal checksum.
            CRC32 crc32 = new CRC32();
            crc32.update(bufFile, 0, bufFile.length);

            if (cacheFile.length() == cacheEntry.fileSize
                    && String.valueOf(crc32.getValue()).equals(cacheEntry.checksum)) {
                // A valid hit renews the expiry to now plus cacheLifetime, so a file that keeps
                // being requested keeps its entry alive.
                cacheEntry.expiresAt = (new Date()).getTime() / 1000L + cacheLifetime;
                addOrUpdateEntry(cacheEntry); //Update cache info in file.

                if (listener != null) {
                    listener.onLoaded(cacheEntry.url, getCacheDirPath() + "/" + cacheEntry.fileName);
                }
            } else { //キャッシュが壊れているので再試行（サーバーから）
                AppLogger.log("########## cache file broken : " + getCacheDirPath()+ "/" + fileName);
                // As with a missing file, zeroing the expiry makes the recursive call skip the hit
                // path and download again.
                cacheEntry.expiresAt = 0;
                addOrUpdateEntry(cacheEntry);

                fetchFileInternal(url, fileName, listener);
            }
        }else { //キャッシュを期限切れと判断しサーバーからダウンロードしなおす
            // An expiry of -1 marks another worker as busy with this URL, so this thread sleeps 3
            // ms and retries by recursion.
            if (cacheEntry != null && cacheEntry.expiresAt == -1) { //別のスレッドのアクセス中
                //別のwork threadのファイルアクセス中処理待ち
                try {
                    Thread.sleep(3);
                    fetchFileInternal(url, fileName, listener);
                } catch (InterruptedException ie) {
                    if (listener != null) {
                        listener.onError(url, new SdkException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(url, new SdkException(ErrorCode.VALDELIX_NETWORK_ERROR));
                    }
                }
            }else{
                ResponseHandler detailResponseHandler = new ResponseHandler() {
                    @Override
                    protected void onFailure(Throwable exception, String response) {
                        if (listener != null) {
                            listener.onError(url, new SdkException(ErrorCode.VALDELIX_NETWORK_ERROR));
                        }
                    }

                    @Override
                    protected void onSuccess(String response) {
                        // A text response is only logged, and the listener receives no callback on
                        // this path.
                        AppLogger.log("########## Error: successed response not equals byte");
                    }

                    @Override
                    protected void onBytes(byte[] data) {
                        // The checksum covers the received bytes, and fileSize is read back from
                        // the written file; these two values are what the hit check compares
                        // later.
                        CRC32 crc32 = new CRC32();
                        crc32.update(data, 0, data.length);

                        File outputFile = new File(getCacheDirPath() + "/" + fileName);
                        File outputDirectory = outputFile.getParentFile();

                        // fileName may contain subdirectories, so any missing parent directories
                        // are created before writing.
                        if (!outputDirectory.exists()){
                            outputDirectory.mkdirs();
                        }

                        try {
                            FileOutputStream mFileOutputStream = new FileOutputStream(outputFile);
                            mFileOutputStream.write(data);
                            mFileOutputStream.flush();
                            mFileOutputStream.close();
                        } catch (FileNotFoundException e) {
                            if (listener != null) {
                                listener.onError(url, e);
                            }
                            return;
                        } catch (IOException e) {
                            if (listener != null) {
                                listener.onError(url, e);
                            }
                            return;
                        }

                        CacheEntry cacheEntry = new CacheEntry();
                        cacheEntry.url = url;
                        cacheEntry.fileName = fileName;
                        cacheEntry.expiresAt = (new Date()).getTime() / 1000L + cacheLifetime;
                        cacheEntry.fileSize = outputFile.length();
                        cacheEntry.checksum = String.valueOf(crc32.getValue());
                        addOrUpdateEntry(cacheEntry);

                        if (listener != null) {
                            listener.onLoaded(cacheEntry.url, getCacheDirPath() + "/" + cacheEntry.fileName);
                        }
                    }
                };

                RequestSender sender = RequestSender.create(SdkType.SDK_VALDELIX);
                sender.request(url, null, false, detailResponseHandler, true);
            }
        }
    }

    public static FileCacheManager getInstance(){
        return instance;
    }

    private static boolean saveIndex(List<CacheEntry> entries) {
        if (!isInitialized()) {
            return false;
        }

        // An empty list leaves the file unchanged and returns false.
        if (entries.size() <= 0) {
            return false;
        }

        synchronized ("cacheindex.txt") {
            try {
                File cacheIndexFile = new File(getCacheDirPath() + "/cacheindex.txt");
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(cacheIndexFile)
                        )
                );

                // Entries whose file is missing are left out of the file but stay in the in-memory
                // list. Entries with expiresAt <= 0 or not yet expired are written. Expired ones
                // are left out, and their files are deleted.
                for (CacheEntry entry : entries) {
                    //CacheFile Exists Check
                    File cacheCheck = new File(getCacheDirPath() + "/" + entry.fileName);
                    if (!fileExists("/" + entry.fileName)) {
                        AppLogger.log("########## cacheFile not exists : " + getCacheDirPath()+ "/" + entry.fileName);
                    }else{
                        //Lifetime check.
                        long now = (new Date()).getTime() / 1000L;
                        if (entry.expiresAt <= 0||entry.expiresAt>= now) {
                            writer.write(formatEntry(entry));
                            writer.newLine();
                        }else {
                            AppLogger.log("########## cacheFile expired : " + getCacheDirPath()+ "/" + entry.fileName);
                            if (fileExists("/" + entry.fileName)) {
                                boolean deleted = cacheCheck.delete();
                                if (deleted) {
                                    AppLogger.log("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + entry.fileName);
                                } else {
                                    AppLogger.log("########## cacheFile expired file delete unknown error : " + getCacheDirPath() + "/" + entry.fileName);
                                }
                            }
                        }
                    }
                }
                writer.close();
            } catch(IOException err) {
                return false;
            }
        }
        return true;
    }

    /**
     * ダウンロードしたファイルを保管しておく時間を指定する.
     * デフォルトは10日となっている.
     *
     * @param seconds 保管する時間(秒)
     */
    public static void setCacheLifetime(long seconds) {
        // Only expiry times written or renewed after this call use the new value; stored expiry
        // times stay as they are.
        cacheLifetime = seconds;
    }

    /**
     * Appends the entry only when no entry has the same URL, then rewrites the index from the
     * whole list while holding the list lock. An entry already in the list is saved through its
     * shared object, which callers got from findEntry and changed in place.
     */
    private static boolean addOrUpdateEntry(final CacheEntry entry) {
        if (!isInitialized()) {
            return false;
        }

        boolean updated = false;
        synchronized (entries) {
            for (CacheEntry tmp : entries) {
                if (entry.url.equals(tmp.url)) {
                    updated = true;
                }
            }
            if (!updated) {
                entries.add(entry);
            }
            return saveIndex(entries);
        }
    }
}
