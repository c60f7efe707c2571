package cn.com.dorrario.frms.obj;

/**
 * An item that can be routed and stored by its cache key.
 */
public interface KeyReferable {
	String getMemCachedKey();
}
