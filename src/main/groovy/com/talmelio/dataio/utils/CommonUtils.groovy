/*
 * Static helpers that turn id lists to and from comma-separated text and split them into
 * round-robin partitions, build underscore-joined cache keys, serialize and deserialize MATLAB MW
 * arrays by variable type, map integer codes to StoreType values, cut strings to a UTF-8 byte
 * limit and parse ints with a fallback. Each method stands alone and needs no call order; the only
 * shared state is the logger and the UTF-8 charset.
 */
package com.talmelio.dataio.utils

import com.talmelio.dataio.cache.StoreType
import com.mathworks.toolbox.javabuilder.MWCellArray
import com.mathworks.toolbox.javabuilder.MWLogicalArray
import com.mathworks.toolbox.javabuilder.MWNumericArray
import org.apache.log4j.Logger

import java.nio.charset.Charset

class CommonUtils {
    private static Logger log = Logger.getInstance(CommonUtils.class)
    protected static final Charset UTF_8 = Charset.forName("UTF-8")

    /**
     * Changes m1 in place, with m2's value winning on shared keys; a null m2 leaves m1 as it was.
     */
    public static void mergeMaps(Map m1, Map m2) {
        //Any elements in m1 that have the same key in m2 will be overwritten
        m2?.each { key, val ->
            m1.put(key, val)
        }
    }

    //This partitions the contents of idList into partitionCount partitions and returns the result as a List<> of List<Long>
    public static List partitionList(List idList, Integer partitionCount) {

        // A null, zero or negative count falls back to one partition.
        partitionCount = partitionCount > 0 ? partitionCount : 1

        //Initialize the subpart array
        Integer idPerPart = idList.size() / partitionCount
        ArrayList[] lists = new ArrayList[partitionCount]
        // Every partition is created first, so with fewer ids than partitions the extra lists stay
        // empty rather than null.
        for (i in 1..partitionCount) {
            lists[i - 1] = new ArrayList<Long>()
        }

        Integer counter = 0
        Integer listNum = null

        //Distribute the ids round-robin over the partitions
        idList?.each { curId ->
            listNum = counter % partitionCount
            lists[listNum].add(curId)
            counter++
        }

        // Arrays.asList gives a fixed-size view of the array, so partitions can be filled but not
        // added or removed. Example: ids [1,2,3,4,5] with count 2 give [[1,3,5],[2,4]].
        return Arrays.asList(lists)
    }

    public static List<Long> getIdListByCSV(String csv) {
        List retList = new ArrayList<Long>()
        // Parsing stops at the first bad entry, which is logged, and the ids read so far are
        // returned. Example: "1,2,x,4" gives [1,2]; a null csv gives an empty list.
        try {
            String[] tList = csv.split(",")
            List sList = Arrays.asList(tList)
            sList?.each {
                retList.add(Long.parseLong(it))
            }
        } catch (Exception e) {
            log.error(e, e)
        }
        return retList
    }

    public static String getCSVList(List inList) {
        StringBuilder retStr = new StringBuilder()
        if (inList) {
            inList?.each {
                retStr.append(it + ',')
            }
            // Drops the trailing comma, so [1,2] becomes "1,2"; an empty or null list gives "".
            retStr = new StringBuilder(retStr.substring(0, retStr.length() - 1))
        }
        return retStr.toString()
    }

    public static String getStringCSVList(List inList) {
        StringBuilder retStr = new StringBuilder()
        if (inList) {
            inList?.each {
                // Each element is wrapped in single quotes, so [a,b] becomes 'a','b'.
                retStr.append("'" + it + "'" + ',')
            }
            retStr = new StringBuilder(retStr.substring(0, retStr.length() - 1))
        }
        return retStr.toString()
    }

    public static void createDirifNotExists(String dirName) {
        File file = new File(dirName)
        if (!(file.exists())) {
            log.debug("Creating the directory: ${dirName}")
            // mkdir makes only the last directory level, so a missing parent makes this fail and
            // throw.
            if (!(file.mkdir())) {
                log.fatal("Cannot create directory to write temp files: ${dirName}")
                throw new FileNotFoundException()
            }
        }
    }

    public static String appendStrings(String... mulStrings) {
        StringBuilder sb = new StringBuilder()
        for (String str : mulStrings) {
            sb.append(str)
            sb.append("_")
        }
        // Removes the final underscore, so ("t","5","p") gives "t_5_p"; with no arguments the
        // length is zero and substring fails.
        return sb.substring(0, sb.length() - 1).toString()
    }

    public static byte[] serializeArray(Object array) {
        if (array instanceof MWNumericArray) {
            return ((MWNumericArray) array).serialize()
        } else if (array instanceof MWCellArray) {
            return ((MWCellArray) array).serialize()
        } else if (array instanceof MWLogicalArray) {
            return ((MWLogicalArray) array).serialize()
        }
        // Any other array type, including null, yields null.
        return null
    }

    public static Object deserializeArray(String varType, byte... vectorVal) {

        if (vectorVal == null || vectorVal.size() <= 0) {
            // Empty or null bytes give an empty string, not null; an unknown varType gives null.
            return ""
        }

        def deserArray = null
        switch (varType) {
            case Constants.VAR_DATA_DOUBLE:
                deserArray = MWNumericArray.deserialize(vectorVal)
                break
            case Constants.VAR_DATA_VARCHAR:
                deserArray = MWCellArray.deserialize(vectorVal)
                break
            case Constants.VAR_DATA_BIT:
                deserArray = MWLogicalArray.deserialize(vectorVal)
                break
        }
        return deserArray
    }

    public static List<String> generateAllKeysForScenario(String tableName, ArrayList varIdList, String pId) {
        List<String> scenarioKeys = new ArrayList<>()
        for (Long varId : varIdList) {
            // One key per id, in list order, shaped tableName_varId_pId.
            scenarioKeys.add(CommonUtils.appendStrings(tableName, varId.toString(), pId))
        }
        return scenarioKeys
    }

    public static StoreType getStoreType(int type) {
        switch (type) {
            case 0:
                return StoreType.JVM_HASH_MAP
            case 1:
                return StoreType.MEMCACHED
            case 2:
                return StoreType.DYNAMODB
            case 3:
                return StoreType.REDIS
            case 4:
                return StoreType.CASSANDRA
            case 5:
                return StoreType.HANA
            // Codes outside 0 to 5 give null.
            default:
                return null
        }
    }

    public static String forceByteLimit(String text, int size) {
        byte[] array = text.getBytes(UTF_8)
        // A multi-byte character cut at the limit decodes as a replacement character. Example:
        // "héllo" with size 2 keeps "h" plus a replacement character.
        if (array.length > size) return new String(array, 0, size, UTF_8)
        return text
    }

    public static int getIntValue(String propValue, int propDefault) {
        try {
            return Integer.parseInt(propValue)
        } catch (Exception e) {
            // A null, blank or non-numeric value returns the default.
            return propDefault
        }
    }

    public static String topicNameFromARN(String topicARN) {
        // With no colon the index is -1 + 1 = 0, so the whole string is returned;
        // "arn:aws:sns:region:acct:orders" gives "orders".
        int index = topicARN.lastIndexOf(':') + 1
        return topicARN.substring(index)
    }
}
