/*
 * Times how long MATLAB Java Builder arrays take to build, serialize and round-trip through cache
 * stores. main loads props.txt, then createMatObject builds numCols numeric column vectors from
 * random doubles and serializes each into the static serializedarrays field.
 * measureTimesFromDynamoDB then batch-writes those bytes, bulk-reads them back and times
 * deserialization, and measureTimesFromMemCache does the same through memcached. createMatObject must run first, because the store measurements read the arrays
 * it fills. Each step brackets its work with System.currentTimeMillis and logs the elapsed
 * milliseconds.
 */
package com.talmelio.dataio.cache

import com.talmelio.dataio.utils.Configurator
import com.mathworks.toolbox.javabuilder.MWCellArray
import com.mathworks.toolbox.javabuilder.MWClassID
import com.mathworks.toolbox.javabuilder.MWComplexity
import com.mathworks.toolbox.javabuilder.MWLogicalArray
import com.mathworks.toolbox.javabuilder.MWNumericArray

import java.io.FileReader
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Map
import java.util.Properties
import java.util.Random

import org.apache.log4j.Logger

/**
 * SStackProfiler used to measure the performance of the cache providers
 * 1. Creating empty arrays using matlab api
 * 2. Serializing & deserializing the large arrays
 * 3. interacting with DynamoDB to read and write the stings
 * 4. interacting with memcached to read and write the strings
 */
public class SStackProfiler {

    /**
     * Defaults are strings because they are passed as the fallback to Properties.getProperty and
     * then parsed with Integer.parseInt. A non-numeric property value throws
     * NumberFormatException.
     */
    private static final String NUM_COLS_DEFAULT = "200"
    private static final String NUM_ROWS_DEFAULT = "8100"
    private static final String NUM_NUMERIC_COLS_DEFAULT = "896"
    private static final String NUM_LOGICAL_COLS_DEFAULT = "96"
    private static final String NUM_CELL_COLS_DEFAULT = "32"

    private static final String MEMCACHED_SERVER_DEFAULT = "localhost:11211"
    private static final String MEMCACHED_KEY_PREFIX_DEFAULT = "mpm"

    private static final String PROP_SSTACK_NUM_ROWS = "sstack.num.rows"
    private static final String PROP_SSTACK_NUM_COLUMNS = "sstack.num.columns"
    private static final String PROP_SSTACK_NUM_NUMERIC_COLUMNS = "sstack.num.numeric.columns"
    private static final String PROP_SSTACK_LOGICAL_COLUMNS = "sstack.num.logical.columns"
    private static final String PROP_SSTACK_CELL_COLUMNS = "sstack.num.cell.cols"
    private static final String PROP_MEMCACHED_SERVERS_LIST = "memcached.servers.list"
    private static final String PROP_KEY_PREFIX = "memcached.key.prefix"

    /**
     * Null until createMatObject assigns one serialized array per column. Index i holds the bytes
     * of column i.
     */
    private static byte[][] serializedarrays  // Serialized arrays shared between the measurement steps
    private static Logger log = Logger.getInstance(SStackProfiler.class)
    static {
        log.info("Initialization done")
    }
    /**
     * Reads the configuration from props.txt and runs the measurements
     */
    public static void main(String... args) {
       // Shows where the JVM looks for native libraries, which the MATLAB runtime needs to load.
       System.out.println(System.getProperty("java.library.path"))
       String configFile = null
       try {
           log.info("Starting logging")
           // This relative path resolves against the process working directory.
           configFile = "props.txt"
           Properties properties = new Properties()
           // A missing or unreadable file raises IOException, which the catch below turns into
           // exit status -1, as does a failed step.
           new FileReader(configFile).withReader { properties.load(it) }
           //Initialize the object
           SStackProfiler.createMatObject(properties)
           //Measure the DynamoDB write and read times
           SStackProfiler.measureTimesFromDynamoDB(properties, serializedarrays)
           //Measure the memcached write and read times
           SStackProfiler.measureTimesFromMemCache(properties, serializedarrays)
           System.exit(0)         //Force an exit of the JVM
        } catch (IOException e){
           e.printStackTrace()
           log.error("error occured while reading the configuration file"+e)
           System.exit(-1)
        } catch (Exception e){
           log.error("error occured while profiling"+e)
           System.exit(-1)
        }
    }

