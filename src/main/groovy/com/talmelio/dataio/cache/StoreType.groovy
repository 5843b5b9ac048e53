/*
 * The kinds of backing store, in the order of the integer codes 0..5 that CommonUtils.getStoreType
 * maps to them.
 */
package com.talmelio.dataio.cache

enum StoreType {
	JVM_HASH_MAP, MEMCACHED, DYNAMODB, REDIS, CASSANDRA, HANA
}
