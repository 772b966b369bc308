package wfr.exceptions;

import java.io.Serializable;

import wfr.util.Resources;

/**
 * Classe principal responsável por encapsular exceções de mensagens.
 * Na classe principal é informada a chave que a exceção contém, esta
 * chave será localizada no resource bundle.
 * Na aplicação WEB os parametros podem ser definidos de modo que 
 * sejam uma chave do resource bundle e a classe faz a localização
 * de ambos. Para informar que um parametro é uma chave do resource
 * {@link WebrunException#localizeParameters} deve ser usado.
 */
public abstract class WebrunException
	extends Exception
	implements Serializable
{
	private static final long	serialVersionUID	= -3195506377273098927L;
	protected ExceptionMessage message;
	protected String messageStr;
	protected Object[] parameters;
	protected boolean localizeParameters = false;
	
	/**
	 * Método para demonstrar se os parametros são chaves do resource bundle.
	 * @return Se os parametros são chaves do resource bundle
	 */
	public boolean localizeParameters()
	{
		return localizeParameters;
	}
	
	/**
	 * Construtor baseado apenas na causa.
	 * @param arg0 Causa.
	 */
	public WebrunException( Throwable arg0 )
	{
		super( arg0 );
	}
	
	/**
	 * Construtor baseado na mensagem da classe.
	 * @param message Mensagem
	 */
	public WebrunException( ExceptionMessage message )
	{
		this.message = message;
	}
	
	public WebrunException( ExceptionMessage message, ExceptionMessage ... parameters )
	{
		this( message );
		this.parameters = parameters;
		
		this.localizeParameters = true;
	}
	
	public WebrunException( Throwable arg0, ExceptionMessage message )
	{
		this( arg0 );
		this.message = message;
	}
	
	public WebrunException( Throwable arg0, ExceptionMessage message, ExceptionMessage ... parameters )
	{
		this( arg0, message );
		this.parameters = parameters;
		
		localizeParameters = true;
	}
	
	/**
	 * Constrói uma exceção de objetos dado uma chave e seus parametros
	 * @param message Chave
	 * @param parameters Parametros
	 */
	public WebrunException( ExceptionMessage message, Object ... parameters )
	{
		this( message );
		this.parameters = parameters;
	}
	
	public WebrunException( String message )
	{
		this.messageStr = message;
	}
	
	protected String getCauseMessage()
	{
		return getCause() != null ? getCause().getMessage() : null;
	}
	
	/**
	 * Obtem a mensagem a ser exibida ao usuario para o erro
	 * @param resource Objeto para leitura de mensagens
	 * @return Mensagem a ser exibida
	 */
	public String getShowMessage( Resources resource , boolean withCause )
	{
		StringBuilder texto = new StringBuilder();
		
		String message = null;
		
		if ( this.message != null )
		{
			
			
			if ( parameters != null )
			{
				if ( localizeParameters )
				{
					Object[] newParameters = new Object[ parameters.length ];
					for ( int i = 0 ; i < parameters.length ; i++ )
					{
						if ( parameters[ i ] instanceof ExceptionMessage )
							newParameters[i] = resource.getString( ( ExceptionMessage ) ExceptionMessage.class.cast( parameters[ i ] ) );
						else
							newParameters[i] = resource.getString( ( String ) String.class.cast( parameters[ i ] ) );
					}
					
					message = resource.getString( this.message , newParameters );
				}
				else
					message = resource.getString( this.message , parameters );
			}
			else
				message = resource.getString( this.message );
			
			texto.append( message );
			
			boolean hasText = texto.length() > 0;
			
			// Se a mensagem não for encontrada, utiliza-se a mensagem de erro geral.
			if ( !hasText )
				texto.append( resource.getString( ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED ) );
			
			if ( ( messageStr != null ) && ( messageStr.trim().length() > 0 ) )
			{
				if ( hasText )
					texto.append( "\n" );
				
				texto.append( messageStr );
			}
		}
		else if ( ( messageStr != null ) && ( messageStr.trim().length() > 0 ) )
			texto.append( messageStr );
		else if ( getCause() != null )
		{
			Throwable ex = null;
			
			if ( ( ex = getCause() ) instanceof WebrunException )
				texto.append( ( ( WebrunException ) ex ).getShowMessage( resource , withCause ) );
			else if ( ( getCauseMessage() != null ) && ( getCauseMessage().trim().length() > 0 ) )
				texto.append( getCauseMessage() );
		}
		else if ( ( getMessage() != null ) && ( getMessage().trim().length() > 0 ) )
			texto.append( getMessage() );
		
		return texto.toString();
	}
	
	public final String getShowMessage( Resources resource )
	{
		return getShowMessage( resource , false );
	}
	
	/**
	 * Obtem a mensagem
	 * @return mensagem
	 */
	public ExceptionMessage getLabelMessage()
	{
		return message;
	}
	
	/**
	 * Construtor
	 * @param arg0 Chave de mensagem
	 * @param arg1 Mensagem
	 */
	public WebrunException( ExceptionMessage arg0, String arg1 )
	{
		messageStr = arg1;
		message = arg0;
	}
	
	/**
	 * Construtor
	 * @param arg0 Chave de mensagem
	 * @param arg1 Mensagem
	 * @param arg2 Parametros
	 */
	public WebrunException( ExceptionMessage arg0, String arg1, Object ... arg2 )
	{
		messageStr = arg1;
		message = arg0;
		parameters = arg2;
	}
	
	public Object[] getParameters()
	{
		return parameters;
	}
}
