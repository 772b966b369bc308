package wfr.exceptions;

/**
 * Exceção para acesso negado ao usuário.
 */
public class WFRAccessDenied extends WFRException
{
	private static final long serialVersionUID = 4622860911453962043L;

	public WFRAccessDenied( ExceptionMessage message )
	{
		super( message );
	}
}
