package dalbetia.mobile.exception;

/**
 * Checked exception for SAX parse errors. It can be caught as a BxDalbetiaException.
 */
public class BxDalbetiaSaxParseException extends BxDalbetiaException {

	private static final long serialVersionUID = 6977282937117259216L;

	public BxDalbetiaSaxParseException() 
	{
		super();
	}
	
	public BxDalbetiaSaxParseException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	
	
	public BxDalbetiaSaxParseException(String message)
	{
		super(message);
	}
	
	
	public BxDalbetiaSaxParseException(Throwable throwable)
	{
		super(throwable);
	}

}
