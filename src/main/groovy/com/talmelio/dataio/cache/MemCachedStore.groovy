/*
 * Adapts a memcached cluster to the StoreAPI operations, using either a spymemcached
 * MemcachedClient or an XMemcachedClient chosen at init time. One of the init methods must run
 * first: it parses comma-separated host:port pairs, sets numThreads and builds the client that
 * every other method shares. Every key is prefixed with the table name through compositeKey, and
 * bulk reads map the prefixed keys back to the caller's keys. Byte bulk reads split keys into
 * batches fetched on a thread pool, while the other multi operations loop over single calls.
 * Client failures are logged and rethrown as RuntimeException.
 */
package com.talmelio.dataio.cache

import com.talmelio.dataio.utils.CommonUtils
import com.talmelio.dataio.utils.Constants
import net.rubyeye.xmemcached.XMemcachedClient
import net.spy.memcached.MemcachedClient
import net.spy.memcached.internal.BulkFuture
import org.apache.log4j.Logger
import org.springframework.util.StopWatch

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

public class MemCachedStore extends StoreAPI {

    /**
     * Parallel with ports: index i of memcacheServers pairs with ports[i].
     */
    private String[] memcacheServers
    private int[] ports

    private static Logger log = Logger.getInstance(MemCachedStore.class)

    /**
     * Untyped so either client library fits; calls go through Groovy dynamic dispatch, and the
     * bulk paths test instanceof MemcachedClient to choose the spymemcached calls.
     */
    private def client

    /**
     * Pool size for multiByteGet; stays 1200 unless init sets it.
     */
    private int numThreads = 1200

    @Override
    public void init(ConfigObject config) {
        try {
            // Groovy truth, so a missing or empty server value fails here before any parsing.
            if (!config.get(Constants.MEMCACHED_SERVER_KEY)) {
                throw new RuntimeException("memcached store could not be initialized" +
                        ".please check your config file for the key:" + Constants.MEMCACHED_SERVER_KEY)
            }
            String servers = config.get(Constants.MEMCACHED_SERVER_KEY)
            memcacheServers = servers.split(",")
            ports = new int[memcacheServers.length]
            for (int i = 0; i < memcacheServers.length; i++) {
                // For example "cache1:11211,cache2:11212" gives memcacheServers
                // ["cache1","cache2"] and ports [11211,11212]; a non-numeric port raises
                // NumberFormatException, which is rethrown below.
                String[] serverNport = memcacheServers[i].split(":")
                memcacheServers[i] = serverNport[0]
                ports[i] = Integer.parseInt(serverNport[1])
            }

            // Optional key; when absent numThreads keeps its default.
            if (config.get(Constants.NUM_MEMCACHED_THREADS_KEY)){
                numThreads = Integer.parseInt(config.get(Constants.NUM_MEMCACHED_THREADS_KEY))
            }

            List<InetSocketAddress> socketAddresses = new ArrayList<InetSocketAddress>()
            for (int i = 0; i < memcacheServers.length; i++) {
                socketAddresses.add(new InetSocketAddress(memcacheServers[i], ports[i]))
            }
            // Groovy == compares strings by equals and is case-sensitive here; any other or
            // missing value falls back to spymemcached.
            if ((config.get(Constants.MEMCACHED_CLIENT)) == "spymemcached") {
                client = new MemcachedClient(socketAddresses)
            } else if ((config.get(Constants.MEMCACHED_CLIENT)) == "xmemcached") {
                client = new XMemcachedClient(socketAddresses)
            } else {
                client = new MemcachedClient(socketAddresses)
            }
            log.info("Initialization of memcachedServer(${client.class}) is successful;")
        } catch (NumberFormatException e) {
            // Parse errors and connection IOExceptions both surface as unchecked RuntimeException.
            log.error("Exception in memcached server initialization")
            throw new RuntimeException("Error occured while initializing the store object " + e.getMessage())
        } catch (IOException e) {
            log.error("Exception in memcached server initialization")
            throw new RuntimeException("Error occured while initializing the memcached store with given servers" + e.getMessage())
        }
    }

