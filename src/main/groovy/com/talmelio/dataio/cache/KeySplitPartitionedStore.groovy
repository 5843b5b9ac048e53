/*
 * Stores values in a backing key-value store chosen at init (in-process map, Memcached or
 * DynamoDB), splitting byte values that exceed the store's item limit into numbered chunks. A byte
 * write saves each chunk under its own part key, plus a 4-byte chunk count under a count key. A
 * byte read first fetches the counts, then fetches every listed part and joins them in part order.
 * String and double values skip the chunking and go straight to the store under the plain key;
 * doubles are kept as hex strings. One of the init overloads must run before any other call, since
 * it creates the store and sets the chunk size.
 */
package com.talmelio.dataio.cache

import com.talmelio.dataio.utils.Constants

import org.apache.log4j.Logger

import java.nio.ByteBuffer

/**
 * Implementation for memory store which splits the value and stores it 
 * at multiple positions for a key, when the value size is larger than the item limit of the store. It uses the 
 * key with |I, where I is the index of the part, starting with 1, to store
 * the respective chunk of a value. 
 * It also maintains the number of parts for a key, by storing at key|NUMPARTS
 */
class KeySplitPartitionedStore extends PartitionedStoreAPI
{
	private StoreType storeType
	private static Logger log = Logger.getInstance(KeySplitPartitionedStore.class)
	// Chunk size used when splitting byte values; it stays 0 until init or setLimit assigns it.
	private int limitInBytes=0
	// Default DynamoDB chunk size of 61440 bytes, replaced by the config entry in the ConfigObject
	// init.
	private int limitDynamoDB = 60 *1024
	// Default Memcached chunk size of 1048576 bytes, also replaceable from config.
	private int limitMemCached= 1024 * 1024
	@Override
	public void init(ConfigObject config, StoreType storeType) {
		try
		{
			this.storeType = storeType
			// Groovy truth means an absent, null or empty setting keeps the default. A non-numeric
			// setting makes parseInt throw, which is then rethrown below as a RuntimeException.
			if(config.get(Constants.DYNAMODB_ITEM_LIMIT_BYTES_KEY))
			{
				limitDynamoDB = Integer.parseInt(config.get(Constants.DYNAMODB_ITEM_LIMIT_BYTES_KEY).toString())
			}
			if(config.get(Constants.MEMCACHED_ITEM_LIMIT_BYTES_KEY))
			{
				limitMemCached = Integer.parseInt(config.get(Constants.MEMCACHED_ITEM_LIMIT_BYTES_KEY).toString())
			}
			switch(storeType)
			{
				case StoreType.JVM_HASH_MAP:
					this.store = new HashMapStore()
					// With a chunk size of Integer.MAX_VALUE, any byte array fits in one part, so
					// the in-process map always holds exactly one part per key.
					limitInBytes = Integer.MAX_VALUE
					break
				case StoreType.MEMCACHED:
					this.store = new MemCachedStore()
					limitInBytes = limitMemCached
					break
				case StoreType.DYNAMODB:
					this.store = new DynamoDBStore()
					limitInBytes=limitDynamoDB
					break
			}
			// The store is initialised only after the limits are chosen. Any failure here is also
			// rethrown as a RuntimeException.
			this.store.init(config)
		}catch(Exception e)
		{
			log.error("Exception in initialization:"+e)
			throw new RuntimeException(e.getMessage())
		}
	}

	// Same store selection as the ConfigObject overload, but this one reads no item limits from
	// its argument. The limit comes from the field values as they stand.
	@Override
	public void init(StoreRequestObject config, StoreType storeType)
	{
		try
		{
			this.storeType = storeType
			switch(storeType)
			{
				case StoreType.JVM_HASH_MAP:
					this.store = new HashMapStore()
					limitInBytes = Integer.MAX_VALUE
					break
				case StoreType.MEMCACHED:
					this.store = new MemCachedStore()
					limitInBytes = limitMemCached
					break
				case StoreType.DYNAMODB:
					this.store = new DynamoDBStore()
					limitInBytes=limitDynamoDB
					break
			}
			this.store.init(config)
		}catch(Exception e)
		{
			log.error("Exception in initialization:"+e)
			throw new RuntimeException(e.getMessage())
		}
	}

	// Replaces the chunk size picked by init. Calling init afterwards sets it again, so this must
	// run after init to take effect.
	void setLimit(int l)
	{
		limitInBytes = l
	}

