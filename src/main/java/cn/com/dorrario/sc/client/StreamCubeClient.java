/*
 * Client for a cluster of stream cube daemons over HTTP. init builds a pooled HTTP client, a Kryo
 * pool, a worker pool, and a one-thread scheduler that rebuilds the KeyLocator from a daemon's
 * /meta reply and swaps it into a volatile field. merge and query group items by the node the
 * locator gives for each key, or by the current url when it gives none. merge posts one Kryo batch
 * per node, while query posts JSON batches in parallel and deep-merges the replies. A failed batch
 * is re-routed once through locateProlesNode. push and syncPush post JSON to the current url only.
 */
package cn.com.dorrario.sc.client;

import cn.com.dorrario.frms.obj.KeyReferable;
import cn.com.dorrario.sc.client.loc.DefaultLocator;
import cn.com.dorrario.sc.obj.PartitionMap;
import cn.com.dorrario.sc.obj.QueryParameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoCallback;
import com.esotericsoftware.kryo.pool.KryoFactory;
import com.esotericsoftware.kryo.pool.KryoPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端代码接口
 * 
 *
 */
public class StreamCubeClient {
    /**
     * Number of partitions read from the /meta reply; updateLocator reads an entry for each index
     * from 0 to 4095, so the reply must contain all of them.
     */
    private static final int PARTITION_SIZE = 4096;
    Logger logger = LoggerFactory.getLogger(getClass());
    private CloseableHttpClient httpClient;
    private PoolingHttpClientConnectionManager connPool;
    private KryoPool kryoPool;
    private String httpProxyHost;
    private int httpProxyPort;
    /**
     * Current daemon base url. It is volatile because getMeta may switch it to another node on the
     * scheduler thread while request threads read it.
     */
    private volatile String url;
    private int servicePort = 9080;

    /**
     * Replaced as a whole by each refresh on the scheduler thread; volatile so request threads see
     * the newest map. It stays null until a refresh succeeds or setLocator is called, and merge
     * and query need it set.
     */
    private volatile KeyLocator locator;

    public String getUrl() {
        return url;
    }

    /**
     * The port of url is reused for every other node, so url needs an explicit port; URI.getPort
     * returns -1 when it has none.
     */
    public StreamCubeClient(String url) {
        this.url = url;
        servicePort = URI.create(url).getPort();
    }

    /**
     * create an client instance with default arguments.
     */
    public void init() {
        // Defaults: 32 connections in total, 32 per route, and partition map refresh switched on.
        init(32, 32);
    }

    /**
     * Delay in ms between the end of one /meta refresh and the start of the next. It is read only
     * when init schedules the refresh, so set it before init.
     */
    private int scanInterval = 3000;

    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    protected ThreadPoolExecutor executor;

    /**
     * Core size of the query executor; init sizes the pool from it, so a change through the setter
     * only counts before init.
     */
    private int clientThreadSize = Runtime.getRuntime().availableProcessors();

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public void setLocator(KeyLocator locator) {
        this.locator = locator;
    }

    public int getClientThreadSize() {
        return clientThreadSize;
    }

    public void setClientThreadSize(int clientThreadSize) {
        this.clientThreadSize = clientThreadSize;
    }

    /**
     * setup http proxy.
     *
     * @param host proxy host
     * @param port proxy port
     * @return The StreamCube client
     */
    public StreamCubeClient useProxy(String host, int port) {
        // Read only when init builds the HTTP client, so call this before init or the proxy is
        // ignored.
        this.httpProxyHost = host;
        this.httpProxyPort = port;
        return this;
    }

    /**
     * create an client instance with arguments.
     *
     * @param maxConnections             max connection size
     * @param maxConnectionsPerfRoute    max connection per server
     */
    public void init(int maxConnections, int maxConnectionsPerfRoute) {
        init(maxConnections, maxConnectionsPerfRoute, true);
    }

