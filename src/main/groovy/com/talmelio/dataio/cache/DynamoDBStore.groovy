/*
 * Adapts DynamoDB to the StoreAPI operations through the AWS SDK client. One of the init methods
 * must run first: it reads the key pair, the throughput and batch limits, the thread count and an
 * optional endpoint, and builds the client and the thread pool that every other method shares.
 * The namespace is the table name; each item holds the key under Constants.CACHE_KEY_STRING and
 * the value under Constants.CACHE_VALUE_STRING, binary for byte values and string for string
 * values. Bulk writes and deletes go in batches of the batch put limit, bulk reads in batches of
 * the batch get limit on the pool, and unprocessed items are sent again until none are left.
 * Client failures are logged and rethrown as RuntimeException.
 */
package com.talmelio.dataio.cache

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest
import com.amazonaws.services.dynamodbv2.model.DeleteRequest
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement
import com.amazonaws.services.dynamodbv2.model.KeyType
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput
import com.amazonaws.services.dynamodbv2.model.PutRequest
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType
import com.amazonaws.services.dynamodbv2.model.WriteRequest
import com.amazonaws.services.dynamodbv2.util.TableUtils
import com.talmelio.dataio.utils.CommonUtils
import com.talmelio.dataio.utils.Constants
import org.apache.log4j.Logger

import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Every operation's table must already exist with its hash key named as
 * Constants.CACHE_KEY_STRING, because each item's key is written under that attribute name.
 */
public class DynamoDBStore extends StoreAPI {

    private static Logger log = Logger.getInstance(DynamoDBStore.class)

    private AmazonDynamoDBClient client
    private ExecutorService pool

    // The defaults are DynamoDBRequest's.
    private long readThroughput = 100, writeThroughput = 100
    /**
     * batchPutLimit caps the write requests in one batchWriteItem call. batchGetLimit caps the
     * keys in one batchGetItem task, and multiGet runs those tasks in parallel on the pool.
     */
    private int batchPutLimit = 12, batchGetLimit = 16
    /**
     * initInternal reads this to size the fixed pool, so both init methods set it before calling
     * initInternal.
     */
    private int numThreads = 50

    @Override
    public void init(ConfigObject config) {
        // Settings file values arrive as strings. The second argument is the fallback handed to
        // CommonUtils.getIntValue, and it matches the field defaults.
        readThroughput = CommonUtils.getIntValue(config.get(Constants.DYNAMODB_READ_THROUGHPUT_KEY), 100)
        writeThroughput = CommonUtils.getIntValue(config.get(Constants.DYNAMODB_WRITE_THROUGHPUT_KEY), 100)
        batchPutLimit = CommonUtils.getIntValue(config.get(Constants.DYNAMODB_BATCH_PUT_LIMIT_KEY), 12)
        batchGetLimit = CommonUtils.getIntValue(config.get(Constants.DYNAMODB_BATCH_GET_LIMIT_KEY), 16)
        numThreads = CommonUtils.getIntValue(config.get(Constants.NUM_DYNAMODB_THREADS_KEY), 50)
        // This runs last because initInternal builds the pool from the numThreads value set just
        // above.
        initInternal(config.get(Constants.AWS_ACCESS_KEY), config.get(Constants.AWS_SECRET_KEY), config.get(Constants.DYNAMODB_ENDPOINT_KEY))
    }

    @Override
    public void init(StoreRequestObject config) {
        // Every setting is taken from the request as given, with no fallback to the field
        // defaults.
        readThroughput = config.getDDBReadThroughput()
        writeThroughput = config.getDDBWriteThroughput()
        batchPutLimit = config.getDDBBatchPutLimit()
        batchGetLimit = config.getDDBBatchGetLimit()
        numThreads = config.getThreadCount()
        initInternal(config.getAwsAccessKey(), config.getAwsSecretKey(), config.getDDBEndpoint())
    }

    /**
     * Without an endpoint the client goes to the SDK's default one.
     */
    private void initInternal(String awsAccessKey, String awsSecretKey, String endpoint) {
        // Groovy truth rejects empty keys as well as null ones, and it does so before any client
        // is built.
        if (!awsAccessKey || !awsSecretKey) {
            throw new RuntimeException("dynamoDB store could not be initialized" +
                    ".please check your config file for the keys:" + Constants.AWS_ACCESS_KEY + "," + Constants.AWS_SECRET_KEY)
        }
        client = new AmazonDynamoDBClient(new BasicAWSCredentials(awsAccessKey, awsSecretKey))
        // An empty endpoint string also leaves the client on the SDK default.
        if (endpoint) {
            client.setEndpoint(endpoint)
        }
        // multiGet calls share this pool until dispose shuts it down.
        pool = Executors.newFixedThreadPool(numThreads)
        log.info("Initialization of dynamoDB store(${endpoint ?: 'default endpoint'}) is successful;")
    }

