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
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult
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
		// curr_items comes from the first server's stats, read after the five writes. It is the
		// lower bound the CloudWatch maximum must reach.
		double stored = Double.parseDouble(store.client.getStats().values()[0].curr_items)
		store.dispose()
		CloudWatchHelper cw = new CloudWatchHelper()
		// Constructing a Configurator replaces the static config, which is then read back through
		// the instance.
		cw.init(new Configurator('simopt-adapter.properties').config)
		Map<String, List<Properties>> metrics = cw.elastiCacheGetMetricValues("oneview-east1d", ["CurrItems", "NewItems"])
		Assert.assertEquals(["CurrItems", "NewItems"] as Set, metrics.keySet())
		// The local CloudWatch server samples memcached on every request, so the current minute's
		// maximum is at least the count read earlier, unless items were removed in between.
		Assert.assertTrue(Double.parseDouble(metrics.CurrItems[0].getProperty("Maximum")) >= stored)
		List<String> lines = CloudWatchHelper.generateCSVFromMetricsMap(metrics).readLines()
		// The header row names the metric column first, followed by the statistic columns.
		Assert.assertTrue(lines[0].startsWith("metric name,") && lines[0].contains("Average,"))
		// Every row after the header starts with its metric name, and both asked metrics appear.
		Assert.assertEquals(["CurrItems", "NewItems"] as Set, lines.tail().collect { it.split(",")[0] } as Set)
	}

	@Test
	void csvRowsLineUpWithHeaderWhenEntriesDiffer() {
		Properties full = new Properties(), part = new Properties()
		full.putAll([Sum: "2", CacheNodeId: "0001"])
		part.putAll([Sum: "3"])
		// A has no entries, B has two and C has one, so rows have to be padded to the union of
		// names.
		List<String> lines = CloudWatchHelper.generateCSVFromMetricsMap([A: [new Properties()], B: [full], C: [part]]).readLines()
		// The -1 limit keeps trailing empty cells, so a row missing its last column still lines up
		// with the header.
		List<String> header = lines[0].split(",", -1).toList()
		Map rows = lines.tail().collectEntries { [it.split(",")[0], [header, it.split(",", -1).toList()].transpose().collectEntries()] }
		// C has no CacheNodeId, so its cell must be empty rather than shifted or dropped.
		Assert.assertEquals(["2", "0001", "3", ""], [rows.B.Sum, rows.B.CacheNodeId, rows.C.Sum, rows.C.CacheNodeId])
	}

	@Test
	void metricFailuresAreRaisedNotReturnedAsMissingData() {
		Properties props = new Properties()
		// No server listens on this endpoint, so every call fails on connect.
		props.putAll([AWS_ACCESS_KEY: "k", AWS_SECRET_KEY: "s", CLOUDWATCH_ENDPOINT: "http://127.0.0.1:1"])
		CloudWatchHelper unreachable = new CloudWatchHelper(), noStatistics = new CloudWatchHelper()
		unreachable.init(props)
		// This client reaches the server for listing metrics, but every statistics call throws.
		noStatistics.cloudWatchClient = new AmazonCloudWatchClient(new BasicAWSCredentials("k", "s")) {
			GetMetricStatisticsResult getMetricStatistics(GetMetricStatisticsRequest r) { throw new RuntimeException("no statistics") }
		}
		noStatistics.cloudWatchClient.setEndpoint("http://127.0.0.1:8010")
		[unreachable, noStatistics].each { CloudWatchHelper cw ->
			try { cw.elastiCacheGetMetricValues("oneview-east1d"); Assert.fail("no error raised") } catch (RuntimeException expected) {}
		}
	}

	@Test(expected = RuntimeException)
	void initWithoutKeysFails() {
		// Properties without AWS keys must make init throw.
		new CloudWatchHelper().init(new Properties())
	}
}
