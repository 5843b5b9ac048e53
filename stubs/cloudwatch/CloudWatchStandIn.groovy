/*
 * Stand-in for Amazon CloudWatch, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers, in the AWS SDK's rpc-v2-cbor wire format, the two actions CloudWatchHelper calls, ListMetrics and
 * GetMetricStatistics, for the AWS/ElastiCache metrics of one cache cluster. Its data come from a
 * memcached server: on start and on every request it reads memcached's stats and records, per
 * minute, curr_items as CurrItems, the growth of total_items as NewItems and bytes as
 * BytesUsedForCacheItems, each datapoint stamped with the start of its minute as CloudWatch does.
 * Statistics are computed over the recorded minutes that fall in the asked window.
 *
 * Usage: CloudWatchStandIn <port> <cacheClusterId> <memcachedHost:port>
 */
package cloudwatch

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.cbor.CBORFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class CloudWatchStandIn {

    static final String NAMESPACE = "AWS/ElastiCache"
    static final String NODE_ID = "0001"
    static final Map<String, String> UNITS = [CurrItems: "Count", NewItems: "Count", BytesUsedForCacheItems: "Bytes"]
    static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory())

    private final String clusterId
    private final String memcachedHost
    private final int memcachedPort
    // minute start in ms -> metric name -> value, plus the total_items count at the minute's start
    private final TreeMap<Long, Map<String, Double>> minutes = new TreeMap<Long, Map<String, Double>>()
    private Double lastTotalItems

    CloudWatchStandIn(String clusterId, String memcachedServer) {
        this.clusterId = clusterId
        this.memcachedHost = memcachedServer.split(":")[0]
        this.memcachedPort = Integer.parseInt(memcachedServer.split(":")[1])
    }

    static void main(String... args) {
        CloudWatchStandIn standIn = new CloudWatchStandIn(args[1], args[2])
        standIn.sample()
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0)
        server.createContext("/", { HttpExchange exchange -> standIn.handle(exchange) })
        server.start()
        println "CloudWatch stand-in for ${args[1]} on 127.0.0.1:${args[0]}, reading memcached ${args[2]}"
    }

    /**
     * Reads memcached's stats into the datapoint of the current minute.
     */
    synchronized void sample() {
        Map<String, Double> stats = [:]
        new Socket(memcachedHost, memcachedPort).withCloseable { Socket socket ->
            socket.outputStream.write("stats\r\n".bytes)
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.inputStream))
            for (String line = reader.readLine(); line != null && line != "END"; line = reader.readLine()) {
                String[] parts = line.split(" ")
                if (parts.length == 3 && parts[2].isNumber()) stats[parts[1]] = parts[2] as Double
            }
        }
        long minute = System.currentTimeMillis().intdiv(60000L) * 60000L
        Map<String, Double> point = minutes.computeIfAbsent(minute, { [totalAtStart: lastTotalItems ?: stats.total_items] })
        point.CurrItems = stats.curr_items
        point.BytesUsedForCacheItems = stats.bytes
        point.NewItems = stats.total_items - point.totalAtStart
        lastTotalItems = stats.total_items
    }

    /**
     * The SDK client posts a CBOR map to /service/GraniteServiceVersion20100801/operation/<action>
     * and reads a CBOR map back (the rpc-v2-cbor protocol); errors carry their code in __type.
     */
    void handle(HttpExchange exchange) {
        String action = exchange.requestURI.path.tokenize("/").last()
        Map<String, Object> response
        int status = 200
        try {
            Map<String, Object> params = CBOR.readValue(exchange.requestBody, Map)
            sample()
            if (action == "ListMetrics") {
                Map<String, Object> metric = [Namespace: NAMESPACE, Dimensions: [[Name: "CacheClusterId", Value: clusterId], [Name: "CacheNodeId", Value: NODE_ID]]]
                response = [Metrics: listMetrics(params).collect { metric + [MetricName: it] }]
            } else if (action == "GetMetricStatistics") {
                response = [Label: params.MetricName, Datapoints: statistics(params)]
            } else {
                status = 400
                response = [__type: "InvalidAction", message: "Unsupported action: ${action}".toString()]
            }
        } catch (Exception e) {
            status = 500
            response = [__type: "InternalFailure", message: e.toString()]
        }
        byte[] bytes = CBOR.writeValueAsBytes(response)
        exchange.responseHeaders.add("Content-Type", "application/cbor")
        exchange.responseHeaders.add("smithy-protocol", "rpc-v2-cbor")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withCloseable { it.write(bytes) }
    }

    /**
     * Whether the request's namespace and dimensions (name and optional value) fit this cluster.
     */
    private boolean matches(Map<String, Object> params) {
        Map<String, String> ours = [CacheClusterId: clusterId, CacheNodeId: NODE_ID]
        return (params.Namespace ?: NAMESPACE) == NAMESPACE &&
                (params.Dimensions ?: []).every { Map d -> ours.containsKey(d.Name) && (d.Value == null || d.Value == ours[d.Name]) }
    }

    private List<String> listMetrics(Map<String, Object> params) {
        if (!matches(params)) return []
        return UNITS.keySet().findAll { !params.MetricName || it == params.MetricName }.toList()
    }

    /**
     * One datapoint per period from StartTime that holds recorded minutes, with the asked
     * statistics over those minutes.
     */
    private synchronized List<Map<String, Object>> statistics(Map<String, Object> params) {
        if (!matches(params) || !UNITS.containsKey(params.MetricName)) return []
        // times come as epoch seconds, the period in seconds
        long start = (long) (params.StartTime * 1000)
        long end = (long) (params.EndTime * 1000)
        long period = params.Period * 1000L
        Map<Long, List<Double>> periods = new TreeMap<Long, List<Double>>()
        minutes.subMap(start, true, end, true).each { Long minute, Map<String, Double> point ->
            periods.computeIfAbsent(start + (minute - start).intdiv(period) * period, { [] }).add(point[params.MetricName])
        }
        List<String> asked = params.Statistics ?: []
        return periods.collect { Long periodStart, List<Double> values ->
            Map<String, Object> p = [Timestamp: periodStart / 1000]
            Map<String, Double> all = [SampleCount: values.size() as Double, Average: values.sum() / values.size(),
                                       Sum: values.sum(), Minimum: values.min(), Maximum: values.max()]
            asked.each { p[it] = all[it] }
            p.Unit = UNITS[params.MetricName]
            p
        }
    }
}
