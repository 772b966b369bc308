/*
 * Wraps compilation errors as a WFRException; every constructor forwards to the matching
 * WFRException constructor with an optional cause, a message key and parameters.
 */
package wfr.exceptions;

/**
 * Exceção que encapsula erros de compilação.
 */
public class WFRCompileException extends WFRException
{
	private static final long	serialVersionUID	= 633493873649024409L;

	public WFRCompileException( Throwable arg0, ExceptionMessage message )
	{
		super( arg0, message );
	}

	public WFRCompileException( Throwable arg0, ExceptionMessage message, Object ... parameters )
	{
		super( arg0, message, parameters );
	}

	public WFRCompileException( Throwable arg0 )
	{
		super( arg0 );
	}

	public WFRCompileException( ExceptionMessage message )
	{
		super( message );
	}
	
	/**
	 * Java chooses this overload over the Object one when every argument is an ExceptionMessage,
	 * so the parameters are later looked up as resource keys.
	 */
	public WFRCompileException( ExceptionMessage arg0, ExceptionMessage ... parameters )
	{
		super( arg0, parameters );
	}
	
	public WFRCompileException( ExceptionMessage arg0, Object ... parameters )
	{
		super( arg0, parameters );
	}
}
