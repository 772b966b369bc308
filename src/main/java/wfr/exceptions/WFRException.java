/*
 * A WebrunException subclass with no state of its own; its constructors combine a cause, a message
 * key and parameters, and delegate to WebrunException.
 */
package wfr.exceptions;

/**
 * Exceção principal do sistema.
 */
public class WFRException extends WebrunException
{
	private static final long serialVersionUID = 633493873649024409L;

	public WFRException( Throwable arg0 )
	{
		super( arg0 );
	}
	
	public WFRException( ExceptionMessage message )
	{
		super( message );
	}
	
	public WFRException( ExceptionMessage arg0, ExceptionMessage ... parameters )
	{
		super( arg0, parameters );
	}
	
	/**
	 * No superclass constructor takes a cause, a key and Object parameters, so parameters is set
	 * afterwards; localizeParameters stays false and the values are formatted as given.
	 */
	public WFRException( Throwable arg0, ExceptionMessage arg1, Object ... arg2 )
	{
		super( arg0, arg1 );
		parameters = arg2;
	}
	
	public WFRException( ExceptionMessage arg0, Object ... arg1 )
	{
		super( arg0, arg1 );
	}
	
	public WFRException( Throwable arg0, ExceptionMessage message )
	{
		super( arg0, message );
	}
	
	public WFRException( Throwable arg0, ExceptionMessage arg1, ExceptionMessage ... arg2 )
	{
		super( arg0, arg1, arg2 );
	}
}
