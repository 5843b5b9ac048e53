/*
 * Shared string constants used across the data I/O code, grouped as cache entry field names, names
 * for credentials, memcached and DynamoDB settings, and names for choosing the cache store and
 * memcached client.
 */
package com.talmelio.dataio.utils

public class Constants {
	
	/**
	 * Field names for the key and the value of a cached entry.
	 */
	public final static String CACHE_KEY_STRING = "key"
	public final static String CACHE_VALUE_STRING = "value"
	
	
	/**
	 * Each value spells out its own constant's name, so renaming a value changes the text every
	 * user of the constant sees.
	 */
	public final static String AWS_ACCESS_KEY = "AWS_ACCESS_KEY"
	public final static String AWS_SECRET_KEY = "AWS_SECRET_KEY"
	public final static String MEMCACHED_SERVER_KEY = "MEMCACHED_SERVERS"
	public final static String DYNAMODB_READ_THROUGHPUT_KEY = "DYNAMODB_READ_THROUGHPUT"
	public final static String DYNAMODB_WRITE_THROUGHPUT_KEY = "DYNAMODB_WRITE_THROUGHPUT"
	public final static String DYNAMODB_BATCH_PUT_LIMIT_KEY = "DYNAMODB_BATCH_PUT_LIMIT"
	public final static String DYNAMODB_BATCH_GET_LIMIT_KEY = "DYNAMODB_BATCH_GET_LIMIT"
	public final static String DYNAMODB_ITEM_LIMIT_BYTES_KEY = "DYNAMODB_ITEM_LIMIT_BYTES"
	public final static String MEMCACHED_ITEM_LIMIT_BYTES_KEY = "MEMCACHED_ITEM_LIMIT_BYTES"
	public final static String NUM_DYNAMODB_THREADS_KEY = "NUM_DYNAMODB_THREADS"
	public final static String NUM_MEMCACHED_THREADS_KEY = "NUM_MEMCACHED_THREADS"
	public final static String DYNAMODB_ENDPOINT_KEY = "DYNAMODB_ENDPOINT"
	public final static String CLOUDWATCH_ENDPOINT_KEY = "CLOUDWATCH_ENDPOINT"
	
	public final static String CACHE_STORE_TYPE = "CACHE_STORE_TYPE"
	public final static String MEMCACHED_CLIENT = "MEMCACHED_CLIENT"

	public final static String VAR_DATA_DOUBLE = "VAR_DATA_DOUBLE"
	public final static String VAR_DATA_VARCHAR = "VAR_DATA_VARCHAR"
	public final static String VAR_DATA_BIT = "VAR_DATA_BIT"
}