	/**
	 * Given a key, it gets string the value. 
	 * Since string values need not be split into parts and stored, 
	 * it does not get the number of parts but queries the store with the key,
	 * directly, to get the value.
	 */
	@Override
	public String getStringValueP(String tableName, String key) {
		// A null table name becomes an empty string before reaching the store; the other
		// table-level methods do the same.
		if(tableName == null ) tableName = ""
		return this.store.getStringValue(tableName, key)

	}

	@Override
	public boolean setStringValueP(String tableName, String key, String value) {
		if(tableName == null ) tableName = ""
		return this.store.setStringValue(tableName,key, value)
	}

	@Override
	public Map<String,String> multiStringGetP(String tableName, Collection	keys) {
		if(tableName == null ) tableName = ""
		return this.store.multiStringGet(tableName, keys)
	}

	@Override
	public boolean multiStringSetP(String tableName,Map<String,String> keysAndValues) {
		if(tableName == null ) tableName = ""
		return this.store.multiStringSet(tableName, keysAndValues)
	}

	// Builds the key that holds a value's chunk count as 4 big-endian bytes.
	private String getNumPartsKey(String key)
	{
		StringBuilder sb = new StringBuilder(key.length()+10)
		sb.append(key)
		sb.append("|NUMPARTS")
		return sb.toString()
	}

	// Part keys are numbered from 1. For example, key "k" with index 2 gives "k|2".
	private String getPartKey(String key, int i)
	{
		StringBuilder sb = new StringBuilder(key.length()+6)
		sb.append(key)
		sb.append("|")
		sb.append(i)
		return sb.toString()
	}
	
	private  List<String> generateAllPartKeys(String key, int numParts)
	{
		List<String> partKeys = new ArrayList<String>()
		for(int i=1;i<=numParts;i++)
		{
			partKeys.add(getPartKey(key,i))
		}
		return partKeys
	}

	// For a 150000-byte value and a 61440-byte limit, the count is 3. The parts cover bytes
	// 0–61439, 61440–122879 and 122880–149999.
	private Map<String,byte[]> generatePartitionedKeysAndValues(String tableName, String key, byte... value)
	{
		// In Groovy, dividing ints gives a decimal, and assigning it to an int truncates it. The
		// result is the ceiling of length/limit. For example, 150000 bytes gives 149999/61440 + 1
		// ≈ 3.44, which becomes 3.
		int numParts = ((value.length - 1)/limitInBytes)+1
		String numPartsKey= getNumPartsKey(key)
		List<String> partKeys = generateAllPartKeys(key,numParts)
		Map<String,byte[]> keysAndValues = new HashMap<String,byte[]>()
		for(int i=0;i<numParts;i++)
		{
			// The last part takes whatever remains, so it may be shorter than the limit.
			if(i==numParts-1)
				keysAndValues.put(partKeys.get(i), Arrays.copyOfRange(value, i*limitInBytes,value.length))
			else
				keysAndValues.put(partKeys.get(i), Arrays.copyOfRange(value, i*limitInBytes,(i+1)*limitInBytes))
		}
		// The count is written with the parts. A later shorter write updates the count, so reads
		// ignore any leftover higher-numbered parts.
		keysAndValues.put(numPartsKey, ByteBuffer.allocate(4).putInt(numParts).array())
		return keysAndValues
	}

	// The bulk lookup gives every key an entry, so the one-key map has exactly one entry. The
	// result is an empty list when no count is stored.
	private List<String> getAllPartitionedKeys(String tableName, String key)
	{
		List<String> keys = new ArrayList<String>()
		keys.add(key)
		Map<String,List<String>> partitionKeysMap = getAllPartitionedKeys(tableName,keys)
		String firstKey = partitionKeysMap.keySet().toArray()[0]
		return partitionKeysMap.get(firstKey)
	}