    /**
     * Creates the table with a string hash key named keyName unless it exists, then waits until it
     * is active; null throughputs take the ones from init.
     */
    public void createIfNotExist(String tableName, String keyName, Long readThroughput, Long writeThroughput) {
        CreateTableRequest request = new CreateTableRequest().withTableName(tableName)
                .withKeySchema(new KeySchemaElement(keyName, KeyType.HASH))
                .withAttributeDefinitions(new AttributeDefinition(keyName, ScalarAttributeType.S))
                .withProvisionedThroughput(new ProvisionedThroughput(readThroughput ?: this.readThroughput, writeThroughput ?: this.writeThroughput))
        // Nothing happens if a table of that name already exists, so that table keeps its own key
        // schema and throughput even when they differ from the request.
        TableUtils.createTableIfNotExists(client, request)
        // This polls every 200 ms for up to 600000 ms (ten minutes), and it also waits on a table
        // that already existed.
        TableUtils.waitUntilActive(client, tableName, 10 * 60 * 1000, 200)
    }

    public void deleteTable(String tableName) {
        // A missing table is ignored, and the call returns without waiting for the deletion to
        // finish.
        TableUtils.deleteTableIfExists(client, new DeleteTableRequest(tableName))
    }

    private static Map<String, AttributeValue> keyOf(String key) {
        // get, put, delete and batch requests all share this key map, and the key is always a
        // string attribute.
        return [(Constants.CACHE_KEY_STRING): new AttributeValue().withS(key)]
    }

    private static byte[] toBytes(ByteBuffer buffer) {
        // Only the bytes between position and limit are copied. duplicate() reads through its own
        // position, so the attribute's buffer is left unconsumed.
        byte[] bytes = new byte[buffer.remaining()]
        buffer.duplicate().get(bytes)
        return bytes
    }

    private AttributeValue getValue(String tableName, String key) {
        try {
            // An absent key gives a null item, and the safe navigation then yields null instead of
            // failing.
            return client.getItem(tableName, keyOf(key)).getItem()?.get(Constants.CACHE_VALUE_STRING)
        } catch (Exception e) {
            log.error("Exception occured during get call from dynamoDB.")
            // Any client error, such as a missing table, surfaces as a RuntimeException carrying
            // the SDK message.
            throw new RuntimeException("Error occured during get call from CacheStore " + e.getMessage())
        }
    }

    private boolean setValue(String tableName, String key, AttributeValue value) {
        try {
            Map item = keyOf(key)
            item.put(Constants.CACHE_VALUE_STRING, value)
            // putItem replaces any item with the same key, so a byte value can be overwritten by a
            // string value and the other way round.
            client.putItem(tableName, item)
            // This method either returns true or throws; it never returns false.
            return true
        } catch (Exception e) {
            log.error("Exception occured during set call from dynamoDB.")
            throw new RuntimeException("Error occured during set call from CacheStore " + e.getMessage())
        }
    }

    @Override
    public byte[] getByteValue(String tableName, String key) {
        // The result is null when the key is absent or when the value was stored as a string,
        // since getB is then null.
        ByteBuffer value = getValue(tableName, key)?.getB()
        return value == null ? null : toBytes(value)
    }

    @Override
    public String getStringValue(String tableName, String key) {
        // The result is null for absent keys and for values that were stored as bytes.
        return getValue(tableName, key)?.getS()
    }

    @Override
    public boolean setByteValue(String tableName, String key, byte... value) {
        // ByteBuffer.wrap shares the caller's array without copying it.
        return setValue(tableName, key, new AttributeValue().withB(ByteBuffer.wrap(value)))
    }

    @Override
    public boolean setStringValue(String tableName, String key, String value) {
        return setValue(tableName, key, new AttributeValue().withS(value))
    }

