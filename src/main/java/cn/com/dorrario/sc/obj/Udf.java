package cn.com.dorrario.sc.obj;

import java.util.HashMap;
import java.util.Map;

/**
 * udf 参数, the parameters of the udf named after @ in a var name.
 */
public class Udf {
	private Map<String, String> params;

	public Udf() {
		super();
	}

	public Udf(Udf another) {
		this.params = another.params == null ? null : new HashMap<String, String>(another.params);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
