/*
 * Resolves keys to node hosts in two ways and lists all nodes.
 */
package cn.com.dorrario.sc.client;

import java.util.Collection;

public interface KeyLocator {
	String locate(String key);
	
	String locateProlesNode(String key);

	Collection<String> getAllNodes();
}