    /**
     * create an client instance with arguments.
     *
     * @param maxConnections             max connection size
     * @param maxConnectionsPerfRoute    max connection per server
     * @param updatePartionMap           whether to load and periodically refresh the partition map
     */
    public void init(int maxConnections, int maxConnectionsPerfRoute, boolean updatePartionMap) {
        // Builds everything a client needs; the setters for proxy, scan interval and thread size
        // must already have been called, because their values are read here once.
        connPool = new PoolingHttpClientConnectionManager();
        connPool.setMaxTotal(maxConnections);
        connPool.setDefaultMaxPerRoute(maxConnectionsPerfRoute);
        // The proxy, if set, applies to every request this client makes, including /meta calls to
        // fallback nodes.
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(connPool);
        if (httpProxyHost != null) {
            builder.setProxy(new HttpHost(httpProxyHost, httpProxyPort));
        }
        httpClient = builder.build();
        KryoFactory factory = new KryoFactory() {
            @Override
            public Kryo create() {
                return new Kryo();
            }
        };
        // Kryo instances are not thread-safe, so doMerge borrows one per batch from this pool.
        // Soft references let idle instances be reclaimed under memory pressure.
        kryoPool = new KryoPool.Builder(factory).softReferences().build();
        // A single thread, named sc-meta-1, runs every refresh, so refreshes never run
        // concurrently with each other.
        service = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            private static final String THREAD_NAME_PATTERN = "%s-%d";
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                String threadName = String.format(THREAD_NAME_PATTERN, "sc-meta", counter.incrementAndGet());
                return new Thread(r, threadName);
            }
        });
        if (updatePartionMap) {
            logger.info("partition map change detector started, scan every {} ms.", scanInterval);
            // The first refresh runs synchronously so the locator is usually ready when init
            // returns. A failure is only logged and keeps the previous locator, which may be null.
            try {
                locator = updateLocator();
            } catch (Exception e) {
                logger.error("更新Aerospike状态失败.{}", e);
            }
            // Initial delay 0 triggers another refresh right after the synchronous one. With a
            // fixed delay, each scan starts scanInterval ms after the previous one ends, so slow
            // /meta calls do not pile up.
            service.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (logger.isDebugEnabled()) {
                        logger.debug("start scanning metadata change...");
                    }
                    // Catching here matters: an exception escaping the Runnable would cancel all
                    // later runs of scheduleWithFixedDelay.
                    try {
                        locator = updateLocator();
                    } catch (Exception e) {
                        logger.error("更新Aerospike状态失败.{}", e);
                    }
                }

            }, 0, scanInterval, TimeUnit.MILLISECONDS);
        }
        // Example with clientThreadSize 8: 8 core threads, a queue of 32 tasks, up to 16 threads
        // once the queue is full, and the blocking handler below beyond that. Extra threads idle
        // for 60 s end.
        executor = new ThreadPoolExecutor(clientThreadSize, clientThreadSize * 2, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(clientThreadSize * 4), new ThreadFactory() {
            private static final String THREAD_NAME_PATTERN = "%s-%d";
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                String threadName = String.format(THREAD_NAME_PATTERN, "sc-client", counter.incrementAndGet());
                return new Thread(r, threadName);
            }
        }, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Instead of dropping work, this blocks the submitting thread until the queue has
                // room. An interrupt while waiting rejects the task and keeps the interrupt status.
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    logger.error("Work discarded, thread was interrupted while waiting for space to schedule: {}", r);
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException(e);
                }
            }
        });
    }

    /**
     * Scheduler for partition map refreshes, created in init and shut down by close.
     */
    private ScheduledExecutorService service = null;

    /**
     * Builds a new locator from the /meta reply and also stores it in locator. The reply must hold
     * map, asns and asset, and map must hold name, allNodes and partitions. Any missing piece
     * throws before the field changes, so callers keep the old locator.
     */
    private KeyLocator updateLocator() throws StreamCubeException {
        String retSrc = getMeta();

        if (retSrc != null) {
            // OrderedField keeps the daemon's key order in the parsed objects, including the
            // allNodes entries copied below.
            JSONObject result = JSONObject.parseObject(retSrc, Feature.OrderedField);
            if (result.getJSONObject("map") == null || result.getString("asns") == null || result.getString("asset") == null) {
                throw new StreamCubeException("更新Aerospike集群状态时，daemon返回结果中map、asns或asset为空");
            }
            JSONObject nsObj = result.getJSONObject("map");
            PartitionMap nsMap = new PartitionMap();
            if (nsObj.getString("name") == null) {
                throw new StreamCubeException("更新Aerospike集群状态时，daemon返回结果中namespace为空");
            } else {
                nsMap.setName(nsObj.getString("name"));
            }
            LinkedHashMap<String, Boolean> allNodes = new LinkedHashMap<String, Boolean>();
            if (nsObj.getJSONObject("allNodes") == null) {
                throw new StreamCubeException("更新Aerospike集群状态时，daemon返回结果中服务器IP为空");
            } else {
                // Copied through a raw Map, so the entries are not checked against the Boolean
                // value type.
                allNodes.putAll((Map) nsObj.getJSONObject("allNodes"));
            }

            nsMap.setAllNodes(allNodes);

            TreeMap<Integer, List<Integer>> partitions = new TreeMap<Integer, List<Integer>>();

            if (nsObj.getJSONObject("partitions") == null) {
                throw new StreamCubeException("更新Aerospike集群状态时，daemon返回结果中分区表为空");
            } else {
                JSONObject jsonPartitons = nsObj.getJSONObject("partitions");
                List<Integer> partitionHost = null;
                // Partition i is read under the string key "i", and its JSON array of node ids
                // becomes its list. Example: "7": [2, 0] becomes 7 -> [2, 0].
                for (int i = 0; i < PARTITION_SIZE; i++) {
                    JSONArray arr = jsonPartitons.getJSONArray(i + "");
                    partitionHost = new ArrayList<Integer>(arr.size());
                    for (int j = 0, size = arr.size(); j < size; j++) {
                        partitionHost.add(arr.getInteger(j));
                    }
                    partitions.put(i, partitionHost);
                }
            }

            nsMap.setPartitions(partitions);

            DefaultLocator locator = new DefaultLocator(nsMap);
            locator.setAsns(result.getString("asns"));
            locator.setAsset(result.getString("asset"));
            this.locator = locator;
            return this.locator;
        } else {
            throw new StreamCubeException("更新Aerospike集群状态时，daemon返回空");
        }
    }

    /**
     * Returns the /meta reply text, or null when the current daemon and every other known node
     * fail. When a fallback node answers, url switches to it, so later refreshes, pushes and
     * unlocated items use that node.
     */
    private String getMeta() {
        String retSrc = null;
        HttpGet get = new HttpGet(url + "/meta");
        try {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            retSrc = EntityUtils.toString(entity);
        } catch (Exception e) {
            logger.warn("stream cube daemon(" + url + ") is dead.", e);
            // no known nodes to fall back to before the first partition map is loaded
            if (locator != null) {
                // Tries the other nodes in the order getAllNodes returns them, skipping the
                // current url; the first node that answers wins.
                for (String host : locator.getAllNodes()) {
                    String daemonAddress = "http://" + host + ":" + servicePort;
                    if (url.equals(daemonAddress)) {
                        continue;
                    }
                    get = new HttpGet(daemonAddress + "/meta");
                    try {
                        HttpResponse response = httpClient.execute(get);
                        HttpEntity entity = response.getEntity();
                        retSrc = EntityUtils.toString(entity);
                        url = daemonAddress;
                        break;
                    } catch (Exception e1) {
                        logger.warn("stream cube daemon(" + daemonAddress + ") is dead.", e1);
                    } finally {
                        // Aborting and then releasing returns the pooled connection whether the
                        // call succeeded or not, so failed nodes do not hold connections.
                        get.abort();
                        get.releaseConnection();
                    }
                }
            }
        } finally {
            // Runs on every path, so the connection is freed even when the body could not be read.
            get.abort();
            get.releaseConnection();
        }
        return retSrc;
    }

    /**
     * close client connection, release resources.
     *
     * @throws IOException io exceptions
     */
    public void close() throws IOException {
        // Needs init to have run, since connPool is created there. shutdown on the two executors
        // stops them from taking new tasks, without waiting for tasks already running.
        connPool.shutdown();
        if (service != null) {
            service.shutdown();
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Posts data with the given content type and returns the reply body as text, whatever the HTTP
     * status. Callers look for an error field in the body. The connection is released on every
     * path.
     */
    private String doPost(String url, AbstractHttpEntity data, String contentType) throws ClientProtocolException,
            IOException, ParseException {
        HttpPost post = new HttpPost(url);
        post.setEntity(data);
        post.setHeader("Content-type", contentType);
        String result = null;
        try {
            HttpResponse response = httpClient.execute(post);
            HttpEntity ret = response.getEntity();
            result = EntityUtils.toString(ret);
        } finally {
            post.releaseConnection();
        }
        return result;
    }


    private Map<String, Collection<KeyReferable>> mapItemsWithUrl(Collection<? extends KeyReferable> items) {
        Map<String, Collection<KeyReferable>> urlKeysMap = new HashMap<>();
        for (KeyReferable item : items) {
            String url = locator.locate(item.getMemCachedKey());
            if (url == null) {
                url = getUrl();
            } else {
                url = "http://" + url + ":" + servicePort;
            }
            Collection<KeyReferable> urlKeys = urlKeysMap.get(url);
            if (urlKeys == null) {
                urlKeys = new ArrayList<>();
                urlKeysMap.put(url, urlKeys);
            }
            urlKeys.add(item);
        }
        return urlKeysMap;
    }

    /**
     * Same grouping as mapItemsWithUrl but through locateProlesNode; it is used only to re-route
     * batches that failed.
     */
    private Map<String, Collection<KeyReferable>> mapItemsToProlesNode(Collection<? extends KeyReferable> items) {
        Map<String, Collection<KeyReferable>> urlKeysMap = new HashMap<>();
        for (KeyReferable item : items) {
            String url = locator.locateProlesNode(item.getMemCachedKey());
            if (url == null) {
                url = getUrl();
            } else {
                url = "http://" + url + ":" + servicePort;
            }
            Collection<KeyReferable> urlKeys = urlKeysMap.get(url);
            if (urlKeys == null) {
                urlKeys = new ArrayList<>();
                urlKeysMap.put(url, urlKeys);
            }
            urlKeys.add(item);
        }
        return urlKeysMap;
    }

    /**
     * merge data into stream cube daemon server.
     *
     * @param mitems items need merged.
     * @return merged items size
     * @throws StreamCubeException    server exceptions
     */
    public int merge(Collection<? extends KeyReferable> mitems) throws StreamCubeException {
        // Returns the sum of the MERGED counts over all node replies, including batches merged on
        // fallback nodes.
        Map<String, Collection<KeyReferable>> itemsMap = mapItemsWithUrl(mitems);
        return doMerge(itemsMap, false);
    }

    /**
     * Sends one Kryo batch per url and sums the MERGED counts. Any failure of a batch, including
     * an error field in the reply, re-routes that batch through mapItemsToProlesNode and merges it
     * there once. A batch that fails on its fallback node throws.
     */
    private int doMerge(Map<String, Collection<KeyReferable>> itemsMap, boolean fallback) throws StreamCubeException {
        int merged = 0;
        Map<String, Integer> batchSizes = new HashMap<>();
        for (Map.Entry<String, Collection<KeyReferable>> en : itemsMap.entrySet()) {
            String url = en.getKey();
            Collection<KeyReferable> mKeys = en.getValue();

            // The whole batch collection is written together with its class, so the reader needs
            // no type up front. The Kryo instance goes back to the pool after execute.
            byte[] bytes = kryoPool.run(new KryoCallback<byte[]>() {
                @Override
                public byte[] execute(Kryo kryo) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Output output = new Output(baos);
                    kryo.writeClassAndObject(output, mKeys);
                    output.close();
                    return baos.toByteArray();
                }
            });
            ByteArrayEntity byteEntity = new ByteArrayEntity(bytes);
            JSONObject retObj = null;
            try {
                // The request body is binary Kryo, but the reply is parsed as JSON.
                String result = doPost(url + "/merge", byteEntity, "application/octet-stream");
                retObj = JSONObject.parseObject(result);
                // A reply that parses to null adds nothing and is not retried.
                if (retObj != null) {
                    String error = retObj.getString("error");
                    if (error != null) {
                        // Thrown into the catch below so that a server-side error takes the same
                        // re-route path as a network failure.
                        throw new StreamCubeException(error);
                    }
                    merged += retObj.getIntValue("MERGED");
                }
            } catch (Exception e) {
                if (fallback) {
                    throw new StreamCubeException(e);
                }
                // Re-groups only this batch's items. fallback=true stops a second re-route, so a
                // failure there throws out of merge and ends the loop; batches already sent stay
                // merged.
                Map<String, Collection<KeyReferable>> failedItemsMap = mapItemsToProlesNode(en.getValue());
                merged += doMerge(failedItemsMap, true);
            }
            // Records the size attempted for each url, which is logged only at debug level.
            batchSizes.put(url, mKeys.size());
        }
        if (logger.isDebugEnabled()) {
            logger.debug(batchSizes.toString());
        }
        return merged;
    }

    /**
     * Folds requests that share a key into one QueryParameter, so each key is sent once. Example:
     * two requests for the same key combine through QueryParameter.merge. A request whose exp is
     * null becomes two copies, one with exp true and one with false, and each copy is folded the
     * same way.
     */
    private Map<KeyReferable, QueryParameter> mergeQueryParams(Collection<QueryParameter> reqs) {
        Map<KeyReferable, QueryParameter> map = new HashMap<KeyReferable, QueryParameter>();
        for (QueryParameter req : reqs) {
            //deal with null exp, null exp will query all exps
            if (req.getKey().getExp() == null) {
                QueryParameter newParam = new QueryParameter(req);
                newParam.getKey().setExp(true);
                simpleMerge(map, newParam);
                newParam = new QueryParameter(req);
                newParam.getKey().setExp(false);
                simpleMerge(map, newParam);
            } else {
                simpleMerge(map, req);
            }

        }
        return map;
    }

    /**
     * Keys are matched with KeyReferable's equals and hashCode. The first request for a key
     * becomes the map value, and each later request for that key is passed to its merge method.
     */
    private void simpleMerge(Map<KeyReferable, QueryParameter> map, QueryParameter req) {
        QueryParameter existReq = map.get(req.getKey());
        if (existReq == null) {
            map.put(req.getKey(), req);
        } else {
            existReq.merge(req);
        }
    }


    /**
     * push data objects to server synchronously.
     *
     * @param objs data objects need push to server
     * @throws StreamCubeException
     */
    public void syncPush(List<?> objs) throws StreamCubeException {
        // Null or empty lists fail before any request is sent. Unlike merge and query, the body
        // goes to the current url only and is not routed by key; the reply is ignored.
        StringEntity entity = objs2Json(objs);

        try {
            doPost(url + "/push/sync", entity, JSON_CONTENT_TYPE);
        } catch (Exception e) {
            throw new StreamCubeException(e);
        }
    }

    private StringEntity objs2Json(List<?> objs) throws StreamCubeException {
        if (objs == null || objs.size() == 0) {
            throw new StreamCubeException("empty objs or null");
        }
        String jsonString = JSON.toJSONString(objs, SerializerFeature.WriteClassName);
        return new StringEntity(jsonString, "UTF-8");
    }


    /**
     * push data objects to server.
     *
     * @param objs data objects need push to server
     * @throws StreamCubeException
     */
    public void push(List<?> objs) throws StreamCubeException {
        // Same body and error handling as syncPush, posted to /push instead of /push/sync.
        StringEntity entity = objs2Json(objs);

        try {
            doPost(url + "/push", entity, JSON_CONTENT_TYPE);
        } catch (Exception e) {
            throw new StreamCubeException(e);
        }
    }

    /**
     * 查询接口
     *
     * @param reqs 查询请求
     * @return json查询结果
     * @throws StreamCubeException
     */
    public JSONObject query(Collection<QueryParameter> reqs) throws StreamCubeException {
        // Null or empty input returns null, not an empty object.
        if (reqs == null || reqs.size() == 0) {
            return null;
        }
        Map<KeyReferable, QueryParameter> mReqs = mergeQueryParams(reqs);
        // Routing uses the folded keys, so a key requested twice goes to its node once.
        Map<String, Collection<KeyReferable>> itemsMap = mapItemsWithUrl(mReqs.keySet());
        return doQuery(itemsMap, mReqs, false);
    }

    /**
     * Runs one task per node url in parallel on the executor, then deep-merges the node replies
     * into one object. A fallback query runs its tasks one by one in the calling pool thread, which
     * must not wait on tasks queued behind it.
     */
    private JSONObject doQuery(Map<String, Collection<KeyReferable>> itemsMap, final Map<KeyReferable, QueryParameter> mReqs,
            final boolean fallback) throws StreamCubeException {
        JSONObject jret = new JSONObject();
        try {
            List<Future<JSONObject>> futures = new ArrayList<Future<JSONObject>>(itemsMap.size());

            for (final Map.Entry<String, Collection<KeyReferable>> en : itemsMap.entrySet()) {
                // Each task sends the folded parameters for its node's keys as one JSON array to
                // that node's /query endpoint.
                FutureTask<JSONObject> task = new FutureTask<JSONObject>(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        String url = en.getKey();
                        Collection<KeyReferable> mKeys = en.getValue();
                        List<QueryParameter> params = new ArrayList<>();
                        for (KeyReferable key : mKeys) {
                            // Every key in itemsMap comes from the key set of mReqs, so this
                            // lookup finds a parameter.
                            params.add(mReqs.get(key));
                        }

                        String jsonString = JSON.toJSONString(params);
                        StringEntity postingString = new StringEntity(jsonString, "UTF-8");

                        JSONObject retObj = null;
                        try {
                            String result = doPost(url + "/query", postingString, JSON_CONTENT_TYPE);
                            // A null body is treated as a failure so that it takes the fallback
                            // path below.
                            if(result == null){
                                throw new StreamCubeException("all stream cube daemons are dead.");
                            }
                            retObj = JSONObject.parseObject(result);
                        } catch (Exception e) {
                            logger.warn("stream cube daemon(" + url + ") is dead.");
                            if (fallback) {
                                // In a fallback run the failure is stored in the task and reaches
                                // the get below as an ExecutionException, which fails the whole
                                // query.
                                throw e;
                            }
                            // The failed batch is folded again and sent once to the fallback
                            // nodes, within this task.
                            Map<KeyReferable, QueryParameter> tMReqs = mergeQueryParams(params);
                            // The nested doQuery runs its tasks inline on this pool thread, so no
                            // more work is queued behind the current task.
                            Map<String, Collection<KeyReferable>> tItemsMap = mapItemsToProlesNode(tMReqs.keySet());
                            retObj = doQuery(tItemsMap, tMReqs, true);
                        }
                        return retObj;
                    }
                });
                if (fallback) {
                    // Exceptions thrown by call are kept in the task and rethrown by get, just as
                    // for tasks run on the executor.
                    task.run();
                } else {
                    // When the queue is full, the rejection handler blocks this thread until a
                    // slot frees.
                    executor.execute(task);
                }
                futures.add(task);
            }

            for (Future<JSONObject> f : futures) {
                // Each wait lasts up to 3000 ms from when that get starts. Because the tasks run
                // in parallel, later gets usually find their task done. A timeout throws and is
                // wrapped below, and tasks still running are not cancelled.
                JSONObject obj = f.get(3000, TimeUnit.MILLISECONDS);
                if (obj != null) {
                    String error = obj.getString("error");
                    // A reply carrying an error field is only logged; its other fields are still
                    // merged.
                    if (error != null) {
                        logger.warn("query failed. {}", error);
                    }
                    try {
                        // Replies are merged in itemsMap iteration order: nested objects merge key
                        // by key and arrays are concatenated.
                        Util.mergeJsonObject(jret, obj);
                    } catch (JSONObjectNotMatchException e1) {
                        // A type clash stops the merge of this reply at the clashing key. Keys
                        // merged before it remain, and the query goes on with the next reply.
                        logger.warn(e1.getMessage(), e1);
                    }
                }
            }
            return jret;
        } catch (Exception e) {
            // Interrupts, timeouts and task failures all surface as a StreamCubeException with the
            // original exception as its cause.
            throw new StreamCubeException(e);
        }
    }


}
