// Stand-in for the platform class kd.bos.cache.DistributeSessionableCache: a local cache whose entries last 30 minutes.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class DistributeSessionableCache {

    private final Cache<String, String> cache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();

    public Object get(String sessionId, String key) {
        return cache.getIfPresent(sessionId + "/" + key);
    }

    public void put(String sessionId, String key, String value) {
        cache.put(sessionId + "/" + key, value);
    }
}
