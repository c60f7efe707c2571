/*
 * Identifies a queried value by namespace, dimension, name and an expiry flag, and derives one
 * cache key string from them. equals and hashCode both go through that string, so keys whose parts
 * join to the same text are equal. For example, ns "a_b" with dim "c" and ns "a" with dim "b_c"
 * both give "FRMS_a_b_c_n" for name "n". A null or false flag gives the same key.
 */
package cn.com.dorrario.sc.obj;

import cn.com.dorrario.frms.obj.KeyReferable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;
import java.util.List;

public class QueryKey implements KeyReferable {

	private String ns; /* 业务命名空间 */
	private String dim; /* 事实表名称, 维度名称 */
	private String name; /* 维度成员值（或指标名称） */
	private Boolean exp; // 是否使用过期指标

	public static String DEFAULT_NS = "dorrario";
	public static String DEFAULT_DIM = "frms";
	public static List<String> KEYS_RESERVED = Arrays.asList("primary_biz", "primary_tag", "primary_key",
			"expire_duration");

	public QueryKey(String ns, String table, String column, Boolean exp) {
		this.ns = ns;
		this.dim = table;
		this.name = column;
		this.exp = exp;
	}

	public QueryKey() {
		super();
	}

	@Override
	public int hashCode() {
		// Hashes the derived key, so equal keys by equals always share a hash code.
		return 91 + this.getMemCachedKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QueryKey) {
			return getMemCachedKey().equals(((QueryKey) obj).getMemCachedKey());
		} else {
			return false;
		}
	}

	public QueryKey(QueryKey another) {
		// Copies each field, keeping nulls as null.
		this.ns = another.ns == null ? null : new String(another.ns);
		this.dim = another.dim == null ? null : new String(another.dim);
		this.name = another.name == null ? null : new String(another.name);
		this.exp = another.exp == null ? null : new Boolean(another.exp);
	}

	public QueryKey(String ns, String table, String column) {
		this(ns, table, column, null);
	}

	public QueryKey(String table, String column) {
		// An empty namespace is skipped by getMemCachedKey exactly like a null one.
		this("", table, column, null);
	}

	public String getNs() {
		return ns;
	}

	public void setNs(String ns) {
		this.ns = ns;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getExp() {
		return exp;
	}

	public void setExp(Boolean exp) {
		this.exp = exp;
	}

	public final static String getMemCachedKey(String columnName, String tableName, String projectName, Boolean exp) {
		// Null or empty table and project parts are left out: ("amount", "txn", "shop", true)
		// gives "FRMS_shop_txn_amount_EXP", and ("amount", "", "", null) gives "FRMS_amount".
		String tagWithKey = (tableName == null || tableName.equals("")) ? columnName
				: tableName + "_" + columnName;
		String bizIt = (projectName == null || projectName.equals("")) ? tagWithKey
				: projectName + "_" + tagWithKey;
		String expIt = Boolean.TRUE.equals(exp) ? (bizIt + "_EXP") : bizIt;
		return "FRMS" + "_" + expIt;
	}

	@Override
	@JSONField(serialize = false)
	public String getMemCachedKey() {
		return getMemCachedKey(this.name, this.dim, this.ns, this.exp);
	}

}