    @Override
    public void init(StoreRequestObject config) {
        // Same steps as the ConfigObject variant, but the thread count is always taken from the
        // request and the client name is lowercased, so "XMemcached" also selects xmemcached.
        try {
            String servers = config.getMemcachedServer()
            memcacheServers = servers.split(",")
            ports = new int[memcacheServers.length]
            for (int i = 0; i < memcacheServers.length; i++) {
                String[] serverNport = memcacheServers[i].split(":")
                memcacheServers[i] = serverNport[0]
                ports[i] = Integer.parseInt(serverNport[1])
            }
            numThreads = config.getThreadCount()
            List<InetSocketAddress> socketAddresses = new ArrayList<InetSocketAddress>()
            for (int i = 0; i < memcacheServers.length; i++) {
                socketAddresses.add(new InetSocketAddress(memcacheServers[i], ports[i]))
            }
            if (config.getMemcachedClient().toLowerCase() == "spymemcached") {
                client = new MemcachedClient(socketAddresses)
            } else if (config.getMemcachedClient().toLowerCase() == "xmemcached") {
                client = new XMemcachedClient(socketAddresses)
            } else {
                client = new MemcachedClient(socketAddresses)
            }
            log.info("Initialization of memcachedServer(${client.class}) is successful;")
        } catch (NumberFormatException e) {
            log.error("Exception in memcached server initialization")
            throw new RuntimeException("Error occured while initializing the store object " + e.getMessage())
        } catch (IOException e) {
            log.error("Exception in memcached server initialization")
            throw new RuntimeException("Error occured while initializing the memcached store with given servers" + e.getMessage())
        }
    }

    @Override
    public byte[] getByteValue(String tableName, String key) {
        try {
            // A missing key comes back as null from the client.
            def value = client.get(compositeKey(tableName, key))
            if (value == null) {
                log.debug("key not found in cache:" + key)
                return null
            } else if (value instanceof byte[]) {
                return (byte[]) value
            } else {
                // A non-byte value falls through to the final return null, so the caller sees it
                // as a miss, only with a warning logged.
                log.warn("the value stored in cache is not byte[]")
            }
        } catch (Exception e) {
            log.error("Exception occured during get call from memcached.")
            throw new RuntimeException("Error occured during get call from CacheStore " + e.getMessage())
        }
        return null
    }

    @Override
    public String getStringValue(String tableName, String key) {
        try {
            // a missing key comes back as null, whose toString() is "null"
            def value = client.get(compositeKey(tableName, key)).toString()
            // Besides a real miss, a stored string "null" in any letter case is also reported as
            // not found.
            if (value && !value.toString().equalsIgnoreCase("null")) {
                return value.toString()
            }
            log.debug("key not found in cache:" + key)
            return null
        } catch (Exception e) {
            log.error("Exception occured during get call from memcached.")
            throw new RuntimeException("Error occured during get call from CacheStore " + e.getMessage())
        }
    }

    @Override
    public boolean setByteValue(String tableName, String key, byte... value) {
        try {
            // Expiration 0 means memcached keeps the item until it is evicted or deleted.
            def result = client.set(compositeKey(tableName, key), 0, value)
            // spymemcached answers with a future; waiting on it reports a rejected write.
            return client instanceof MemcachedClient ? result.get() : result
        } catch (Exception e) {
            log.error("Exception occured during set call from memcached.")
            throw new RuntimeException("Error occured during get call from CacheStore " + e.getMessage())
        }
    }

    @Override
    public boolean setStringValue(String tableName, String key, String value) {
        try {
            def result = client.set(compositeKey(tableName, key), 0, value)
            return client instanceof MemcachedClient ? result.get() : result
        } catch (Exception e) {
            log.error("Exception occured during set call from memcached.")
            throw new RuntimeException("Error occured during get call from CacheStore " + e.getMessage())
        }
    }

    @Override
    public Map<String, byte[]> multiByteGet(String tableName, Collection keys) {

        List compositeKeys = new ArrayList()
        // Concurrent because the batch tasks below write into it from several pool threads at
        // once.
        ConcurrentHashMap returnMap = new ConcurrentHashMap()
        // Bulk results are keyed by the prefixed key; this map turns them back into the caller's
        // keys.
        Map compositeToOrigMap = new HashMap()
        for (String key : keys) {
            String compositeKey = compositeKey(tableName, key)
            compositeKeys.add(compositeKey)
            compositeToOrigMap.put(compositeKey, key)
        }
        try {
            int MGET_BATCH_LIMIT = 16
            // one part per MGET_BATCH_LIMIT keys, rounded up
            int numPart = keys.size() / MGET_BATCH_LIMIT
            // Groovy int division yields a decimal that the int assignment truncates: 40 keys give
            // 2.5, stored as 2, and 2*16 < 40 bumps it to 3 parts.
            if (numPart * MGET_BATCH_LIMIT < keys.size()) {
                numPart++
            }
            List keyList = keys.toList()
            List partList = CommonUtils.partitionList(compositeKeys, numPart)
            // Each call builds and later shuts down its own pool, so the threads are not shared
            // between calls.
            def pool = Executors.newFixedThreadPool(numThreads)
            List futures = new ArrayList()
            log.info("Number of threads: " + numThreads)
            StopWatch stopWatch = new StopWatch("Entire execution")
            stopWatch.start()
            // No keys give one empty batch, which is skipped.
            partList?.findAll { it }?.each {curList ->
                def task = { c -> futures.add(pool.submit(c as Callable)) }
                task {
                    StopWatch threadStopWatch = new StopWatch("summary")
                    threadStopWatch.start("Thread ${curList.get(0)} ")
                    log.info("Started thread for " + curList.get(0))
                    def cacheValues = null
                    // spymemcached fetches the batch with asyncGetBulk and then blocks on the
                    // BulkFuture; xmemcached is given the key list directly.
                    if (client instanceof MemcachedClient) {
                        BulkFuture values = client.asyncGetBulk(curList)
                        cacheValues = values.get()
                    } else {
                        cacheValues = client.get(curList.subList(0, curList.size()))
                    }
                    for (Map.Entry entry : cacheValues.entrySet()) {
                        String cacheKey = entry.getKey()
                        def cacheValue = entry.getValue()
                        // Non-byte values are skipped, so those keys are absent from the result
                        // just like misses.
                        if (!(cacheValue instanceof byte[])) {
                            continue
                        }
                        returnMap.put(compositeToOrigMap.get(cacheKey), (byte[]) cacheValue)
                    }
                    threadStopWatch.stop()
                    log.info("Thread ended for " + curList.get(0))
                    log.info(threadStopWatch.prettyPrint())
                }
            }
            // shutdown accepts no new tasks; awaitTermination then waits up to 20 minutes for the
            // batches, and a batch that failed or is still running after that fails the call.
            pool.shutdown()
            pool.awaitTermination(20 * 60, TimeUnit.SECONDS)
            futures.each { it.get(0, TimeUnit.SECONDS) }
            stopWatch.stop()
            log.info(stopWatch.prettyPrint())
        } catch (Exception e) {
            log.error("Exception occured during byte bulkget from memcached.")
            throw new RuntimeException("Error occured during byte bulk get from CacheStore " + e.getMessage())
        }
        return returnMap
    }


