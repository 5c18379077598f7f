/*
 * Keeps a disk cache of web images in the app's files directory under cached_images, naming each
 * file by the MD5 of its URL. A shared-preferences index maps each key to whether its download has
 * finished, and a separate JSON record per key holds its URL, downloading flag and last-use time.
 * init must run first: it loads the index into static state, then prunes unfinished or unreadable
 * entries and the least recently used files. getImageDrawableFromUrl decodes a finished file
 * straight from disk, or else marks the key as downloading, fetches the file through NetworkTool
 * and marks it finished once it decodes.
 */
package jaltetix.com.tw.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Patterns;

import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 網頁圖片的快取機制
 * */
public class CacheManager {
    // ==================== Error Types ================================
    private static final String ERR_TYPE_INVALIDE_URL = "ERR_TYPE_INVALIDE_URL";

    /**
     * Pruning starts once 100 or more good entries exist and cuts back to 80, so after a prune the
     * cache must grow by 20 entries before the next one.
     */
    private static final int maxKeepFile = 100;
    private static final int minKeepFile = 80;

    private static final String ERR_TYPE_NETWORK_IS_NOT_AVAILABLE = "ERR_TYPE_NETWORK_IS_NOT_AVAILABLE";

    private static final String LOG_TAG = "CacheManager";
    /**
     * Prefix for each key's metadata record, stored in the same preferences file as the index.
     */
    private static final String KEY_HEADER = "Image_Cache_";

    private static Context mContext;

    /**
     * Maps MD5 key to a boolean that is true only after the download finished; each change is
     * written back to "imageCachedKeys".
     */
    private static JSONObject cachedKeys;
    private static boolean initialized = false;

    /**
     * Only the first call does anything, and later contexts are ignored; mContext and cachedKeys
     * stay null until this runs, so every other method depends on it.
     */
    public static void init(Context context) {
        if (!initialized) {
            initialized = true;
            mContext = context;
            File imageCacheFolder = new File(mContext.getFilesDir(),"cached_images");
            if (!imageCacheFolder.exists())
                imageCacheFolder.mkdirs();

            String packageName = mContext.getApplicationContext().getPackageName();
            SharedPreferences pref = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            try {
                // An unreadable stored index starts the cache empty rather than failing startup.
                cachedKeys = new JSONObject(pref.getString("imageCachedKeys", "{}"));
            } catch (JSONException e) {
                cachedKeys = new JSONObject();
            }

            clearOlderCache();
        }
    }