    /**
     * Reads the keys in batches of batchGetLimit on the pool; items whose value attribute gives
     * null through valueOf are left out, as are absent keys.
     */
    private Map multiGet(String tableName, Collection keys, Closure valueOf) {
        // A ConcurrentHashMap is used because pool tasks add to it at the same time. It rejects
        // null values, which is why each value is checked before the put.
        Map returnMap = new ConcurrentHashMap()
        // This is the ceiling of the key count over batchGetLimit. partitionList deals keys
        // round-robin, so no part holds more than batchGetLimit keys. For example, 42 keys with a
        // limit of 16 give (42+15) intdiv 16 = 3 parts of 14 keys each.
        int numPart = (keys.size() + batchGetLimit - 1).intdiv(batchGetLimit)
        List<Future> futures = new ArrayList<Future>()
        // findAll drops empty parts, so no empty batchGetItem request is sent.
        CommonUtils.partitionList(keys.toList(), numPart).findAll { it }.each { List curList ->
            futures.add(pool.submit({
                Map requestItems = [(tableName): new KeysAndAttributes().withKeys(curList.collect { keyOf(it) })]
                // Null or empty unprocessed keys end the loop. Otherwise only the leftover keys
                // are requested again.
                while (requestItems) {
                    BatchGetItemResult result = client.batchGetItem(requestItems)
                    // Responses come back in no fixed order, so each value is stored under the
                    // item's own key attribute, not by request position.
                    result.getResponses().get(tableName)?.each { Map<String, AttributeValue> item ->
                        def value = valueOf(item.get(Constants.CACHE_VALUE_STRING))
                        if (value != null) {
                            returnMap.put(item.get(Constants.CACHE_KEY_STRING).getS(), value)
                        }
                    }
                    requestItems = result.getUnprocessedKeys()
                }
            } as Callable))
        }
        try {
            // Futures are awaited in submission order. The first task failure arrives wrapped by
            // Future.get and ends the wait, while tasks not yet awaited keep running.
            futures.each { it.get() }
        } catch (Exception e) {
            log.error("Exception occured during bulk get from dynamoDB.")
            throw new RuntimeException("Error occured during bulk get from CacheStore " + e.getMessage())
        }
        return returnMap
    }

    /**
     * Sends the write requests in batches of batchPutLimit, each until no item is unprocessed.
     */
    private boolean batchWrite(String tableName, List<WriteRequest> writeRequests) {
        try {
            // For example, 40 requests with a limit of 12 go out as the slices 0-11, 12-23, 24-35
            // and 36-39.
            for (int from = 0; from < writeRequests.size(); from += batchPutLimit) {
                Map requestItems = [(tableName): writeRequests.subList(from, Math.min(from + batchPutLimit, writeRequests.size()))]
                while (requestItems) {
                    // The leftover items are resent immediately, with no pause, until the
                    // unprocessed map comes back empty or null.
                    requestItems = client.batchWriteItem(requestItems).getUnprocessedItems()
                }
            }
            return true
        } catch (Exception e) {
            log.error("Exception occured during batch write to dynamoDB.")
            throw new RuntimeException("Error occured during batch write to CacheStore " + e.getMessage())
        }
    }

    private boolean multiSet(String tableName, Map keysAndValues, Closure attributeOf) {
        // Each map entry becomes one put request, and attributeOf picks the attribute type, either
        // bytes or string.
        return batchWrite(tableName, keysAndValues.collect { key, value ->
            Map item = keyOf(key)
            item.put(Constants.CACHE_VALUE_STRING, attributeOf(value))
            new WriteRequest(new PutRequest(item))
        })
    }

    @Override
    public Map<String, byte[]> multiByteGet(String tableName, Collection keys) {
        // Values stored as strings give null here and are left out of the result, just as absent
        // keys are.
        return multiGet(tableName, keys, { AttributeValue value -> value?.getB() == null ? null : toBytes(value.getB()) })
    }

    @Override
    public Map<String, String> multiStringGet(String tableName, Collection keys) {
        // Values stored as bytes give null here and are left out of the result.
        return multiGet(tableName, keys, { AttributeValue value -> value?.getS() })
    }

    @Override
    public boolean multiByteSet(String tableName, Map<String, byte[]> keysAndValues) {
        return multiSet(tableName, keysAndValues, { byte[] value -> new AttributeValue().withB(ByteBuffer.wrap(value)) })
    }

    @Override
    public boolean multiStringSet(String tableName, Map<String, String> keysAndValues) {
        return multiSet(tableName, keysAndValues, { String value -> new AttributeValue().withS(value) })
    }

    @Override
    public boolean deleteItem(String tableName, String key) {
        try {
            // DynamoDB deletes are idempotent, so deleting an absent key still returns true.
            client.deleteItem(tableName, keyOf(key))
            return true
        } catch (Exception e) {
            log.error("Exception occured while deleting the key from dynamoDB.")
            throw new RuntimeException("Error occured while deleting the key from dynamoDB" + e.getMessage())
        }
    }

    @Override
    public boolean multiDeleteItems(String tableName, Collection keys) {
        // Each key becomes one delete request, and these go out in the same batches of
        // batchPutLimit as puts.
        return batchWrite(tableName, keys.collect { new WriteRequest(new DeleteRequest(keyOf(it))) })
    }

    @Override
    public void dispose() {
        // shutdown lets already queued tasks finish but rejects new ones, so multiGet fails until
        // init runs again.
        pool.shutdown()
        client.shutdown()
    }
}
