// Stand-in for the host platform's distributed cache (Redis): in-memory strings and hashes with expiry.
package kd.bos.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps strings and hashes in one map guarded by the instance lock. Expiry is lazy: live drops an
 * expired entry only when a later call looks it up. Sub-region calls prefix the key with the
 * sub-region and a colon. hset with a timeout sets the expiry of the whole hash key, not of one
 * field.
 */
public class DistributeSessionlessCache {

    // A value is a byte[] (string) or a Map<ByteBuffer, byte[]> (hash); expireAt 0 means no expiry.
    private static final class Entry {
        final Object value;
        long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public synchronized boolean contains(String key) {
        return live(key) != null;
    }

    public synchronized void expireAfter(String key, int time, TimeUnit unit) {
        Entry e = live(key);
        if (e != null) {
            e.expireAt = System.currentTimeMillis() + unit.toMillis(time);
        }
    }

    public synchronized String get(String key) {
        byte[] b = bytes(key);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // Two-level form: the entry for key within the named sub-region, with its own expiry.
    public synchronized Object get(String subRegion, String key) {
        return get(subKey(subRegion, key));
    }

    public synchronized byte[] getByteValue(String key) {
        return bytes(key);
    }

    public synchronized Map<byte[], byte[]> hgetAll(String key) {
        Map<byte[], byte[]> result = new LinkedHashMap<>();
        Map<ByteBuffer, byte[]> hash = hash(key, false);
        if (hash != null) {
            for (Map.Entry<ByteBuffer, byte[]> f : hash.entrySet()) {
                result.put(f.getKey().array(), f.getValue());
            }
        }
        return result;
    }

    public synchronized byte[] hget(String key, byte[] field) {
        Map<ByteBuffer, byte[]> hash = hash(key, false);
        return hash == null ? null : hash.get(ByteBuffer.wrap(field));
    }

    public synchronized void hset(String key, byte[] field, byte[] value) {
        hash(key, true).put(ByteBuffer.wrap(field), value);
    }

    public synchronized void hset(String key, byte[] field, byte[] value, int timeoutSeconds) {
        hset(key, field, value);
        entries.get(key).expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
    }

    // Adds to a numeric string, starting from 0 when absent; the expiry is kept.
    public synchronized void incrBy(String key, int delta) {
        Entry e = live(key);
        long current = 0L;
        if (e != null) {
            current = Long.parseLong(new String((byte[]) e.value, StandardCharsets.UTF_8));
        }
        byte[] next = String.valueOf(current + delta).getBytes(StandardCharsets.UTF_8);
        entries.put(key, new Entry(next, e == null ? 0L : e.expireAt));
    }

    public synchronized void put(String subRegion, String key, String value, int timeoutSeconds) {
        put(subKey(subRegion, key), value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public synchronized void put(String key, byte[] value) {
        entries.put(key, new Entry(value, 0L));
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    // Removes one field of a hash; a hash left empty disappears, as in Redis.
    public synchronized void remove(String key, String field) {
        Map<ByteBuffer, byte[]> hash = hash(key, false);
        if (hash != null) {
            hash.remove(ByteBuffer.wrap(field.getBytes(StandardCharsets.UTF_8)));
            if (hash.isEmpty()) {
                entries.remove(key);
            }
        }
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    private static String subKey(String subRegion, String key) {
        return subRegion + ":" + key;
    }

    // The entry for key, dropping it first when it has expired.
    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expireAt != 0L && e.expireAt <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e;
    }

    private byte[] bytes(String key) {
        Entry e = live(key);
        return e == null ? null : (byte[]) e.value;
    }

    @SuppressWarnings("unchecked")
    private Map<ByteBuffer, byte[]> hash(String key, boolean create) {
        Entry e = live(key);
        if (e == null) {
            if (!create) {
                return null;
            }
            e = new Entry(new LinkedHashMap<ByteBuffer, byte[]>(), 0L);
            entries.put(key, e);
        }
        return (Map<ByteBuffer, byte[]>) e.value;
    }
}
