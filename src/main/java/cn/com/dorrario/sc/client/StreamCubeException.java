/*
 * Checked exception for client failures; the constructors pass any message and cause straight to
 * Exception.
 */
package cn.com.dorrario.sc.client;

/**
 * 客户端异常
 * 
 *
 */
public class StreamCubeException extends Exception{
	private static final long serialVersionUID = 8996485996075009082L;

	public StreamCubeException(){
		
	}
	
	public StreamCubeException(String message, Throwable cause) {
		super(message, cause);
	}

	public StreamCubeException(String message) {
		super(message);
	}

	public StreamCubeException(Throwable cause) {
		super(cause);
	}
	
}
