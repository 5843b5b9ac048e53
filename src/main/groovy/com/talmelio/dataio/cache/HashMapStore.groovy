/*
 * Keeps an in-memory key-value store for StoreAPI inside this JVM, with no external service.
 * Values live in two concurrent maps, one for byte arrays and one for strings. Both maps are keyed
 * by a composite of table name and key, so tables share one map without overlapping. Both init
 * overloads and dispose do nothing, so data lasts only as long as the instance. Reads return null
 * or leave out missing keys, and every write and delete reports true.
 */
package com.talmelio.dataio.cache

import java.util.concurrent.ConcurrentHashMap

import org.apache.log4j.Logger

class HashMapStore extends StoreAPI{
    private static Logger log = Logger.getInstance(HashMapStore)

    /**
     * Byte and string values are kept apart, so one key can hold a byte value and a string value
     * independently; deleteItem clears both.
     */
    private Map<String, byte[]> jvmByteHashMap = new ConcurrentHashMap<>()
    private Map<String, String> jvmStringHashMap = new ConcurrentHashMap<>()

    public HashMapStore(){}

    void init(ConfigObject config){}

    void init(StoreRequestObject config){}

    byte[] getByteValue(String tableName,String key){
        // A missing key yields null silently here, whereas getStringValue logs a warning.
        if (jvmByteHashMap.containsKey(compositeKey(tableName,key))) {
            return jvmByteHashMap.get(compositeKey(tableName, key))
        } else {
            return null
        }
    }

    String getStringValue(String tableName,String key){
        String cKey = compositeKey(tableName, key)

        if (jvmStringHashMap.containsKey(cKey)) {
            return jvmStringHashMap.get(cKey)
        } else {
            log.warn("key not found in hash map" + cKey)
            return null
        }

    }

    /**
     * The varargs array is stored as the value and replaces any earlier value for that composite
     * key.
     */
    boolean setByteValue(String tableName, String key, byte ... value){
        jvmByteHashMap.put(compositeKey(tableName, key), value)
        return true
    }

    boolean setStringValue(String tableName, String key, String value){
        jvmStringHashMap.put(compositeKey(tableName, key), value)
        return true
    }


    /**
     * The result is keyed by the caller's plain keys, not composite ones; keys that are absent are
     * omitted, giving an empty map if none match.
     */
    Map<String, byte[]> multiByteGet(String tableName,Collection<String> keys){
        Map<String, byte[]> values = new HashMap<String, byte[]>()

        for(String key: keys) {
            String cKey = compositeKey(tableName, key)
            if (jvmByteHashMap.containsKey(cKey)) {
                values.put(key, jvmByteHashMap.get(cKey))
            }
        }
        return values
    }

    Map<String, String> multiStringGet(String tableName,Collection<String> keys){
        Map<String, String> values = new HashMap<String, String>()

        for(String key: keys) {
            String cKey = compositeKey(tableName, key)
            if (jvmStringHashMap.containsKey(cKey)) {
                values.put(key, jvmStringHashMap.get(cKey))
            }
        }
        return values
    }


    boolean multiByteSet(String tableName, Map<String, byte[]> keysAndValues){
        for(Map.Entry<String, byte[]> pair: keysAndValues.entrySet()){
            jvmByteHashMap.put(compositeKey(tableName,pair.getKey()), pair.getValue())
        }

        return true
    }

   boolean multiStringSet(String tableName,Map<String, String> keysAndValues){
       for(Map.Entry<String, String> pair: keysAndValues.entrySet()){
           jvmStringHashMap.put(compositeKey(tableName,pair.getKey()), pair.getValue())
        }

       return true
    }

    void dispose(){

    }

    /**
     * For example, table "users" with key "42" becomes "users_42", while a null or empty table
     * name leaves just "42".
     */
    private String compositeKey(String tableName,String key){
        StringBuilder sb = new StringBuilder()
        if(tableName!=null && tableName.length()>0){
            sb.append(tableName)
            sb.append("_")
        }

        sb.append(key)

        return sb.toString()
    }

    /**
     * Removes the key from both maps and swallows any exception, so it returns true whether or not
     * the key existed.
     */
    boolean deleteItem(String tableName, String key){
        try{
            this.jvmByteHashMap.remove(compositeKey(tableName,key))
        }catch (Exception e){}

        try{
            this.jvmStringHashMap.remove(compositeKey(tableName,key))
        }catch (Exception e){}

        return true
    }

    /**
     * Each key is deleted one at a time through deleteItem, so the result is always true.
     */
    boolean multiDeleteItems(String tableName, Collection keys){
        for(String key: keys){
            deleteItem(tableName,key)
        }

        return true
    }
}
