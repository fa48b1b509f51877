/*
 * Stores byte arrays and serialized objects as files in one directory, one file per key. It keeps
 * running totals of bytes and files so each write can evict the least recently used files until
 * the new one fits the limits. DiskCache is the public face: put, read and remove go through its
 * inner CacheStore, which owns the directory, the totals and a map from file to last-use time.
 * putWithTtl and putObjectWithTtl prefix the bytes with a text header that EntryCodec later
 * parses. read checks that header, deletes expired entries and strips the header before returning.
 * Instances are shared per directory and process.
 */
package app.lock.core;

import android.content.Context;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file cache keyed by string, bounded in total size and file count.
 * Entries may carry a creation time and a time to live; expired entries
 * are removed when read.
 */
public class DiskCache {

    /**
     * Shared instances keyed by absolute directory path plus process id, so repeated opens of one
     * directory in one process return the same cache and the same totals.
     */
    private static Map<String, DiskCache> instances = new HashMap<>();
    private CacheStore store;

    public static DiskCache getScreenLockerCache(Context context) {
        return openNamed(context, "ScreenLocker");
    }

    /**
     * Cache under the app's cache directory with a 50,000,000-byte cap and a file limit of
     * Integer.MAX_VALUE, leaving the byte cap as the working limit.
     */
    public static DiskCache openNamed(Context context, String name) {
        File internal = new File(context.getCacheDir(), name);
        return openForDir(internal, 50 * 1000 * 1000, Integer.MAX_VALUE);
    }

    /**
     * Returns the existing instance for this directory in this process, or builds one; limits
     * apply only when the instance is first created, so later calls with other limits get the
     * first instance unchanged.
     */
    public static DiskCache openForDir(File dir, long byteCount, int fileCount) {
        // String concatenation calls File.toString on the absolute file, which gives the absolute
        // path, so this lookup key matches the key stored below.
        DiskCache cache = instances.get(dir.getAbsoluteFile() + getProcessKey());
        if (cache == null) {
            cache = new DiskCache(dir, byteCount, fileCount);
            instances.put(dir.getAbsolutePath() + getProcessKey(), cache);
        }
        return cache;
    }

    /**
     * Suffix of an underscore and the current pid, keeping caches of different processes apart in
     * the instances map.
     */
    private static String getProcessKey() {
        return "_" + Process.myPid();
    }

    private DiskCache(File dir, long byteCount, int fileCount) {
        if (!dir.exists() && !dir.mkdirs()) {
        }
        // Building the store starts a background scan of files already in the directory.
        this.store = new CacheStore(dir, byteCount, fileCount);
    }

