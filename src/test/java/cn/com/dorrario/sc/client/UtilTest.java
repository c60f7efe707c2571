/*
 * Checks two helpers of Util. partition splits a map or list into n consecutive chunks, with the
 * remainder in the last chunk. mergeJsonObject merges a second JSONObject into the first, in
 * place.
 */
package cn.com.dorrario.sc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    @Test
    public void partitionsTenIntoThree() {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            map.put(i, i);
            list.add(i);
        }
        // Splitting 10 into 3 gives chunks of 10 / 3 = 3, and the last chunk takes the leftover
        // one, so the sizes are 3, 3 and 4. The LinkedHashMap keeps the keys in order.
        List<Map<Integer, Integer>> maps = Util.partition(map, 3);
        assertEquals(3, maps.size());
        assertEquals(3, maps.get(0).size());
        assertEquals(3, maps.get(1).size());
        assertEquals(4, maps.get(2).size());
        assertEquals("[[0, 1, 2], [3, 4, 5], [6, 7, 8, 9]]", Util.partition(list, 3).toString());
    }

    @Test
    public void mergesJsonObjects() throws Exception {
        JSONObject old = JSONObject.parseObject("{\"a\":{\"b\":[1],\"c\":1}}");
        // Nested maps merge key by key, arrays concatenate ([1] with [2] gives [1,2]), and keys
        // missing from old are added to it.
        Util.mergeJsonObject(old, JSONObject.parseObject("{\"a\":{\"b\":[2],\"d\":2},\"e\":3}"));
        assertEquals(JSONObject.parseObject("{\"a\":{\"b\":[1,2],\"c\":1,\"d\":2},\"e\":3}"), old);
        try {
            // A map meeting a string under the same key throws JSONObjectNotMatchException.
            Util.mergeJsonObject(old, JSONObject.parseObject("{\"a\":\"x\"}"));
            fail();
        } catch (JSONObjectNotMatchException e) {
            // a map against a string
        }
    }
}
