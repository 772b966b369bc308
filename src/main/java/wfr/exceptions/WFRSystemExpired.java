package wfr.exceptions;

/**
 * Exceção para sistema com registro expirado ou inválido.
 */
public class WFRSystemExpired extends WFRException
{
	private static final long serialVersionUID = 7408513530187334712L;

	public WFRSystemExpired( ExceptionMessage message )
	{
		super( message );
	}
}
