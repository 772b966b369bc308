/*
 * Signals an unauthenticated user and can carry the user and password that were tried.
 * getShowMessage replaces the inherited text building: a message key other than LABEL_EMPTY_STRING
 * is resolved through Resources, with parameters optionally localized as string keys. Otherwise
 * the text comes from the cause, delegating to a nested WebrunException, or from getMessage.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Exceção para usuário não autenticado.
 */
public class WFRUserNotLogged extends WebrunException
{
	private static final long serialVersionUID = -139342458314448581L;
	/**
	 * User and pass stay empty strings when a constructor without them is used.
	 */
	private String user = "";
	private String pass = "";
	
	public WFRUserNotLogged( Throwable arg0, ExceptionMessage message )
	{
		super( arg0, message );
	}
	
	public WFRUserNotLogged( ExceptionMessage arg0, String user, String pass )
	{
		super( arg0 );
		this.user = user;
		this.pass = pass;
	}
	
	/**
	 * Obtem a mensagem de erro do usuario.
	 * @return Mensagem de erro do usuario
	 */
	private String getExceptionMessage( String text, Resources resource )
	{
		if ( ( text != null ) && ( text.trim().length() > 0 ) )
			text = Functions.handleUserErrorMessage( text );
		else
			text = resource.getString( ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED );
		
		return text;
	}
	
	public WFRUserNotLogged( ExceptionMessage message )
	{
		super( message );
	}
	
	public String getUser()
	{
		return user;
	}
	
	public WFRUserNotLogged( ExceptionMessage arg0, String user, String pass, Object ... arg1 )
	{
		super( arg0, arg1 );
		this.user = user;
		this.pass = pass;
	}
	
	@Override
	/**
	 * Obtem a mensagem para exibicao. Este metodo tem prioridade
	 * para as mensagens de label do exception.
	 */
	public String getShowMessage( Resources resource, boolean withCause )
	{	
		StringBuilder texto = new StringBuilder();

		String message = null;
		
		// LABEL_EMPTY_STRING is treated the same as having no key.
		if ( ( this.message != null ) && ( this.message != ExceptionMessage.LABEL_EMPTY_STRING ) )
		{
			if ( parameters != null )
			{
				if ( localizeParameters )
				{
					// Each parameter is cast to String and looked up as a resource key before the
					// message is formatted.
					Object[] newParameters = new Object[ parameters.length ];
					for ( int i = 0 ; i < parameters.length ; i++ )
						newParameters[i] = resource.getString( (String) parameters[i] );
					
					message = resource.getString( this.message , newParameters );
				}
				else
					message = resource.getString( this.message , parameters );
			}
			else
				message = resource.getString( this.message );
			
			texto.append( message );
			
			// When the resolved message is empty, a new line follows with getMessage run through
			// handleUserErrorMessage, or with the ERROR_ERROR_NOT_SPECIFIED text when getMessage
			// is blank.
			if ( message.length() == 0 )
				texto.append( "\n" ).append( getExceptionMessage( getMessage(), resource ) );
			
			if ( withCause )
				texto.append( "\n" ).append( getCauseMessage() );
		}
		else if ( getCause() != null )
		{
			Throwable ex = null;

			// A WebrunException cause builds its own show message with the same withCause flag, so
			// nested wrappers unwind recursively.
			if ( ( ex = getCause() ) instanceof WebrunException )
				texto.append( ( ( WebrunException ) ex ).getShowMessage( resource , withCause ) );
			else if ( getCauseMessage() != null )
				texto.append( getCauseMessage() );
		}
		else if ( getMessage() != null )
			texto.append( getMessage() );
		
		return texto.toString();
	}
	
	/**
	 * Obtem a senha.
	 * @return Senha
	 */
	public String getPassword()
	{
		return pass;
	}
	
	public WFRUserNotLogged( Throwable arg0 )
	{
		super( arg0 );
	}
}