    @Override
    Map<String, String> multiStringGet(String tableName, Collection keys) {
        List compositeKeys = new ArrayList()
        // Unlike multiByteGet, this fetches all keys in one bulk call on the calling thread, with
        // no batching.
        Map returnMap = new HashMap()
        Map compositeToOrigMap = new HashMap()
        for (String key : keys) {
            String compositeKey = compositeKey(tableName, key)
            compositeKeys.add(compositeKey)
            compositeToOrigMap.put(compositeKey, key)
        }
        try {
            def cacheValues = null
            if (client instanceof MemcachedClient) {
                BulkFuture values = client.asyncGetBulk(compositeKeys)
                cacheValues = values.get()
            } else {
                cacheValues = client.get(compositeKeys.subList(0, compositeKeys.size()))
            }
            for (Map.Entry entry : cacheValues.entrySet()) {
                String cacheKey = entry.getKey()
                def cacheValue = entry.getValue()
                // Every value is converted with toString whatever its stored type.
                returnMap.put(compositeToOrigMap.get(cacheKey), cacheValue.toString())
            }
            return returnMap
        } catch (Exception e) {
            log.error("Exception occured during string bulkget from memcached.")
            throw new RuntimeException("Error occured during string bulk get from CacheStore " + e.getMessage())
        }

    }

    @Override
    public boolean multiByteSet(String tableName, Map<String, byte[]> keysAndValues) {

        // Each entry is a separate set; an exception stops the loop, leaving later entries
        // unwritten, and otherwise the result is true only if every set stored its value.
        boolean stored = true
        for (Map.Entry entry : keysAndValues.entrySet()) {
            stored = setByteValue(tableName, entry.getKey(), entry.getValue()) && stored
        }
        return stored
    }

    @Override
    public boolean multiStringSet(String tableName, Map<String, String> keysAndValues) {
        boolean stored = true
        for (Map.Entry entry : keysAndValues.entrySet()) {
            // Same loop pattern as multiByteSet, writing through setStringValue.
            stored = setStringValue(tableName, entry.getKey(), entry.getValue()) && stored
        }
        return stored
    }

    /**
     * ("users", "42") gives "users_42"; a null or empty table name leaves the key unprefixed as
     * "42".
     */
    private String compositeKey(String tableName, String key) {
        StringBuilder sb = new StringBuilder()
        if (tableName != null && tableName.length() > 0) {
            sb.append(tableName)
            sb.append("_")
        }
        sb.append(key)
        return sb.toString()
    }

    @Override
    public void dispose() {
        // Relies on init having created the client.
        client.shutdown()
    }

    @Override
    public boolean deleteItem(String tableName, String key) {
        try {
            // The client's delete result is not used; the method reports true unless the call
            // throws.
            client.delete(compositeKey(tableName, key))
            return true
        } catch (Exception e) {
            log.error("Exception occured while deleting the key from the memcached.")
            throw new RuntimeException("Error occured while deleting the key from the memcached" + e.getMessage())
        }
    }

    @Override
    boolean multiDeleteItems(String tableName, Collection keys) {
        // Deletes one key at a time; the first exception stops the loop and propagates.
        for (String key : keys) {
            deleteItem(tableName, key)
        }
        return true
    }

}
