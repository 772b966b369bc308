/*
 * Report generation errors raised as a WFRException, built from a cause, from a message, or from a
 * message with arguments.
 */
package wfr.exceptions;

/**
 * Exceção que encapsula erros de geração de relatórios.
 */
public class WFRReportException extends WFRException
{
	private static final long serialVersionUID = -5176045290981743658L;

	public WFRReportException( Throwable arg0 )
	{
		super( arg0 );
	}

	public WFRReportException( ExceptionMessage message )
	{
		super( message );
	}

	public WFRReportException( ExceptionMessage arg0, Object ... arg1 )
	{
		super( arg0, arg1 );
	}
}