	/**
	 * This method gets the part keys for all the given keys in bulk.
	 */
	private Map<String,List<String>> getAllPartitionedKeys(String tableName, Collection keys)
	{
		List<String> numPartKeys = new ArrayList<String>()
		keys.each{ key ->
			String numPartsKey= getNumPartsKey(key)
			numPartKeys.add(numPartsKey)
		}
		// One store query fetches the counts for all keys together.
		Map<String,byte[]> numPartsMap = this.store.multiByteGet(tableName, numPartKeys)
		Map<String,List<String>> partKeysMap = new HashMap<String,List<String>>()
		keys.each{ key ->
			String numPartsKey= getNumPartsKey(key)
			if(numPartsMap.containsKey(numPartsKey))
			{
				byte[] numPartBytes = numPartsMap.get(numPartsKey)
				// Reads the count written by generatePartitionedKeysAndValues as a big-endian int
				// at offset 0.
				int numParts = ByteBuffer.wrap(numPartBytes).getInt(0)
				partKeysMap.put(key, generateAllPartKeys(key, numParts))
			}else
			{
				//if NUMPARTS is not available, then assume that there are no parts. 
				partKeysMap.put(key, new ArrayList<String>())
			}
		}
		return partKeysMap
	}

	@Override
	public byte[] getByteValueP(String tableName,String key) {
		if(tableName == null ) tableName = ""
		List<String> partKeys = getAllPartitionedKeys(tableName, key)
		// A key with no stored count is treated as having no byte value.
		if(!partKeys || partKeys.size() == 0)
			return null
		Map<String, byte[]> result= this.store.multiByteGet(tableName, partKeys)
		// No parts found gives null. Only some parts found also gives null, so a partial value is
		// never returned.
		if(result.size()==0)
		{
			log.warn("no values found for the part keys")
			return null
		}else if(result.size()!=partKeys.size())
		{
			log.fatal("Some of the partitioned keys are missing from the cache. The cache is in invalid state.")
			return null
		}
		Integer capacity=0
		result.each {entry -> capacity = capacity + entry.value.length}
		ByteBuffer buffer = ByteBuffer.allocate(capacity)
		// Parts are appended in part-key order 1..n rather than in the result map's order, which
		// restores the original byte sequence.
		partKeys.each{buffer.put(result.get(it))}
		return buffer.array()
	}

	@Override
	public boolean setByteValueP(String tableName,String key, byte... value) {
		if(tableName == null ) tableName = ""
		// Null or zero-length values are rejected before any part is computed.
		if(!value || value.length==0)
			throw new RuntimeException("Value can not be null or empty")
		Map<String,byte[]> keysAndValues = generatePartitionedKeysAndValues(tableName, key, value)
		// The store's result is returned, so a rejected part is not reported as saved.
		return this.store.multiByteSet(tableName,keysAndValues)
	}

	/**
	 * This method gets the value for the keys, given as collection.
	 * It queries the store for following
	 * 1) For all the keys, their corresponding number of parts keys
	 * 2) For all the partition keys of all of the above keys.
	 * Now, it separates the keys and their partition keys and combines
	 * values for a key, if it has many partitions.
	 * There must be atmost 2 queries to the store.
	 * 
	 * In case of a large number of keys, the partition keys can still be large in number, leading to
	 * a heavy query.
	 * 
	 */
	@Override
	public Map<String,byte[]> multiByteGetP(String tableName, Collection keys) {
		if(tableName == null ) tableName = ""
		return multiByteGetEfficient(tableName,keys)
	}
	
	/**
	 * Looks up the part keys of all given keys, fetches all parts in one query
	 * and joins the parts of each key into its value.
	 */
	private Map<String,byte[]> multiByteGetEfficient(String tableName, Collection keys) {
		// Uses two store queries: one for the counts and one for every part of every key.
		Map returnValues = new HashMap()
		List allPartKeys = new ArrayList()
		Map keyWisePartKeys = getAllPartitionedKeys(tableName, keys)
		keyWisePartKeys.each { allPartKeys.addAll(it.value) }
		// When no key has a stored count, the second query is skipped and an empty map is
		// returned.
		if(allPartKeys.size()==0)
		{
			return returnValues
		}
		Map keysAndValues= this.store.multiByteGet(tableName, allPartKeys)
		keyWisePartKeys.each(
		{ entry ->
			List partKeys = entry.value
			// Inside each, returning only moves on to the next key. Keys with no parts, no found
			// parts or missing parts are left out of the result.
			if(partKeys.size()==0) return null
			Map result = new HashMap()
			partKeys.each
			{
				def partValue = keysAndValues[it]
				if(partValue != null) result.put(it, partValue)
			}
			if(result.size()==0)
			{
				log.error("no values found for the part keys")
				return null
			}else if(result.size()!=partKeys.size())
			{
				log.fatal("Some of the partitioned keys are missing from the cache. The cache is in invalid state.")
				return null
			}
			Integer capacity=0
			result.each { capacity = capacity + it.value.length }
			ByteBuffer buffer = ByteBuffer.allocate(capacity)
			partKeys.each{buffer.put(result.get(it))}
			byte[] finalValue = buffer.array()
			returnValues.put(entry.key, finalValue)
		})
		return returnValues
	}
	
	
	// All keys' parts and counts are merged into one map and written with a single store call,
	// whose result is returned.
	@Override
	public boolean multiByteSetP(String tableName,Map<String,byte[]> keysAndValues)
	{
		if(tableName == null ) tableName = ""
		Map<String,byte[]> genKeysAndValues = new HashMap<String,byte[]>()
		for(Map.Entry<String,byte[]> entry: keysAndValues.entrySet())
		{
			genKeysAndValues.putAll(generatePartitionedKeysAndValues(tableName, entry.getKey(), entry.getValue()))
		}
		return this.store.multiByteSet(tableName,genKeysAndValues)
	}