    /**
     * Writes value as the whole content of the key's file, then registers it in finally, so totals
     * and eviction run even when the write threw; the file is counted at whatever length it
     * reached.
     */
    public void put(String key, byte[] value) {
        // The old value's file leaves the totals and the map before it is overwritten.
        store.remove(key);
        File file = store.fileForKey(key);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // The new file is not yet in the timestamps map here, so the eviction inside
            // registerFile cannot pick it.
            store.registerFile(file);

        }
    }

    /**
     * Stores the bytes behind a header of the current time and ttlSeconds; read treats the entry
     * as expired once now passes creation time plus ttlSeconds*1000 ms.
     */
    public void putWithTtl(String key, byte[] data, int ttlSeconds) {
        put(key, EntryCodec.wrapWithTimestamp(ttlSeconds, data));
    }

    /**
     * Returns the stored bytes with any header removed, or null when the file is missing, the
     * entry has expired, or reading fails; every call, even for a missing key, refreshes the key's
     * last-use time first.
     */
    public byte[] read(String key) {
        byte[] result = null;
        RandomAccessFile file = null;
        try {
            // 有访问，lastModify改一下，表示较新
            File targetFile = store.touchFile(key);
            // 判断文件是否存在，如果存在则进行下一步的获取，如果不存在则直接返回空
            if (!targetFile.exists()) {
                return null;
            }
            file = new RandomAccessFile(targetFile, "r");
            // The whole file is read into one array sized from its length.
            byte[] data = new byte[(int) file.length()];
            file.read(data);
            // 判断data是否合法，是否过期，合法且未过期，进行返回，否则置空
            if (!EntryCodec.isExpired(data)) {
                result = EntryCodec.unwrap(data);
            } else {
                // Closed before remove so the file is no longer open when it is deleted; the
                // finally block closes it again.
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Deleting the expired file also takes it off the totals and the map; result stays
                // null.
                remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return result;
    }

    /**
     * A ttl of -1 means no header and no expiry.
     */
    public void putObject(String key, Serializable value) {
        putObjectWithTtl(key, value, -1);
    }

    /**
     * Serializes value with Java serialization into memory, then stores it with or without the ttl
     * header; if serialization throws, the error is printed and nothing is stored.
     */
    public void putObjectWithTtl(String key, Serializable value, int ttlInSeconds) {
        ObjectOutputStream objectOutputStream = null;
        ByteArrayOutputStream bos;
        try {
            bos = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(bos);
            objectOutputStream.writeObject(value);
            byte[] data = bos.toByteArray();
            // Only -1 skips the header; any other value, even 0, gets one, and with 0 the entry
            // expires once the clock moves past its creation millisecond.
            if (ttlInSeconds != -1) {
                putWithTtl(key, data, ttlInSeconds);
            } else {
                put(key, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                objectOutputStream.close();
            } catch (IOException ignored) {
            }

        }
    }

    /**
     * Goes through read, so expiry and header stripping apply before deserializing; returns null
     * for a missing or expired entry or when deserialization fails.
     */
    public Object getObject(String key) {
        Object object = null;
        byte[] data = read(key);
        if (data != null) {
            ObjectInputStream objectInputStream = null;
            ByteArrayInputStream bis = null;
            try {
                bis = new ByteArrayInputStream(data);
                objectInputStream = new ObjectInputStream(bis);
                object = objectInputStream.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;
    }

    /**
     * True only when a file existed and was deleted.
     */
    public boolean remove(String key) {
        return store.remove(key);
    }

    /**
     * Header format: current time in ms padded with zeros to 13 digits, a '-', the ttl in seconds,
     * one space, then the raw bytes; e.g. time 1234 and ttl 60 give "0000000001234-60 " before the
     * data.
     */
    static class EntryCodec {
        /**
         * 考虑进行过期验证的写入和读取操作，为了在读取的时候弄清楚写入的数据是由原始数据和其时间戳组成的，我们需要进行相关的分割和验证
         */

        private static boolean isExpired(byte[] data) {
            // Entries without a recognisable header never expire.
            boolean result = false;
            String[] header = parseHeader(data);
            if (header != null && header.length == 2) {
                long accurateCreateTime;
                String createTime = header[0];
                // Strips the padding zeros, e.g. "0000000001234" becomes "1234".
                while (createTime.startsWith("0")) {
                    createTime = createTime.substring(1, createTime.length());
                }
                accurateCreateTime = Long.valueOf(createTime);
                long accurateTtl = Long.valueOf(header[1]);
                // Expired once now is strictly past creation + ttl*1000; with creation 1234 and
                // ttl 60, expiry starts at 61235 ms.
                if (System.currentTimeMillis() > accurateCreateTime + accurateTtl * 1000) {
                    result = true;
                }
            }
            return result;
        }

        private static byte[] wrapWithTimestamp(int ttlInSeconds, byte[] data) {
            byte[] header = buildHeader(ttlInSeconds).getBytes();
            byte[] finalData = new byte[header.length + data.length];
            System.arraycopy(header, 0, finalData, 0, header.length);
            System.arraycopy(data, 0, finalData, header.length, data.length);
            return finalData;
        }

        /**
         * Drops everything up to and including the first space when a header is detected;
         * otherwise returns the same array.
         */
        private static byte[] unwrap(byte[] rawData) {
            byte[] finalData = rawData;
            if (hasHeader(rawData)) {
                finalData = copyOfRange(rawData, indexOf(rawData, ' ') + 1, rawData.length);
            }
            return finalData;
        }

        /**
         * Recognises a header by shape only: more than 15 bytes, '-' at index 13 right after the
         * 13 time digits, and a first space beyond index 14 so the ttl field is not empty.
         */
        private static boolean hasHeader(byte[] d) {
            return d != null && d.length > 15 && d[13] == '-' && indexOf(d, ' ') > 14;
        }

        private static String[] parseHeader(byte[] d) {
            String[] header = null;
            if (hasHeader(d)) {
                String timestamp = new String(copyOfRange(d, 0, 13));
                // Bytes from index 14 up to the first space are the ttl digits.
                String ttl = new String(copyOfRange(d, 14, indexOf(d, ' ')));
                header = new String[]{timestamp, ttl};
            }
            return header;
        }

        /**
         * Index of the first byte equal to c, or -1 when none matches.
         */
        private static int indexOf(byte[] d, char c) {
            int result = -1;
            for (int i = 0; i < d.length; i++) {
                if (d[i] == c) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        /**
         * Copies indices from..to-1; when to runs past the end, the tail of the copy stays zero.
         */
        private static byte[] copyOfRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            }
            byte[] copy = new byte[newLength];
            System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
            return copy;
        }

        /**
         * Padding keeps the '-' at index 13, which hasHeader and parseHeader rely on.
         */
        private static String buildHeader(int ttlInSeconds) {
            String timestamp = "" + System.currentTimeMillis();
            while (timestamp.length() < 13) {
                timestamp = "0" + timestamp;
            }
            return timestamp + "-" + ttlInSeconds + " ";
        }

    }

    /**
     * Inner (non-static) class holding the directory, the limits, the running totals and the
     * file-to-last-use map used for least-recently-used eviction.
     */
    public class CacheStore {
        /**
         * Synchronized wrapper so single calls from the scan thread and callers don't interleave;
         * iteration still needs an explicit lock, taken in evictOldest.
         */
        private final Map<File, Long> timestamps = Collections
                .synchronizedMap(new HashMap<File, Long>());
        protected File cacheDir;
        private final long maxBytes;
        private final int maxFiles;
        /**
         * Running totals updated atomically; they start at zero until the scan thread sets them.
         */
        private final AtomicLong currentBytes;
        private final AtomicInteger currentFiles;

        private CacheStore(File dir, long byteCount, int fileCount) {
            this.cacheDir = dir;
            this.maxBytes = byteCount;
            this.maxFiles = fileCount;
            this.currentBytes = new AtomicLong();
            this.currentFiles = new AtomicInteger();
            scanExistingFiles();
        }

        /**
         * Lists the directory on a new thread, records each file's lastModified in the map, then
         * sets both totals to the summed size and count.
         */
        private void scanExistingFiles() {
            Thread task = new Thread(new Runnable() {

                @Override
                public void run() {
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        int size = 0;
                        int count = 0;
                        for (File f : files) {
                            size += sizeOf(f);
                            count++;
                            timestamps.put(f, f.lastModified());
                        }
                        currentBytes.set(size);
                        currentFiles.set(count);
                    }

                }
            });
            task.start();

        }

        /**
         * Evicts least recently used files until one more file fits under maxFiles and the new
         * file's size fits under maxBytes, then counts the file and stamps it as most recently
         * used; e.g. maxBytes 100, current 90, new file 30: files are evicted until current is at
         * most 70, then it grows by 30.
         */
        private void registerFile(File f) {
            // 1. 如果目前的文件个数已经超过最大数量，先删除旧的，检查上接值
            while (currentFiles.get() + 1 > maxFiles) {
                long size = evictOldest();
                currentBytes.addAndGet(-size);
                currentFiles.addAndGet(-1);
            }

            // 2. 新添加一个数据文件，个数加1
            currentFiles.addAndGet(1);

            final long valueSize = sizeOf(f);
            long currentSize = currentBytes.get();
            // 3. 当前占用容量加上要新写入的文件大小，不能超过硬容量，否则要清除老文件，直到满足硬容量
            while (currentSize + valueSize > maxBytes) {
                long size = evictOldest();
                currentSize = currentBytes.addAndGet(-size);
            }

            // 4. 文件正常写入了，文件总容量增加
            currentBytes.addAndGet(valueSize);

            // 5. 更新该文件的最后修改时间，保持lastModify是新鲜的
            Long currentTime = System.currentTimeMillis();
            // File timestamp and map entry get the same value, so the in-memory order matches the
            // disk.
            f.setLastModified(currentTime);
            timestamps.put(f, currentTime);
        }

        /**
         * Marks the key as just used on disk and in the map whether or not its file exists; a map
         * entry for a missing file is later dropped by evictOldest.
         */
        private File touchFile(String key) {
            File target = fileForKey(key);
            Long currentTime = System.currentTimeMillis();
            target.setLastModified(currentTime);
            timestamps.put(target, currentTime);
            return target;
        }

        /**
         * The file name is the decimal String.hashCode of the key, so keys with equal hash codes
         * share one file.
         */
        private File fileForKey(String key) {
            return new File(cacheDir, "" + key.hashCode());

        }

        private boolean remove(String key) {
            File victim = fileForKey(key);
            // Size is read before deleting because a deleted file reports length 0.
            long size = sizeOf(victim);
            if (victim.delete()) {
                currentBytes.addAndGet(-size);
                currentFiles.addAndGet(-1);
                timestamps.remove(victim);
                return true;
            }
            return false;
        }

        /**
         * Finds the entry with the smallest last-use time by a full scan, deletes its file and
         * returns the size it had, or 0 when the map is empty; adjusting the totals is left to the
         * caller.
         */
        private long evictOldest() {
            long valueSize = 0;
            File eldestFile = null;

            // 如果容器为空，返回容量为0
            if (timestamps.isEmpty()) {
                return valueSize;
            }

            // 取出所有文件对象的集合，遍历这个集合，找到最小的lastModify时间，也就是
            // 文件修改时间最老的一个文件，获取它的文件大小，将它的包括其时间戳删除
            Set<Map.Entry<File, Long>> files = timestamps.entrySet();
            // Iterating a view of a synchronizedMap requires holding the map's lock.
            synchronized (timestamps) {
                long eldestAge = 0;
                for (Map.Entry<File, Long> entry : files) {
                    if (eldestFile == null) {
                        eldestFile = entry.getKey();
                        eldestAge = entry.getValue();
                    } else {
                        Long thisAge = entry.getValue();
                        if (thisAge < eldestAge) {
                            eldestFile = entry.getKey();
                            eldestAge = thisAge;
                        }
                    }
                }
            }

            // 记录要删除的这个文件的大小为容量大小
            valueSize = sizeOf(eldestFile);
            if (eldestFile.delete() || !eldestFile.exists()) {
                // The map entry is dropped when the delete succeeds or no file is left to delete.
                timestamps.remove(eldestFile);
            }

            return valueSize;
        }

        private long sizeOf(File f) {
            return f.length();
        }

    }
}
