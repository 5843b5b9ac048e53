/*
 * Fetches Amazon ElastiCache metrics from CloudWatch for one cache cluster and turns them into a
 * map from metric name to a list of Properties, with a helper that renders such a map as CSV. One
 * of the init methods must run first, because it builds the CloudWatch client held in a field that
 * the query methods use. elastiCacheGetMetricValues first lists the cluster's metrics, then asks
 * for their Average, Sum and Maximum over the last five minutes, optionally keeping only named
 * metrics. generateCSVFromMetricsMap takes that map and writes a header row and one row per
 * Properties entry.
 */
package com.talmelio.monitoring

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient
import com.amazonaws.services.cloudwatch.model.Datapoint
import com.amazonaws.services.cloudwatch.model.DimensionFilter
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest
import com.amazonaws.services.cloudwatch.model.ListMetricsResult
import com.amazonaws.services.cloudwatch.model.Metric
import com.amazonaws.services.cloudwatch.model.Statistic
import com.talmelio.dataio.utils.CommonUtils
import com.talmelio.dataio.utils.Configurator
import com.talmelio.dataio.utils.Constants

import org.apache.log4j.Logger

public class CloudWatchHelper {
    private static Logger log = Logger.getInstance(CloudWatchHelper)

    /**
     * Set only by initInternal, so a query before init has no client to call.
     */
    private AmazonCloudWatchClient cloudWatchClient

    private static final String NS_ELASTICACHE = "AWS/ElastiCache"

    /**
     * Manual run that loads credentials from a properties file, prints the metric list for one
     * cluster and then the CSV for three chosen metrics.
     */
    public static void main(String... args) {
        CloudWatchHelper cw = new CloudWatchHelper()
        cw.init(new Configurator('simopt-adapter.properties').config)
        println cw.elasticacheGetListOfMetrics('oneview-east1d').toArray()
        List metrics = new ArrayList()
        metrics.add("CurrItems")
        metrics.add("NewItems")
        metrics.add("BytesUsedForCacheItems")
        Map metricMap = cw.elastiCacheGetMetricValues("oneview-east1d", metrics)
        println generateCSVFromMetricsMap(metricMap)
    }

    void init(ConfigObject config) {
        // retrieve aws accesskey, secret key
        String awsAccessKey = config.get(Constants.AWS_ACCESS_KEY)
        String awsSecretKey = config.get(Constants.AWS_SECRET_KEY)
        initInternal(awsAccessKey, awsSecretKey, config.get(Constants.CLOUDWATCH_ENDPOINT_KEY))
    }

    void init(Properties props) {
        String awsAccessKey = props.getProperty(Constants.AWS_ACCESS_KEY)
        String awsSecretKey = props.getProperty(Constants.AWS_SECRET_KEY)
        initInternal(awsAccessKey, awsSecretKey, props.getProperty(Constants.CLOUDWATCH_ENDPOINT_KEY))
    }

