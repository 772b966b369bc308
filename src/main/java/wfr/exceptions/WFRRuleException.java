package wfr.exceptions;

import unnamed.a;

import wfr.util.Resources;

/**
 * Exceção que encapsula erros de regras.
 */
public class WFRRuleException extends WebrunException
{
	private static final long serialVersionUID = 6636051583787149575L;

	private String ruleName;
	private String componentName;
	private String componentDescription;
	
	/**
	 * Construtor com parametros de mensagem e o nome da rule.
	 * @param message Mensagem
	 * @param ruleName Nome da rule
	 * @param parameters Parametros
	 */
	public WFRRuleException( ExceptionMessage message, String ruleName, ExceptionMessage ... parameters )
	{
		super( message, parameters );
		
		this.ruleName = ruleName;
		
		localizeParameters = true;
	}
	
	/**
	 * Construtor com a mensagem
	 * @param message A mensagem
	 */
	public WFRRuleException( ExceptionMessage message )
	{
		super( message );
	}
	
	/**
	 * Obtem a descricao do componente
	 * @return A descricao do componente
	 */
	public String getComponentDescription()
	{
		return componentDescription;
	}
	
	/**
	 * Obtem o nome do componente
	 * @return O nome do componente
	 */
	public String getComponentName()
	{
		return componentName;
	}
	
	/**
	 * Construtor
	 * @param arg0 Mensagem
	 * @param arg1 Parametros
	 */
	public WFRRuleException( ExceptionMessage arg0, Object ... arg1 )
	{
		super( arg0 , arg1 );
	}
	
	/**
	 * Construtor
	 * @param message Mensagem
	 * @param ruleName Nome da rule
	 */
	public WFRRuleException( ExceptionMessage message , String ruleName )
	{
		super( message );
		this.ruleName = ruleName;
	}
	
	/**
	 * Obtem o nome da rule
	 * @return Nome da rule
	 */
	public String getRuleName()
	{
		return ruleName;
	}
	
	/**
	 * Obtem a mensagem de exibicao
	 */
	public String getShowMessage( Resources resource , boolean withCause )
	{
		StringBuilder texto = new StringBuilder();
		
		boolean hastext = false;
		
		if ( ( getRuleName() != null ) && ( getRuleName().trim().length() > 0 ) )
		{
			texto.append( a.a( "" ) ).append( resource.getString( ExceptionMessage.LABEL_RULE ) ) 
					.append( a.a( "" ) ).append( getRuleName() )
					.append( "\n" );
			
			hastext = true;
		}
		
		if ( ( getComponentName() != null ) && ( getComponentName().trim().length() > 0 ) )
		{
			texto.append( a.a( "" ) ).append( resource.getString( ExceptionMessage.LABEL_COMPONENT_CODE ) )
					.append( a.a( "" ) ).append( getComponentName() )
					.append( "\n" );

			hastext = true;
		}
		
		if ( ( getComponentDescription() != null ) && ( getComponentDescription().trim().length() > 0 ) )
		{
			texto.append( a.a( "" ) ).append( resource.getString( ExceptionMessage.LABEL_COMPONENT_DESCRIPTION ) )
					.append( a.a( "" ) ).append( getComponentDescription() )
					.append( "\n" );
			
			hastext = true;
		}
		
		if ( hastext )
			texto.append( a.a( "" ) ).append( resource.getString( ExceptionMessage.LABEL_MESSAGE ) ).append( a.a( "" ) );
		
		texto.append( super.getShowMessage( resource , withCause ) );
		
		return texto.toString();
	}
	
	/**
	 * Construtor
	 * @param message Mensagem
	 * @param params Parametros
	 */
	public WFRRuleException( ExceptionMessage message , ExceptionMessage ... params )
	{
		super( message , params );
	}
	
	/**
	 * Construtor
	 * @param message Mensagem
	 * @param ruleName Nome da rule
	 */
	public WFRRuleException( String message , String ruleName )
	{
		super( message );
		this.ruleName = ruleName;
	}
	
	/**
	 * Construtor
	 * @param arg0 Mensagem
	 * @param arg1 Nome da rule
	 * @param arg2 Parametros
	 */
	public WFRRuleException( ExceptionMessage arg0, String arg1, Object ... arg2 )
	{
		super( arg0, arg2 );
		ruleName = arg1;
	}
	
	/**
	 * Construtor
	 * @param message Mensagem
	 */
	public WFRRuleException( String message )
	{
		super( message );
	}
	
	/**
	 * Construtor
	 * @param arg0 Causa
	 */
	public WFRRuleException( Throwable arg0 )
	{
		super( arg0 );
	}
	
	/**
	 * Construtor
	 * @param arg0 Mensagem
	 * @param arg1 Nome da rule
	 * @param arg2 Nome do componente
	 * @param arg3 Descricao do componente
	 */
	public WFRRuleException( ExceptionMessage arg0, String arg1, String arg2, String arg3 )
	{
		super( arg0 );
		ruleName = arg1;
		componentName = arg2;
		componentDescription = arg3;
	}
}
