/*
 * A stand-in for the daemon that StreamCubeClient talks to, which is not part of this project. It
 * keeps what it is sent in memory and answers /meta, /merge, /push, /push/sync and /query as the
 * client reads them. One process a node, each on its own address and the same port:
 *
 *     StandInDaemon <bind address> <port> <all nodes in order, comma-separated>
 */
package cn.com.dorrario.sc.stub;

import cn.com.dorrario.frms.obj.KeyReferable;
import cn.com.dorrario.sc.client.Util;
import cn.com.dorrario.sc.client.loc.DefaultLocator;
import cn.com.dorrario.sc.obj.QueryKey;
import cn.com.dorrario.sc.obj.QueryParameter;
import cn.com.dorrario.sc.obj.QueryVar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDaemon {
    private final String address;
    private final int port;
    private final String[] nodes;
    private final HttpServer server;
    // Requests are handled one at a time on the server's dispatcher thread.
    private final Kryo kryo = new Kryo();
    private final Map<String, List<Object>> items = new ConcurrentHashMap<>();
    private final List<Object> pushed = new CopyOnWriteArrayList<>();

    /**
     * Starts serving at once.
     */
    public StandInDaemon(String address, int port, String nodes) throws IOException {
        this.address = address;
        this.port = port;
        this.nodes = nodes.split(",");
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StandInDaemon(args[0], Integer.parseInt(args[1]), args[2]);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Merged items, by their cache key.
     */
    public Map<String, List<Object>> getItems() {
        return items;
    }

    /**
     * Pushed objects as parsed, with their @type names.
     */
    public List<Object> getPushed() {
        return pushed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        int count = 0;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            switch (path) {
                case "/meta":
                    reply = meta();
                    count = nodes.length;
                    break;
                case "/merge":
                    Collection<?> batch = (Collection<?>) kryo.readClassAndObject(new Input(body));
                    for (Object item : batch) {
                        items.computeIfAbsent(((KeyReferable) item).getMemCachedKey(), k -> new CopyOnWriteArrayList<>()).add(item);
                    }
                    count = batch.size();
                    reply = Collections.singletonMap("MERGED", count);
                    break;
                case "/push":
                case "/push/sync":
                    JSONArray objs = (JSONArray) JSON.parse(new String(body, StandardCharsets.UTF_8), Feature.DisableSpecialKeyDetect);
                    pushed.addAll(objs);
                    count = objs.size();
                    reply = count;
                    break;
                case "/query":
                    List<QueryParameter> params = JSON.parseArray(new String(body, StandardCharsets.UTF_8), QueryParameter.class);
                    reply = query(params);
                    count = params.size();
                    break;
                default:
                    throw new IllegalArgumentException("no such path: " + path);
            }
        } catch (Exception e) {
            reply = Collections.singletonMap("error", String.valueOf(e));
        }
        System.out.println(address + " " + path + " " + count);
        byte[] out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Partition p is held by node p % n, with node (p + 1) % n as its replica.
     */
    private JSONObject meta() {
        Map<String, Boolean> allNodes = new LinkedHashMap<>();
        for (String node : nodes) {
            allNodes.put(node, node.equals(address) || accepts(node));
        }
        int n = nodes.length;
        JSONObject partitions = new JSONObject();
        for (int p = 0; p < DefaultLocator.PARTITIONS; p++) {
            partitions.put(String.valueOf(p), n == 1 ? Arrays.asList(0) : Arrays.asList(p % n, (p + 1) % n));
        }
        JSONObject map = new JSONObject();
        map.put("name", Util.defaultNS);
        map.put("allNodes", allNodes);
        map.put("partitions", partitions);
        JSONObject meta = new JSONObject();
        meta.put("map", map);
        meta.put("asns", Util.defaultNS);
        meta.put("asset", Util.defaultDim);
        return meta;
    }

    private boolean accepts(String node) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(node, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the items kept under each key at reply[ns][dim][name][var name].
     */
    private JSONObject query(List<QueryParameter> params) throws IllegalAccessException, InstantiationException {
        JSONObject reply = new JSONObject();
        for (QueryParameter param : params) {
            QueryKey key = param.getKey();
            List<Object> kept = items.getOrDefault(key.getMemCachedKey(), Collections.emptyList());
            JSONObject dims = Util.initOrGetNextMap(reply, key.getNs(), JSONObject.class);
            JSONObject names = Util.initOrGetNextMap(dims, key.getDim(), JSONObject.class);
            JSONObject vars = Util.initOrGetNextMap(names, key.getName(), JSONObject.class);
            for (QueryVar var : param.getVars()) {
                Util.initOrGetNextMap(vars, var.getName(), JSONArray.class).addAll(kept);
            }
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