	@Override
	public Double getDoubleValueP(String tableName, String key) {
		// A missing key gives null, and so does a string that Double.valueOf cannot parse.
		String value = getStringValueP(tableName, key)
		log.trace("value is:"+value)
		if(value!=null)
		{
			try{
				return Double.valueOf(value)
			}
			catch(NumberFormatException ne)
			{
				log.error("Invalid string received from store."+ne)
				return null
			}
		}else
			return null

	}

	@Override
	public boolean setDoubleValueP(String tableName, String key, Double value) {
		// The hex form (for example, 1.0 becomes "0x1.0p0") parses back through Double.valueOf to
		// the same double without rounding.
		String valueString = Double.toHexString(value)
		log.trace("Double hexstring is:"+valueString)
		return setStringValueP(tableName,key,valueString)
	}

	@Override
	public boolean deleteItemP(String tableName,String key)
	{
		if(tableName == null ) tableName = ""
		// The list covers the plain key (used by string and double values), the count key and
		// every part. Part keys are looked up before the delete call, while the count still
		// exists.
		List<String> secondaryKeys=new ArrayList<String>()
		secondaryKeys.add(key)
		secondaryKeys.add(getNumPartsKey(key))
		secondaryKeys.addAll(getAllPartitionedKeys(tableName, key))
		return this.store.multiDeleteItems(tableName, secondaryKeys)
	}

	@Override
	public Map<String,Double> multiDoubleGetP(String tableName, Collection keys)
	{
		// Keys whose stored string fails to parse are logged and left out of the returned map.
		Map<String,String> stringValues = multiStringGetP(tableName, keys)
		Map<String,Double> doubleValues = new HashMap<String,Double>()
		for(Map.Entry<String,String> entry : stringValues.entrySet())
		{
			try
			{
				doubleValues.put(entry.getKey(),Double.valueOf(entry.getValue()))
			}catch(NumberFormatException ne)
			{
				log.error("Invalid string received from store. for the key ${entry.getKey()}"+ne)
			}
		}
		return doubleValues
	}

	@Override
	public boolean multiDoubleSetP(String tableName,Map<String,Double> doubleValues)
	{
		Map<String,String> stringValues = new HashMap<String,String>()
		for(Map.Entry<String,Double> entry : doubleValues.entrySet())
		{
			// Uses the same hex encoding as setDoubleValueP, so multiDoubleGetP and
			// getDoubleValueP can read these values.
			stringValues.put(entry.getKey(), Double.toHexString(entry.getValue()))
		}
		return multiStringSetP(tableName,stringValues)
	}

	@Override
	public boolean multiDeleteItemsP(String tableName, Collection keys)
	{
		// Counts are read first to list the parts. All plain keys, count keys and part keys are
		// then deleted in one store call, and its result is returned.
		Map<String,List<String>> partKeysMap= getAllPartitionedKeys(tableName,keys)
		List<String> totalKeys = new ArrayList<String>()
		totalKeys.addAll(keys)
		keys.each {
			totalKeys.add(getNumPartsKey(it))
		}
		partKeysMap.each
		{
			totalKeys.addAll(it.value)
		}
		return this.store.multiDeleteItems(tableName, totalKeys)
	}
}