    /**
     * Runs two passes: first it drops entries whose download never finished or whose record is
     * missing or unreadable, then it trims the rest by age.
     */
    private static void clearOlderCache() {
        List<String> keysShouldBeRemove = new ArrayList<>();
        String packageName = mContext.getApplicationContext().getPackageName();
        SharedPreferences pref = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        List<CacheFileMetadata> cachedFiles = new ArrayList<>();
        Iterator<String> iter = cachedKeys.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            CacheFileMetadata metadata = new CacheFileMetadata();
            metadata.fileName = key;
            // An entry survives only if its record exists, parses, has downloading false and holds
            // lastUsedTime; any JSONException on the way leaves it flagged for removal.
            boolean shouldBeRemoved = true;
            try {
                String fileMetadataStr = pref.getString(KEY_HEADER + key, null);
                if (fileMetadataStr != null) {
                    JSONObject fileMetadata = new JSONObject(fileMetadataStr);
                    if (!fileMetadata.getBoolean("downloading")) {
                        metadata.lastUseTime = fileMetadata.getLong("lastUsedTime");
                        shouldBeRemoved = false;
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }

            if (shouldBeRemoved)
                keysShouldBeRemove.add(key);
            else
                cachedFiles.add(metadata);
        }

        // Removal waits until iteration over cachedKeys.keys() ends, so the map is not changed
        // under the iterator; each removal clears the record, the index entry and the file.
        for (int i = 0; i < keysShouldBeRemove.size(); i++) {
            String key = keysShouldBeRemove.get(i);
            editor.remove(KEY_HEADER + key);
            cachedKeys.remove(key);

            File fileShouldBeRemove = new File(mContext.getFilesDir(), "cached_images/" + key);
            if (fileShouldBeRemove.exists())
                fileShouldBeRemove.delete();
        }
        editor.putString("imageCachedKeys", cachedKeys.toString());
        editor.apply();

        // After the first pass cachedFiles holds exactly the remaining index entries, so this
        // count matches its size; 99 entries skip trimming, 105 trigger it.
        if (cachedKeys.length() >= maxKeepFile) {
            keysShouldBeRemove.clear();

            // order the cached files with the lastUseTime ASC
            Collections.sort(cachedFiles, new Comparator<CacheFileMetadata>() {
                @Override
                public int compare(CacheFileMetadata metadata1, CacheFileMetadata metadata2) {
                    // Oldest last-use time sorts first, so the entries removed next are the least
                    // recently used.
                    return metadata1.lastUseTime > metadata2.lastUseTime ? 1 : (metadata1.lastUseTime < metadata2.lastUseTime ? -1 : 0);
                }
            });

            // With 105 entries removeCount is 105 − 80 = 25, and the first 25 in the sorted list
            // are deleted.
            int removeCount = cachedFiles.size() - minKeepFile;
            if (removeCount > 0) {
                for (int i = 0; i < removeCount; i++)
                    keysShouldBeRemove.add(cachedFiles.get(i).fileName);

                for (int i = 0; i < keysShouldBeRemove.size(); i++) {
                    String key = keysShouldBeRemove.get(i);
                    editor.remove(KEY_HEADER + key);
                    cachedKeys.remove(key);

                    File fileShouldBeRemove = new File(mContext.getFilesDir(), "cached_images/" + key);
                    if (fileShouldBeRemove.exists())
                        fileShouldBeRemove.delete();
                }
                editor.putString("imageCachedKeys", cachedKeys.toString());
                editor.apply();
            }
        }
    }

    public interface WebImageDownloadListener {
        void onImageGotten(String url, Drawable drawable, boolean fromCache);

        void errorOccured(String url, String errorMessage);
    }

    public static void getImageDrawableFromUrl(final String strUrl,final int width,final int height, final WebImageDownloadListener listener) {
        // Checked with Android's web URL pattern; with a listener present, a failing URL is
        // reported and nothing is cached.
        if (!Patterns.WEB_URL.matcher(strUrl).matches() && listener != null) {
            listener.errorOccured(strUrl, ERR_TYPE_INVALIDE_URL);
            return;
        }

        // The same URL always maps to the same file, so repeated requests find the earlier
        // download.
        final String key = Tools.md5(strUrl);
        final File file = new File(mContext.getFilesDir(),"cached_images/" + key);
        final String filePath = file.getAbsolutePath();
        boolean loadFromCache = false;

        try {
            /*如果存在cache裡面就直接撈出來顯示*/
            if (cachedKeys.has(key) && cachedKeys.getBoolean(key) && file.exists()) {
                Drawable mDrawable;
                if (width > 0 &&  height > 0)
                    mDrawable = UITool.downsampledDrawable(mContext,filePath,width,height);
                else
                    mDrawable = Drawable.createFromPath(filePath);

                // A file that fails to decode falls through to a fresh download; a good hit
                // refreshes lastUsedTime, which protects it from the next trim.
                if (mDrawable  != null) {
                    if (listener != null)
                        listener.onImageGotten(strUrl, mDrawable, true);
                    saveCacheStatus(key, strUrl, false, 0, System.currentTimeMillis());
                    loadFromCache = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*如果不存在，那就執行向伺服器索取圖片，資料轉灌入檔案系統裡面*/
        if (!loadFromCache) {
            // Marking the key as downloading before the fetch means that if the download never
            // completes, the next init removes the entry and its file.
            saveCacheStatus(key, strUrl, true, 0, System.currentTimeMillis());
            NetworkTool networkTool = new NetworkTool(mContext);

            networkTool.downloadFile(strUrl, filePath, new NetworkTool.NetworkToolDownloadResultListener() {

                @Override
                public void success(String url, String targetPath) {

                    try {
                        // The key is marked finished only when a listener is given and the file
                        // decodes; otherwise it stays marked downloading and the next init prunes
                        // it.
                        if (listener != null) {
                            Drawable mDrawable;
                            if (width > 0 &&  height > 0)
                                mDrawable = UITool.downsampledDrawable(mContext,filePath,width,height);
                            else
                                mDrawable = Drawable.createFromPath(filePath);

                            if (mDrawable  != null) {
                                listener.onImageGotten(strUrl, mDrawable, false);
                                saveCacheStatus(key, strUrl, false, 0, System.currentTimeMillis());
                            }
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void error(String url) {
                    // A failed download leaves the key marked downloading, so a later request
                    // retries it.
                    Log.d(LOG_TAG, "download failed for url:" + url);
                    if (listener != null)
                        listener.errorOccured(strUrl, ERR_TYPE_NETWORK_IS_NOT_AVAILABLE);
                }
            });
        }
    }

    /**
     * Passing 0 for both sizes selects a full-size decode with Drawable.createFromPath.
     */
    public static void getImageDrawableFromUrl(final String strUrl, final WebImageDownloadListener listener) {
        getImageDrawableFromUrl(strUrl,0,0,listener);
    }

    /**
     * Writes the key's full record, then sets its index flag to the opposite of downloading, so
     * the index shows true only for finished files.
     */
    private static void saveCacheStatus(String key, String url, boolean downloading, int retryCount, long lastUsedTime) {
        JSONObject fileStatus = new JSONObject();
        try {
            fileStatus.put("filename", key);
            fileStatus.put("url", url);
            fileStatus.put("downloading", downloading);
            fileStatus.put("retryCount", retryCount);
            // A record without lastUsedTime makes clearOlderCache's getLong throw, so that entry
            // is dropped at the next init.
            if (lastUsedTime > 0)
                fileStatus.put("lastUsedTime", lastUsedTime);

            String packageName = mContext.getApplicationContext().getPackageName();
            SharedPreferences pref = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_HEADER + key, fileStatus.toString());
            editor.apply();

            updateCacheStatus(key, !downloading);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void updateCacheStatus(String key, boolean downloaded) {
        try {
            // Adding the key here is what makes clearOlderCache visit it later; an existing flag
            // is overwritten.
            cachedKeys.put(key, downloaded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String packageName = mContext.getApplicationContext().getPackageName();
        SharedPreferences pref = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The whole index is serialized and stored on every update.
        editor.putString("imageCachedKeys", cachedKeys.toString());
        editor.apply();
    }
}
