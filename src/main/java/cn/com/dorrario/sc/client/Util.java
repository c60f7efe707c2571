/*
 * Static helpers for splitting maps and lists into chunks, deep-merging JSON-like maps in place,
 * and small map and address checks; StreamCubeClient combines node query replies with the deep
 * merge.
 */
package cn.com.dorrario.sc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {
    public static String defaultNS = "dorrario";
    public static String defaultDim = "frms";
    public static List<String> reservedKeys=Arrays.asList("primary_biz","primary_tag","primary_key","expire_duration");

    /**
     * batch = size / partition, at least 1. The first partition - 1 chunks take batch keys each in
     * keySet order, and the remainder forms the last chunk. Example: 10 entries with partition 3
     * give 3, 3, 4; 2 entries with partition 5 give 1, 1. A null map, fewer than 2 entries or
     * partition below 2 returns a list holding the map itself.
     */
    public static <T, V> List<Map<T, V>> partition(Map<T, V> map, int partition) {
        List<Map<T, V>> lists = new ArrayList<Map<T, V>>();

        if (map == null || map.size() < 2 || partition < 2) {
            lists.add(map);
        } else {
            int oSize = map.size();
            int batch = oSize / partition;
            batch = (batch <= 0) ? 1 : batch;

            int index = 0;
            int endIndex = 0;

            List<T> keyList = new ArrayList<T>();
            keyList.addAll(map.keySet());
            for (int i = 0; i < partition - 1 && index < oSize; i++, index += endIndex - index) {
                endIndex = Math.min(map.size(), index + batch);
                List<T> subList = keyList.subList(index, endIndex);
                // Chunks are new HashMaps, so they lose the source order, and adding to or
                // removing from a chunk does not change map.
                Map<T, V> subMap = new HashMap<T, V>(subList.size());
                for (T key : subList) {
                    subMap.put(key, map.get(key));
                }
                lists.add(subMap);
            }
            if (index < oSize) {
                List<T> subList = keyList.subList(index, oSize);
                Map<T, V> subMap = new HashMap<T, V>(subList.size());
                for (T key : subList) {
                    subMap.put(key, map.get(key));
                }
                lists.add(subMap);
            }

        }
        return lists;
    }

    /**
     * Same chunking as the map version, but the chunks are subList views that share the source
     * list's elements.
     */
    public static <T> List<List<T>> partition(List<T> list, int partition) {
        List<List<T>> lists = new ArrayList<List<T>>();

        if (list == null || list.size() < 2 || partition < 2) {
            lists.add(list);
        } else {
            int oSize = list.size();
            int batch = oSize / partition;
            batch = (batch <= 0) ? 1 : batch;

            int index = 0;
            int endIndex = 0;

            for (int i = 0; i < partition - 1 && index < oSize; i++, index += endIndex - index) {
                endIndex = Math.min(list.size(), index + batch);
                lists.add(list.subList(index, endIndex));
            }
            if (index < oSize) {
                lists.add(list.subList(index, oSize));
            }

        }
        return lists;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void mergeJsonObject(Map oldObj, Map newObj) throws JSONObjectNotMatchException {
        for (Object key : newObj.keySet()) {
            if (oldObj.containsKey(key)) {
                Object ob1 = oldObj.get(key);
                Object ob2 = newObj.get(key);
                if (ob1 instanceof Map && ob2 instanceof Map) {
                    mergeJsonObject((Map) ob1, (Map) ob2);
                } else if (ob1 instanceof List && ob2 instanceof List) {
                    ((List) ob1).addAll((List) ob2);
                } else {
                    throw new JSONObjectNotMatchException(key.toString(), String.valueOf(ob1 == null ? null : ob1.getClass()),
                            String.valueOf(ob2 == null ? null : ob2.getClass()));
                }
            } else {
                oldObj.put(key, newObj.get(key));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T initOrGetNextMap(Map<String, Object> map, String key, Class<T> c) throws IllegalAccessException, InstantiationException {
        if (!map.containsKey(key)) {
            T v = c.newInstance();
            map.put(key, v);
            return v;
        }
        return (T) map.get(key);
    }

    /**
     * A substring test, so any text containing either marker matches; ip must not be null.
     */
    public static boolean isLocalHost(String ip){
        return ip.contains("127.0.0.1")||ip.contains("localhost");
    }
}
