package cn.com.dorrario.sc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.dorrario.sc.client.loc.DefaultLocator;
import cn.com.dorrario.sc.client.loc.DefaultLocatorTest;
import cn.com.dorrario.sc.obj.QueryKey;
import cn.com.dorrario.sc.obj.QueryParameter;
import cn.com.dorrario.sc.obj.QueryVar;
import cn.com.dorrario.sc.stub.StandInDaemon;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the client against two stand-in nodes, 127.0.0.1 and 127.0.0.2, on one free port.
 */
public class StreamCubeClientTest {
    private static final String NODES = "127.0.0.1,127.0.0.2";
    private int port;
    private StandInDaemon node1;
    private StandInDaemon node2;
    private StreamCubeClient client;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes at the end of the try block, so
        // both nodes can then bind that port on their own addresses.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        node1 = new StandInDaemon("127.0.0.1", port, NODES);
        node2 = new StandInDaemon("127.0.0.2", port, NODES);
        client = new StreamCubeClient("http://127.0.0.1:" + port);
    }

    @After
    public void stop() throws Exception {
        client.close();
        node1.stop();
        node2.stop();
    }

    private List<QueryKey> keys(String name, int count) {
        List<QueryKey> keys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even indexes get exp true and odd ones false. For example, keys("n", 3) gives n0
            // true, n1 false and n2 true.
            keys.add(new QueryKey("ns", "dim", name + i, i % 2 == 0));
        }
        return keys;
    }

    @Test
    public void mergesEachItemOnItsNode() throws Exception {
        client.init();
        List<QueryKey> items = keys("n", 20);
        assertEquals(20, client.merge(items));
        // Rebuilds the same partition layout that StandInDaemon.meta serves for two nodes,
        // partition p on node p % 2 with the other as replica, so the expected node of each key is
        // computed apart from the client.
        DefaultLocator locator = DefaultLocatorTest.locator(true, "127.0.0.1", "127.0.0.2");
        assertFalse(node1.getItems().isEmpty());
        assertFalse(node2.getItems().isEmpty());
        for (QueryKey item : items) {
            String key = item.getMemCachedKey();
            StandInDaemon node = locator.locate(key).equals("127.0.0.1") ? node1 : node2;
            // All 20 keys are distinct, so the chosen node keeps a one-item list for each key, and
            // the item read back from the request must equal the one sent.
            assertEquals(Collections.singletonList(item), node.getItems().get(key));
        }
        // A total of 20 shows that no item was stored on both nodes, so merge is expected to reach
        // the primary only.
        assertEquals(20, node1.getItems().size() + node2.getItems().size());
    }

    @Test
    public void pushesWithClassNames() throws Exception {
        client.init();
        client.push(keys("p", 2));
        client.syncPush(keys("s", 2));
        // All four objects, two from push and two from syncPush, are expected on node1, the node
        // at the client's url, with push's p0 first.
        assertEquals(4, node1.getPushed().size());
        JSONObject first = (JSONObject) node1.getPushed().get(0);
        // @type survives as a plain field because StandInDaemon parses with
        // DisableSpecialKeyDetect. Its value shows the client writes each object's class name.
        assertEquals(QueryKey.class.getName(), first.getString("@type"));
        assertEquals("p0", first.getString("name"));
        try {
            // An empty list is expected to throw StreamCubeException rather than send an empty
            // request.
            client.push(new ArrayList<>());
            fail();
        } catch (StreamCubeException e) {
            // nothing to push
        }
    }

    private JSONObject query(String... names) throws StreamCubeException {
        List<QueryParameter> reqs = new ArrayList<>();
        for (String name : names) {
            // exp is null so both exp variants of each name are asked for. The var list is a
            // resizable ArrayList because QueryParameter.merge, as QueryKeyTest shows, appends to
            // the receiver's vars, and a bare Arrays.asList list cannot grow.
            reqs.add(new QueryParameter(new QueryKey("ns", "dim", name, null), new ArrayList<>(Arrays.asList(new QueryVar("v")))));
        }
        return client.query(reqs);
    }

    @Test
    public void queriesBothExpVariantsOnEveryNode() throws Exception {
        client.init();
        List<QueryKey> items = keys("n", 10);
        // Adds n0 with exp false next to the n0 with exp true from keys, so n0 lives under two
        // cache keys. The reply for n0 must combine one item of each.
        items.add(new QueryKey("ns", "dim", "n0", false));
        client.merge(items);
        JSONObject result = query("n0", "n1", "n2");
        JSONObject names = result.getJSONObject("ns").getJSONObject("dim");
        JSONArray n0 = names.getJSONObject("n0").getJSONArray("v");
        assertEquals(2, n0.size());
        assertTrue(n0.getJSONObject(0).getBoolean("exp") != n0.getJSONObject(1).getBoolean("exp"));
        assertEquals("n1", names.getJSONObject("n1").getJSONArray("v").getJSONObject(0).getString("name"));
        // n2 was merged only with exp true, so its var holds a single item.
        assertEquals(1, names.getJSONObject("n2").getJSONArray("v").size());
        // Null and empty request lists are both expected to return null rather than an empty
        // object.
        assertNull(client.query(null));
        assertNull(client.query(new ArrayList<QueryParameter>()));
    }

    @Test
    public void failsOverToTheLiveNode() throws Exception {
        // The shorter scan interval is meant to let the url change within the 50 polls of 100 ms
        // below.
        client.setScanInterval(500);
        client.init();
        node1.stop();
        List<QueryKey> items = keys("f", 10);
        // node1 is stopped right after init, so all 10 items are expected on node2, which is the
        // replica of every partition node1 holds.
        assertEquals(10, client.merge(items));
        assertEquals(10, node2.getItems().size());
        JSONObject names = query("f0", "f1", "f2", "f3").getJSONObject("ns").getJSONObject("dim");
        assertEquals(4, names.size());
        for (String name : names.keySet()) {
            // Each of f0 to f3 was merged with one exp value only, so each var holds one item.
            assertEquals(1, names.getJSONObject(name).getJSONArray("v").size());
        }
        // Polls up to 50 times at 100 ms, about 5 s in all, for the client to switch its url.
        for (int i = 0; i < 50 && !client.getUrl().equals("http://127.0.0.2:" + port); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://127.0.0.2:" + port, client.getUrl());
    }

    @Test
    public void failsOverOnOnePoolThreadAndGivesUpWhenBothNodesAreDown() throws Exception {
        client.setClientThreadSize(1);
        client.init();
        // lets the first scheduled refresh finish while both nodes are up
        Thread.sleep(300);
        node1.stop();
        // With a single pool thread, this query must still fail over and return all 4 names from
        // node2.
        assertEquals(4, query("f0", "f1", "f2", "f3").getJSONObject("ns").getJSONObject("dim").size());
        node2.stop();
        try {
            // With both nodes down, merge and query are each expected to throw
            // StreamCubeException.
            client.merge(keys("d", 4));
            fail();
        } catch (StreamCubeException e) {
            // no replica left
        }
        try {
            query("d0", "d1");
            fail();
        } catch (StreamCubeException e) {
            // no replica left
        }
    }

    @Test
    public void keepsRefreshingAfterABadMetaReply() throws Exception {
        node1.stop();
        // The HttpServer takes over node1's address and answers every path with a 502 HTML page,
        // so the first /meta replies are not JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bad.createContext("/", exchange -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes();
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        bad.start();
        client.setScanInterval(200);
        client.init();
        // At a 200 ms interval, roughly two refreshes meet the 502 page before it is removed.
        Thread.sleep(500);
        bad.stop(0);
        node1 = new StandInDaemon("127.0.0.1", port, NODES);
        Thread.sleep(1000);
        // A working node is back on the same address after 1 s of refreshes. For merge to succeed,
        // the earlier bad replies must not have stopped the scheduled refresh.
        assertEquals(4, client.merge(keys("r", 4)));
    }
}
