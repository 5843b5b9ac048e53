/*
 * Declares the abstract contract for a namespaced key-value store: init from either a ConfigObject
 * or a StoreRequestObject, single and bulk gets and sets for byte arrays and strings, single and
 * bulk deletes, and dispose. Values are addressed by namespace plus key, bulk reads return maps
 * keyed by String, and writes and deletes report success as a boolean.
 */
package com.talmelio.dataio.cache

/**
 * Each concrete store must override every method here; compared with PartitionedStoreAPI it lacks
 * the double-valued methods and adds dispose as the closing call.
 */
abstract class StoreAPI {
	
	/**
	 * initial function for the store
	 * @param o
	 */
	abstract void init(ConfigObject o) 
	/**
	 * StoreRequestObject overload, for settings built in code, such as a MemcachedRequest with its
	 * client, server list and thread count.
	 */
	abstract void init(StoreRequestObject o) 
	
	/**
	 * gets byte array value out of the cache as byte
	 * @param nameSpace
	 * @param keyID
	 * @return byte[]
	 */
	abstract byte[] getByteValue(String nameSpace, String keyID)

	/**
	 * gets string value out of the cache as string
	 * @param nameSpace
	 * @param keyID
	 * @return string version of value
	 */
	abstract String getStringValue(String nameSpace, String keyID)

	/**
	 * set a byte array value
	 * @param nameSpace
	 * @param keyID
	 * @param value
	 * @return boolean set was successful
	 */
	abstract boolean setByteValue(String nameSpace, String keyID, byte...value)
	
	/**
	 * set a string value
	 * @param nameSpace
	 * @param keyID
	 * @param value
	 * @return boolean set was successful
	 */
	abstract boolean setStringValue(String nameSpace, String keyID, String value)
	
	/**
	 * get multiple values in ByteArray format
	 * @param nameSpace
	 * @param keys
	 * @return key and byte array value map
	 */
	abstract Map<String, byte[]> multiByteGet(String nameSpace, Collection keys)

	/**
	 * get multiple values out but converted to a string
	 * @param nameSpace
	 * @param keys
	 * @return key and string value
	 */
	abstract Map<String, String> multiStringGet(String nameSpace, Collection keys)
	
	/**
	 * set multiple byte array values
	 * @param nameSpace
	 * @param keyValues keys and values to save
	 * @return operation status
	 */
	abstract boolean multiByteSet(String nameSpace, Map<String, byte[]> keyValues)
	
	/**
	 * set multiple string values
	 * @param nameSpace
	 * @param keyValues keys and values to save
	 * @return operation status
	 */
	abstract boolean multiStringSet(String nameSpace, Map<String, String> keyValues)

	/**
	 * delete element based on key
	 * @param nameSpace
	 * @param keyID
	 * @return operation boolean status
	 */
	abstract boolean deleteItem(String nameSpace, String keyID)

	/**
	 * delete multiple items based on key list
	 * @param nameSpace
	 * @param keysToDelete
	 * @return operation boolean status
	 */
	abstract boolean multiDeleteItems(String nameSpace, Collection keysToDelete)

	/**
	 * dispose store
	 */
	abstract void dispose()
	
}
