/*
 * Pairs a QueryKey with a list of QueryVar for one query. The copy constructor deep-copies both.
 * merge appends another parameter's vars when both keys derive the same cache key.
 */
package cn.com.dorrario.sc.obj;

import java.util.ArrayList;
import java.util.List;

public class QueryParameter {

	private List<QueryVar> vars;
	private QueryKey key;

	public QueryParameter(QueryKey key, List<QueryVar> vars) {
		super();
		this.vars = vars;
		this.key = key;
	}

	public QueryParameter() {
		super();
	}

	public QueryParameter(QueryParameter another) {
		// Expects another to carry a non-null key; null vars in the source list are dropped from
		// the copy.
		this.key = new QueryKey(another.getKey());
		if (another.getVars() != null) {
			this.vars = new ArrayList<QueryVar>(another.getVars().size());
			for (QueryVar aVar : another.getVars()) {
				if (aVar != null)
					this.vars.add(new QueryVar(aVar));
			}
		} else {
			this.vars = null;
		}
	}

	public List<QueryVar> getVars() {
		return vars;
	}

	public void setVars(List<QueryVar> vars) {
		this.vars = vars;
	}

	public QueryKey getKey() {
		return key;
	}

	public void setKey(QueryKey key) {
		this.key = key;
	}

	public void merge(QueryParameter other) {
		if (other == null)
			return;
		if (getKey() == null || other.getKey() == null)
			return;
		// Keys match by derived string, not by field equality; the other's vars are appended by
		// reference, and this instance's vars list must be non-null and mutable.
		if (this.getKey().getMemCachedKey().equals(other.getKey().getMemCachedKey())) {
			getVars().addAll(other.getVars());
		}
		return;
	}

}
