/*
 * Runs CloudWatchHelper against the CloudWatch stand-in on 127.0.0.1:8010, which serves cluster
 * oneview-east1d from the memcached server on 127.0.0.1:11211.
 */
package com.talmelio.dataio.test

import com.talmelio.dataio.cache.MemCachedClient
import com.talmelio.dataio.cache.MemCachedStore
import com.talmelio.dataio.cache.MemcachedRequest
import com.talmelio.dataio.utils.Configurator
import com.talmelio.monitoring.CloudWatchHelper
import org.junit.Assert
import org.junit.Test

class CloudWatchHelperTest {

	@Test
	void metricValuesFollowMemcachedAndRenderAsCsv() {
		MemcachedRequest request = new MemcachedRequest(1)
		request.loadMemcachedClient(MemCachedClient.XMEMCACHED)
		request.memcachedServerList("127.0.0.1:11211")
		MemCachedStore store = new MemCachedStore()
		store.init(request)
		(1..5).each { store.setStringValue("cw" + System.nanoTime(), "k", "value") }
		double stored = Double.parseDouble(store.client.getStats().values()[0].curr_items)
		store.dispose()
		CloudWatchHelper cw = new CloudWatchHelper()
		cw.init(new Configurator('simopt-adapter.properties').config)
		Map<String, List<Properties>> metrics = cw.elastiCacheGetMetricValues("oneview-east1d", ["CurrItems", "NewItems"])
		Assert.assertEquals(["CurrItems", "NewItems"] as Set, metrics.keySet())
		Assert.assertTrue(Double.parseDouble(metrics.CurrItems[0].getProperty("Maximum")) >= stored)
		List<String> lines = CloudWatchHelper.generateCSVFromMetricsMap(metrics).readLines()
		Assert.assertTrue(lines[0].startsWith("metric name,") && lines[0].contains("Average,"))
		Assert.assertEquals(["CurrItems", "NewItems"] as Set, lines.tail().collect { it.split(",")[0] } as Set)
	}

	@Test(expected = RuntimeException)
	void initWithoutKeysFails() {
		new CloudWatchHelper().init(new Properties())
	}
}
