package wfr.exceptions;

/**
 * Exceção para usuário que deve trocar a senha antes de entrar.
 */
public class WFRMustChangePassword extends WFRException
{
	private static final long serialVersionUID = -2215384936172009871L;

	public WFRMustChangePassword( ExceptionMessage message )
	{
		super( message );
	}
}
