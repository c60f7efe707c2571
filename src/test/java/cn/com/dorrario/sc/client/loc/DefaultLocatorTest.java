/*
 * Tests DefaultLocator on hand-built PartitionMaps. locate gives the primary node of a key's
 * partition and locateProlesNode gives its replica. A node marked false in allNodes makes locate
 * return null. StreamCubeClientTest also uses the public helper locator to predict where items
 * land.
 */
package cn.com.dorrario.sc.client.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.dorrario.sc.obj.PartitionMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class DefaultLocatorTest {

	/**
	 * Partition p is held by node p % n, with the next node as its replica when withReplica is set.
	 */
	public static DefaultLocator locator(boolean withReplica, String... nodes) {
		// The partition lists refer to nodes by position, so the LinkedHashMap keeps the nodes in
		// the order given.
		LinkedHashMap<String, Boolean> allNodes = new LinkedHashMap<String, Boolean>();
		for (String node : nodes) {
			allNodes.put(node, true);
		}
		TreeMap<Integer, List<Integer>> partitions = new TreeMap<Integer, List<Integer>>();
		for (int p = 0; p < DefaultLocator.PARTITIONS; p++) {
			int n = nodes.length;
			// With two nodes, partition 35 maps to [1, 0], which makes h1 its primary and h0 its
			// replica, as the test below expects for k1.
			partitions.put(p, withReplica ? Arrays.asList(p % n, (p + 1) % n) : Arrays.asList(p % n));
		}
		PartitionMap map = new PartitionMap();
		map.setAllNodes(allNodes);
		map.setPartitions(partitions);
		DefaultLocator locator = new DefaultLocator(map);
		locator.setAsset("frms");
		return locator;
	}

	@Test
	public void locatesPrimaryAndReplicaOfTheKeysPartition() {
		DefaultLocator locator = locator(true, "h0", "h1");
		// RIPEMD-160 of "frms", 3 and the key: "k1" falls in partition 35, "k4" in 3766.
		assertEquals("h1", locator.locate("k1"));
		assertEquals("h0", locator.locateProlesNode("k1"));
		assertEquals("h0", locator.locate("k4"));
		assertEquals("h1", locator.locateProlesNode("k4"));

		// Marking h1 down leaves k1, whose primary is h1, with no node. locate does not fall back
		// to the replica h0.
		locator.getNsMap().getAllNodes().put("h1", false);
		assertNull(locator.locate("k1"));
	}

	@Test
	public void oneNodeOrNoReplica() {
		assertEquals("h0", locator(true, "h0").locate("k1"));
		// Without a replica list entry, locateProlesNode gives null.
		assertNull(locator(false, "h0", "h1").locateProlesNode("k1"));
	}
}