    /**
     * Used to measure the time taken to create arrays from MatLab API
     */
    public static void measureArrayCreationTimes(Properties properties) {
        try {
            long startTime = 0
            long endTime = 0
            // Every size is parsed again on each call, so a bad property value fails at the start
            // of the method and the catch below prints it.
            int numRows = Integer.parseInt(properties.getProperty(PROP_SSTACK_NUM_ROWS, NUM_ROWS_DEFAULT))
            int numNumericColumns = Integer.parseInt(properties.getProperty(PROP_SSTACK_NUM_NUMERIC_COLUMNS, NUM_NUMERIC_COLS_DEFAULT))
            int numLogicalColumns = Integer.parseInt(properties.getProperty(PROP_SSTACK_LOGICAL_COLUMNS, NUM_LOGICAL_COLS_DEFAULT))
            int numCellColumns = Integer.parseInt(properties.getProperty(PROP_SSTACK_CELL_COLUMNS, NUM_CELL_COLS_DEFAULT))
            startTime = System.currentTimeMillis()
            // The first MATLAB array created pays the one-time native loading cost. It is timed on
            // its own so the loops below measure only array construction.
            MWNumericArray arr = getZerosVector(2)
            endTime = System.currentTimeMillis()
            log.info("Time taken for loading Matlab DLLs into memory:" + (endTime - startTime))

            startTime = System.currentTimeMillis()
            // Each created array is discarded; only the construction time counts. With the
            // defaults, this makes 896 vectors of 8100 rows.
            for (int i = 0; i < numNumericColumns; i++) {
                getZerosVectorMethodNewInstance(numRows)
            }
            endTime = System.currentTimeMillis()
            log.info(String.format("Time taken for creating empty(zero) MWNumericArray(%d arrays each of length %d): %d", numNumericColumns, numRows, (endTime - startTime)))

            startTime = System.currentTimeMillis()
            for (int i = 0; i < numCellColumns; i++) {
                getCellArray(numRows)
            }
            endTime = System.currentTimeMillis()
            log.info(String.format("Time taken for creating empty(zero) MWCellArray(%d arrays each of length %d):%d", numCellColumns, numRows, (endTime - startTime)))

            startTime = System.currentTimeMillis()
            for (int i = 0; i < numLogicalColumns; i++) {
                getLogicalArray(numRows)
            }
            endTime = System.currentTimeMillis()
            log.info(String.format("Time taken for creating empty(zero) MWLogicalArray(%d arrays each of length %d):%d", numLogicalColumns, numRows, (endTime - startTime)))
        } catch (Exception e) {
            e.printStackTrace()
        }

    }

