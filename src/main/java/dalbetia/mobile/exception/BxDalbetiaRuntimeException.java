/*
 * Four constructors mirror those of RuntimeException, each forwarding message and cause unchanged.
 * The class holds no state besides its serial version id.
 */
package dalbetia.mobile.exception;

/**
 * Unchecked counterpart of BxDalbetiaException, for errors that callers need not declare.
 */
public class BxDalbetiaRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 2432780450348414713L;

	public BxDalbetiaRuntimeException() {
		super();
	}

	public BxDalbetiaRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BxDalbetiaRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public BxDalbetiaRuntimeException(Throwable throwable) {
		super(throwable);
	}
	
	

}
