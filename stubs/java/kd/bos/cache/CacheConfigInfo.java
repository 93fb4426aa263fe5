// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    /** Seconds an entry lives after it is put; 0 or less: no expiry. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Most entries kept, the least recently used going first; 0 or less: no limit. */
    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }
}