    /**
     * To measure time from dynamodb datastore
     */
    private static void measureTimesFromDynamoDB(Properties props, byte[]... serializedarrays) {
        StoreAPI store = null
        try {
            store = new DynamoDBStore()
            // The store is configured from Configurator.config, not from the props.txt properties.
            store.init(Configurator.config)
            String tableName = "test"
            // Runs before any write so that the batch set targets an existing table.
            store.createIfNotExist(tableName, "key", 1000L, 1000L) //Initialize a table if not already present
            long startTime = 0
            long endTime = 0
            int numCols = Integer.parseInt(props.getProperty(PROP_SSTACK_NUM_COLUMNS, NUM_COLS_DEFAULT))
            int numRows = Integer.parseInt(props.getProperty(PROP_SSTACK_NUM_ROWS, NUM_ROWS_DEFAULT))
            log.info(String.format("Begin experiments with MWNumericArrays(number of arrys:%d sizeof each array:%d)", numCols, numRows))
            String keyPrefix = "sample_key_"
            // Keys are sample_key_0 through sample_key_(numCols-1). The default of 200 columns
            // gives 200 keys.
            String[] keys = new String[numCols]
            for (int i = 0; i < numCols; i++) {
                keys[i] = keyPrefix + i
            }
            //Batch write into dynamodb
            Map<String, byte[]> batchValues = new HashMap<String, byte[]>()
            // serializedarrays must have at least numCols entries. Both counts come from the same
            // property, so they match the arrays createMatObject built. Otherwise the index error
            // is caught and printed below.
            for (int i = 0; i < numCols; i++) {
                batchValues.put(keys[i], serializedarrays[i])
            }
            startTime = System.currentTimeMillis()
            store.multiByteSet(tableName, batchValues)
            endTime = System.currentTimeMillis()
            log.info("Time taken for DynamoDB write of all the serialized Strings using batch write:" + (endTime - startTime))

            byte[][] serializedarraysOut = new byte[numCols][]
            startTime = System.currentTimeMillis()
            // The key array is copied into a new ArrayList before the bulk get.
            Map<String, byte[]> valuesSet = store.multiByteGet(tableName, new ArrayList<String>(Arrays.asList(keys)))
            // The timed section includes copying each value out of the returned map into
            // serializedarraysOut.
            for (int i = 0; i < numCols; i++) {
                serializedarraysOut[i] = valuesSet.get(keys[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for dynamoDB read using bulk get:" + (endTime - startTime))

            startTime = System.currentTimeMillis()
            MWNumericArray arr
            for (int i = 0; i < numCols; i++) {
                // Only the last deserialized array is kept in arr, so the loop measures
                // deserialization time alone.
                arr = (MWNumericArray) MWNumericArray.deserialize(serializedarraysOut[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for deserializing all strings into MWNumericArrays:" + (endTime - startTime))
        } catch (Exception e) {
            e.printStackTrace()
            throw e
        } finally {
            store?.dispose()
        }
    }


    /**
     * To create Matrix objects from MatLab API
     */
    private static void createMatObject(Properties props) {
        long startTime = 0
        long endTime = 0
        startTime = System.currentTimeMillis()
        // This is the same warm-up as in measureArrayCreationTimes, so native loading stays out of
        // the build timing below.
        MWNumericArray array = getZerosVector(2)
        endTime = System.currentTimeMillis()
        log.info("Time taken for loading Matlab DLLs into memory:" + (endTime - startTime))
        int numCols = Integer.parseInt(props.getProperty(PROP_SSTACK_NUM_COLUMNS, NUM_COLS_DEFAULT))
        int numRows = Integer.parseInt(props.getProperty(PROP_SSTACK_NUM_ROWS, NUM_ROWS_DEFAULT))
        log.info(String.format("Begin experiments with MWNumericArrays(number of arrys:%d sizeof each array:%d)", numCols, numRows))
        //random value creation
        int samples = 10
        double[][] sStack = buildSampleArray(samples, numRows)
        // The shared field is replaced here, so any earlier contents are dropped.
        serializedarrays = new byte[numCols][]

        startTime = System.currentTimeMillis()
        MWNumericArray[] arrays = new MWNumericArray[numCols]
        for (int i = 0; i < numCols; i++) {
            MWNumericArray arr = getZerosVectorMethodNewInstance(numRows)
            for (int j = 0; j < numRows; j++) {
                // MWNumericArray.set takes a 1-based linear index, hence j + 1. For an N x 1
                // vector, indices 1..N map to rows 1..N.
                arr.set(j + 1, sStack[i % samples][j])
            }
            arrays[i] = arr
        }
        endTime = System.currentTimeMillis()
        log.info("Time taken for creating the MWNumericArrays from the java built in array values:" + (endTime - startTime))

        startTime = System.currentTimeMillis()
        for (int i = 0; i < numCols; i++) {
            // Each serialize call yields a standalone byte array, so any entry can be deserialized
            // on its own later.
            serializedarrays[i] = arrays[i].serialize()
        }
        // This reads entry 0, so numCols of 0 throws an index error here. Nothing in this method
        // catches it, and main's catch turns it into exit status -1.
        log.info("Size of the serialized bytes of each Array:" + serializedarrays[0].length)
        endTime = System.currentTimeMillis()

        log.info("Time taken for serializing all MWNumericArrays into a string:" + (endTime - startTime))
    }


    /**
     * To measure the time taken from the memcached datastore
     */
    private static void measureTimesFromMemCache(Properties props, byte[]... serializedarrays) {
        StoreAPI store = null
        try {
            long startTime = 0
            long endTime = 0
            int numCols = Integer.parseInt(props.getProperty(PROP_SSTACK_NUM_COLUMNS, NUM_COLS_DEFAULT))
            store = new MemCachedStore()
            store.init(Configurator.config)
            // Keys are the prefix plus the column index. The default prefix gives mpm0, mpm1 and
            // so on.
            String keyPrefix = props.getProperty(PROP_KEY_PREFIX, MEMCACHED_KEY_PREFIX_DEFAULT)
            String tableName = "test"
            AWSCredential awsCred = new AWSCredential("", "")
            MemcachedRequest srb = new MemcachedRequest(20)
            srb.loadMemcachedClient(MemCachedClient.XMEMCACHED)

            String[] keys = new String[numCols]
            for (int i = 0; i < numCols; i++) {
                keys[i] = keyPrefix + i
            }
            startTime = System.currentTimeMillis()
            for (int i = 0; i < numCols; i++) {
                // Writes are issued one key at a time, so this time sums numCols separate set
                // calls.
                store.setByteValue(tableName, keys[i], serializedarrays[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for memcached write of all the serialized Strings:" + (endTime - startTime))

            startTime = System.currentTimeMillis()
            for (int i = 0; i < numCols; i++) {
                // The values read back overwrite the caller's array in place. When the static
                // serializedarrays is passed in, the shared field itself changes.
                serializedarrays[i] = store.getByteValue(tableName, keys[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for memcached read of all the serialized Strings:" + (endTime - startTime))
            // The first store is disposed and a new one is initialized before the bulk get, so the
            // bulk read is timed on a separate store instance.
            store.dispose()
            store = new MemCachedStore()
            store.init(Configurator.config)
            startTime = System.currentTimeMillis()
            Map<String, byte[]> valuesSet = store.multiByteGet(tableName, Arrays.asList(keys))
            for (int i = 0; i < numCols; i++) {
                // A key missing from the returned map leaves null in that slot. Deserializing that
                // slot then fails, and the catch below prints the error.
                serializedarrays[i] = valuesSet.get(keys[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for memcached read using async bulk get:" + (endTime - startTime))

            startTime = System.currentTimeMillis()
            MWNumericArray arr
            for (int i = 0; i < numCols; i++) {
                arr = (MWNumericArray) MWNumericArray.deserialize(serializedarrays[i])
            }
            endTime = System.currentTimeMillis()
            log.info("Time taken for deserializing all strings into MWNumericArrays:" + (endTime - startTime))
        } catch (Exception e) {
            e.printStackTrace()
            throw e
        } finally {
            // Runs on success and on failure alike.
            store?.dispose()
        }
    }
    /**
     * Creates random array
     */
    private static double[][] buildSampleArray(int numArrays, int sizeOfArray) {
        // Builds a numArrays x sizeOfArray matrix of doubles. Each value comes from nextDouble, so
        // it lies in [0, 1).
        double[][] array = new double[numArrays][sizeOfArray]

        // The generator is unseeded, so the sample values differ from run to run.
        Random random = new Random()
        for (int i = 0; i < numArrays; i++) {
            for (int j = 0; j < sizeOfArray; j++) {
                array[i][j] = random.nextDouble()
            }
        }

        return array
    }
    ///Everything below is MatLab specific API
    /**
     * Returns a zero filled MWNumericArray
     */
    public static MWNumericArray getZerosVector(int numRows) {
        // Java zero-fills new double arrays, so this yields a numRows x 1 column of zeros as a
        // MATLAB double array.
        double [][] temp = new double[numRows][1]
        return new MWNumericArray(temp, MWClassID.DOUBLE)
    }

    /**
     * Builds the same numRows x 1 real double shape through the MATLAB factory method instead of
     * copying a Java array.
     */
    public static MWNumericArray getZerosVectorMethodNewInstance(int numRows) {
        int[] dims = [numRows, 1]
        return MWNumericArray.newInstance(dims, MWClassID.DOUBLE, MWComplexity.REAL)
    }

    /**
     * Creates a numRows x 1 cell array whose cells hold no content yet.
     */
    public static MWCellArray getCellArray(int numRows) {
        int[] cdims = [numRows, 1]
        return new MWCellArray(cdims)
    }

    /**
     * Creates a numRows x 1 logical array with the same dimension layout as the other helpers.
     */
    public static MWLogicalArray getLogicalArray(int numRows){
        int[] cdims = [numRows, 1]
        return MWLogicalArray.newInstance(cdims)
    }
}
