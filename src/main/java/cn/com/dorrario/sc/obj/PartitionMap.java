/*
 * Holds a namespace's configured nodes with availability flags, a partition table from range start
 * to a list of node indexes, and an index-to-name map derived from the node order. setAllNodes
 * rebuilds that index, so the integers in partition lists mean insertion positions in allNodes.
 * The partition table is set separately and must use the same numbering.
 */
package cn.com.dorrario.sc.obj;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 分片信息
 *
 */
public class PartitionMap implements Serializable {
	/* ***************************************************************************
	 * static member
	 ****************************************************************************/
	private static final long serialVersionUID = 7824079102087242123L;
	/* ***************************************************************************
	 * instance member
	 ****************************************************************************/

	/**
	 * namespace的名字
	 */
	private String name;

	/**
	 * 配置的所有节点 <节点名,是否可用>
	 */
	private LinkedHashMap<String, Boolean> allNodes;

	/**
	 * 分片表
	 *
	 */
	private TreeMap<Integer, List<Integer>> partitions;

	/**
	 * 节点索引表
	 */
	private volatile Map<Integer, String> hostIndexMap = new HashMap<Integer, String>();

	/**
	 * 返回节点索引表
	 */
	public Map<Integer, String> getHostIndexMap() {
		return hostIndexMap;
	}

	/**
	 * 返回所有节点
	 */
	public LinkedHashMap<String, Boolean> getAllNodes() {
		return allNodes;
	}

	public String getName() {
		return name;
	}

	public TreeMap<Integer, List<Integer>> getPartitions() {
		return partitions;
	}

	/**
	 * 配置所有的节点，以及其可用状态
	 * 
	 * @param allNodes
	 */
	public void setAllNodes(LinkedHashMap<String, Boolean> allNodes) {
		this.allNodes = allNodes;

		// 清理索引，重新生成
		this.hostIndexMap.clear();
		// Positions follow LinkedHashMap insertion order: nodes a, b, c map to 0→a, 1→b, 2→c;
		// clearing first drops entries left from a longer earlier list.
		int index = 0;
		for (Map.Entry<String, Boolean> en : allNodes.entrySet()) {
			hostIndexMap.put(index++, en.getKey());
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPartitions(TreeMap<Integer, List<Integer>> partitions) {
		this.partitions = partitions;
	}
}
