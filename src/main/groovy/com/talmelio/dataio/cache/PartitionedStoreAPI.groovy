/*
 * Declares the partitioned form of the namespaced key-value store: the byte, string and delete
 * operations mirror StoreAPI's methods under a P suffix, and double-valued single and bulk gets
 * and sets are added. Setup goes through one of two init overloads, each paired with a StoreType,
 * which the documentation names as the initial call. Values are addressed by namespace plus key,
 * bulk reads return maps keyed by String, and writes and deletes report success as a boolean.
 */
package com.talmelio.dataio.cache

/**
 * As an abstract class rather than an interface, its subclasses inherit the store field below;
 * unlike StoreAPI it declares no dispose.
 */
abstract class PartitionedStoreAPI {
	
	/**
	 * Groovy property with no modifier, so it gets a public getter and setter; it starts null and
	 * nothing in this class assigns it, so subclasses or callers must set it before relying on it.
	 */
	StoreAPI store
	
	/**
	 * initial function for Partitioned store
	 * @param o
	 * @param storeType
	 */
	abstract void init(StoreRequestObject o, StoreType storeType) 
	/**
	 * ConfigObject overload of init, for settings parsed from Groovy config instead of a
	 * StoreRequestObject; it takes the same StoreType.
	 */
	abstract void init(ConfigObject o, StoreType storeType) 
	
	/**
	 * gets byte array value out of the cache as byte
	 * @param nameSpace
	 * @param keyID
	 * @return byte[]
	 */
	abstract byte[] getByteValueP(String nameSpace, String keyID)

	/**
	 * gets string value out of the cache as string
	 * @param nameSpace
	 * @param keyID
	 * @return string version of value
	 */
	abstract String getStringValueP(String nameSpace, String keyID)

	/**
	 * set a byte array value
	 * @param nameSpace
	 * @param keyID
	 * @param values
	 * @return boolean set was successful
	 */
	abstract boolean setByteValueP(String nameSpace, String keyID, byte...values)
	
	/**
	 * set a string value
	 * @param nameSpace
	 * @param keyID
	 * @param value
	 * @return boolean set was successful
	 */
	abstract boolean setStringValueP(String nameSpace, String keyID, String value)
	
	/**
	 * get multiple values in ByteArray format
	 * @param nameSpace
	 * @param keys
	 * @return key and byte array value map
	 */
	abstract Map<String, byte[]> multiByteGetP(String nameSpace, Collection keys)

	/**
	 * get multiple values out but converted to a string
	 * @param nameSpace
	 * @param keys
	 * @return key and string value
	 */
	abstract Map<String, String> multiStringGetP(String nameSpace, Collection keys)
	
	/**
	 * set multiple byte array values
	 * @param nameSpace
	 * @param keyValues keys and values to save
	 * @return operation status
	 */
	abstract boolean multiByteSetP(String nameSpace, Map<String, byte[]> keyValues)
	
	/**
	 * set multiple string values
	 * @param nameSpace
	 * @param keyValues keys and values to save
	 * @return operation status
	 */
	abstract boolean multiStringSetP(String nameSpace, Map<String, String> keyValues)
	
	/**
	 * get double value from cache
	 * @param nameSpace
	 * @param keyID
	 * @return save value as double
	 */
	abstract Double getDoubleValueP(String nameSpace, String keyID)

	/**
	 * set a double value
	 * @param nameSpace
	 * @param keyID
	 * @param value of double
	 * @return operation status
	 */
	abstract boolean setDoubleValueP(String nameSpace, String keyID, Double value)

	/**
	 * get multiple double values from cache
	 * @param nameSpace
	 * @param keys
	 * @return key and double value map
	 */
	abstract Map<String, Double> multiDoubleGetP(String nameSpace, Collection keys)

	/**
	 * set multiple double values
	 * @param nameSpace
	 * @param values keys and double values to save
	 * @return operation status
	 */
	abstract boolean multiDoubleSetP(String nameSpace, Map<String, Double> values)
	
	/**
	 * delete element based on key
	 * @param nameSpace
	 * @param keyID
	 * @return operation boolean status
	 */
	abstract boolean deleteItemP(String nameSpace, String keyID)

	/**
	 * delete multiple items based on key list
	 * @param nameSpace
	 * @param keysToDelete
	 * @return operation boolean status
	 */
	abstract boolean multiDeleteItemsP(String nameSpace, Collection keysToDelete)

}
