/*
 * Plain holder for one cached image's file name, source and usage state.
 */
package jaltetix.com.tw.utilities;

public class CacheFileMetadata {
    public String fileName;
    public String url;
    public boolean downloading;
    public int retryCount;
    public long lastUseTime;
}
