package dalbetia.mobile.exception;

/**
 * Checked exception for persistence errors. It can be caught as a BxDalbetiaException.
 */
public class BxDalbetiaPersistenceException extends BxDalbetiaException{

	private static final long serialVersionUID = 2389414513775801649L;

	public BxDalbetiaPersistenceException() {
		super();
	}
	
	public BxDalbetiaPersistenceException(Throwable throwable){
		super(throwable);
	}
	
	public BxDalbetiaPersistenceException(String message) {
		super(message);
	}
	
	
	public BxDalbetiaPersistenceException(String message, Throwable throwable){
		
		super(message, throwable);
	}
	
	

}
