/*
 * Builds three items, two for alice that differ only in the exp flag and one for bob, and sends
 * them through a StreamCubeClient. The calls run in this order: init, merge of all three, push and
 * then syncPush of the alice pair, one query, and close.
 */
package cn.com.dorrario.sc.example;

import cn.com.dorrario.frms.obj.KeyReferable;
import cn.com.dorrario.sc.client.StreamCubeClient;
import cn.com.dorrario.sc.obj.QueryKey;
import cn.com.dorrario.sc.obj.QueryParameter;
import cn.com.dorrario.sc.obj.QueryVar;

import java.util.Arrays;
import java.util.List;

/**
 * Merges, pushes and queries a few items through the daemon at the url given, for example
 * http://127.0.0.1:9080.
 */
public class Example {

    /**
     * The caller's data: a value kept under the cache key of ns, dim and name.
     */
    public static class Item implements KeyReferable {
        public String key;
        public long value;

        public Item() {
        }

        public Item(String ns, String dim, String name, Boolean exp, long value) {
            // QueryKey.getMemCachedKey takes name, dim and ns in that order. QueryKeyTest shows
            // ("c", "t", "a", true) giving FRMS_a_t_c_EXP, so both alice items get distinct keys.
            this.key = QueryKey.getMemCachedKey(name, dim, ns, exp);
            this.value = value;
        }

        @Override
        public String getMemCachedKey() {
            return key;
        }
    }

    public static void main(String[] args) throws Exception {
        StreamCubeClient client = new StreamCubeClient(args[0]);
        client.init();
        List<Item> items = Arrays.asList(new Item("shop", "user", "alice", true, 3), new Item("shop", "user", "alice", false, 5),
                new Item("shop", "user", "bob", true, 7));
        System.out.println("merged: " + client.merge(items));
        client.push(items.subList(0, 2));
        client.syncPush(items.subList(0, 2));
        // alice is queried with a null exp, which StreamCubeClientTest expects to bring back both
        // exp variants of a name. bob is queried with true only.
        List<QueryParameter> reqs = Arrays.asList(
                new QueryParameter(new QueryKey("shop", "user", "alice", null), Arrays.asList(new QueryVar("count"))),
                new QueryParameter(new QueryKey("shop", "user", "bob", true), Arrays.asList(new QueryVar("count"))));
        System.out.println("query: " + client.query(reqs));
        client.close();
    }
}