    /**
     * Both init overloads end here; a missing key throws before any client is built, while empty
     * strings pass the check. Without an endpoint the client goes to the SDK's default one.
     */
    private void initInternal(String awsAccessKey, String awsSecretKey, String endpoint) {
        // fail if the access or secret key is not found
        if (awsAccessKey == null || awsSecretKey == null)
            throw new RuntimeException("AWS Accesskey or secret key not found. please check the config file entries")
        // setup aws credentials and initialize the cloudwatch client
        AWSCredentials myCredentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey)
        cloudWatchClient = new AmazonCloudWatchClient(myCredentials)
        if (endpoint)
            cloudWatchClient.setEndpoint(endpoint)
    }

    /**
     * Returns an empty string for a null or empty map. The header takes its column names from every
     * Properties in the map, in the order they are first met, and each row is the metric name
     * followed by that entry's values in header order, empty where the entry lacks the name, every
     * value ending in a comma.
     */
    public static String generateCSVFromMetricsMap(Map<String, List<Properties>> metricMap) {
        StringBuilder sb = new StringBuilder()
        if (metricMap == null || metricMap.size() == 0)
            return sb.toString()

        List<Properties> propsList
        Set<String> propNames = new LinkedHashSet<String>()
        metricMap.values().each { List<Properties> entryList -> entryList.each { propNames.addAll(it.stringPropertyNames()) } }

        sb.append("metric name")
        sb.append(',')
        for (String name in propNames) {
            sb.append(name)
            sb.append(',')
        }
        sb.append('\n')
        metricMap.each { String metric, List<Properties> entryList ->
            propsList = entryList
            for (Properties props in propsList) {
                sb.append(metric)
                sb.append(',')
                for (String key in propNames) {
                    sb.append(props.getProperty(key, ''))
                    sb.append(',')
                }
                sb.append('\n')
            }
        }
        return sb.toString()
    }

    /**
     * Lists every AWS/ElastiCache metric whose CacheClusterId dimension equals clusterName; the
     * same metric name can come back once per distinct dimension set, such as once per cache node.
     * Any exception is logged and rethrown.
     */
    private List<Metric> elasticacheGetListOfMetrics(String clusterName) {
        try {
            ListMetricsRequest listRequest = new ListMetricsRequest().withNamespace(NS_ELASTICACHE)
            List<DimensionFilter> filterDimensions = new ArrayList<DimensionFilter>()
            filterDimensions.add(new DimensionFilter().withName("CacheClusterId").withValue(clusterName))
            listRequest.setDimensions(filterDimensions)
            ListMetricsResult result = cloudWatchClient.listMetrics(listRequest)
            List<Metric> metricList = result.getMetrics()
            metricList.each { log.debug(it)}
            return metricList
        } catch (Exception e) {
            log.error("Exception while trying to get list of metrics", e)
            throw e
        }
    }

    /**
     * A null includeList keeps every listed metric; otherwise a metric is kept only if its name is
     * in the collection.
     */
    public Map<String, List<Properties>> elastiCacheGetMetricValues(String clusterName, Collection includeList = null) {

        List<Metric> metricList = elasticacheGetListOfMetrics(clusterName)
        Map<String, List<Properties>> metricsMap = new HashMap<String, List<Properties>>()

        try {
            GetMetricStatisticsRequest getMetricRequest = new GetMetricStatisticsRequest()
            getMetricRequest.setNamespace(NS_ELASTICACHE)
            // The 300-second period matches the five-minute window below, so each request normally
            // returns a single aggregated datapoint, or none if nothing was reported.
            getMetricRequest.setPeriod(300)
            ArrayList stats = new ArrayList()
            stats.add(Statistic.Average.toString())
            stats.add(Statistic.Sum.toString())
            stats.add(Statistic.Maximum.toString())
            getMetricRequest.setStatistics(stats)


            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"))
            // Subtracting the current seconds rounds the end time down to the whole minute;
            // milliseconds are kept. For example, 10:07:42.315 becomes 10:07:00.315, and the start
            // time becomes 10:02:00.315.
            calendar.add(GregorianCalendar.SECOND, (-1 * calendar.get(GregorianCalendar.SECOND)))
            Date endTime = calendar.getTime()
            getMetricRequest.setEndTime(endTime)
            calendar.add(GregorianCalendar.MINUTE, -5)
            Date startTime = calendar.getTime()
            getMetricRequest.setStartTime(startTime)
            // This StringBuilder only feeds the debug log and is independent of the returned map;
            // its columns run maximum, sum, average.
            String[] headersArr = ["metricName", "CacheClusterId", "CacheNodeId", "timeStamp", "maximum", "sum", "average"]
            StringBuilder sb = new StringBuilder()
            sb.append(CommonUtils.getCSVList(Arrays.asList(headersArr)))
            sb.append('\n')
            for (Metric metric in metricList) {
                if (includeList != null && !includeList.contains(metric.getMetricName()))
                    continue
                // One Properties per listed Metric is added under its name before the request, so
                // a metric with no datapoints leaves an empty entry, and extra datapoints
                // overwrite the same keys.
                Properties props = new Properties()
                if(metricsMap.containsKey(metric.metricName)){
                    metricsMap.get(metric.metricName).add(props)
                }else{
                    metricsMap.put(metric.metricName, new ArrayList<Properties>())
                    metricsMap.get(metric.metricName).add(props)
                }
                getMetricRequest.setMetricName(metric.getMetricName())
                List metricDimensions = new ArrayList()
                metricDimensions.addAll(metric.getDimensions())
                // The request object is reused, so its name and dimensions are replaced on every
                // pass to match exactly the metric being fetched.
                getMetricRequest.setDimensions(metric.getDimensions())
                // Call cloud watch metrics
                GetMetricStatisticsResult metricStatistics = cloudWatchClient.getMetricStatistics(getMetricRequest)
                List<Datapoint> datapoints = metricStatistics.getDatapoints()
                for (Datapoint point in datapoints) {
                    sb.append(metric.metricName)
                    sb.append(',')
                    for (d in metric.getDimensions()) {
                        props.put (d.getName(), d.getValue())
                        sb.append(d.getValue())
                        sb.append(',')
                    }
                    // Keys in each Properties are the dimension names plus timestamp and the
                    // statistic names, and every value is stored as a string.
                    props.put("timestamp", point.getTimestamp().toString())
                    props.put(Statistic.Average.toString(), point.getAverage().toString())
                    props.put(Statistic.Maximum.toString(), point.getMaximum().toString())
                    props.put(Statistic.Sum.toString(), point.getSum().toString())
                    sb.append(point.getTimestamp())
                    sb.append(',')
                    sb.append(point.getMaximum())
                    sb.append(',')
                    sb.append(point.getSum())
                    sb.append(',')
                    sb.append(point.getAverage())
                }
                // Ends a debug line once per metric, not once per datapoint.
                sb.append('\n')
            }
            if (log.isDebugEnabled())
                log.debug(sb.toString())
        } catch (Exception e) {
            // A partial map is never returned, so callers can tell an error from missing data.
            log.error("Exception occured while trying to retrieve cloudwatch metrics", e)
            throw e
        }

        return metricsMap
    }
}
