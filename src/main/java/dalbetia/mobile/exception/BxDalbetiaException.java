/*
 * Checked base exception for the application, extended by the persistence and SAX parse
 * exceptions. Each constructor hands its arguments unchanged to Exception.
 */
package dalbetia.mobile.exception;

public class BxDalbetiaException extends Exception{

	private static final long serialVersionUID = 3164127548664642920L;
	
	public BxDalbetiaException() {
		super();
	}
	
	public BxDalbetiaException(Throwable throwable){
		super(throwable);
	}
	
	public BxDalbetiaException(String message) {
		super(message);
	}
	
	
	public BxDalbetiaException(String message, Throwable throwable){
		
		super(message, throwable);
	}
	

}
