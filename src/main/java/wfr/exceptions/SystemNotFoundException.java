/*
 * Exception raised when a system is not found; each constructor passes its arguments unchanged to
 * WebrunException, which resolves the message key into the text shown to the user.
 */
package wfr.exceptions;

/**
 * Exceção lançada quando o sistema não é encontrado.
 */
public class SystemNotFoundException extends WebrunException
{
	private static final long serialVersionUID = -8627726930600699820L;
	
	public SystemNotFoundException( ExceptionMessage message )
	{
		super( message );
	}
	
	public SystemNotFoundException( ExceptionMessage message, Object ... parameters )
	{
		super( message, parameters );
	}
	
	public SystemNotFoundException( ExceptionMessage message, String exceptionMessage )
	{
		super( message, exceptionMessage );
	}
}
