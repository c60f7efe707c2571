/*
 * Exception for a key whose values have two incompatible types while JSON objects are merged;
 * getMessage appends the key and both type names to any message the exception carries.
 */
package cn.com.dorrario.sc.client;

/**
 * json文档值类型匹配异常
 *
 */
public class JSONObjectNotMatchException extends Exception{
	private static final long serialVersionUID = 3425857664160927748L;
	
	private String key;
	private String type1;
	private String type2;

	public JSONObjectNotMatchException(String key, String type1, String type2) {
		this.key=key;
		this.type1=type1;
		this.type2=type2;
	}
	
	@Override
	public String getMessage(){
		StringBuilder sb = new StringBuilder();
		String message=super.getMessage();
		if (message != null)
			sb.append(message);
		sb.append("Confilct Key:"+key);
		sb.append("Confilct Type:"+type1+"<=>"+type2);
		return sb.toString();
	}
	
}
