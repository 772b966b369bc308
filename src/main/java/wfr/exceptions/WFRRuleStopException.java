package wfr.exceptions;

import wfr.util.Resources;

/**
 * Exceção que exibe apenas a mensagem informada.
 */
public class WFRRuleStopException extends WebrunException
{
	private static final long serialVersionUID = -7239048541562004504L;
	
	/**
	 * Construtor apenas para manter super classe.
	 * @param message Chave de mensagem
	 * @param messageStr Mensagem a ser exibida
	 */
	public WFRRuleStopException( ExceptionMessage message , String messageStr )
	{
		super( message , messageStr );
	}
	
	/**
	 * Obtem a mensagem a ser exibida ao usuario para o erro
	 * @param resource Objeto para leitura de mensagens
	 * @return Mensagem a ser exibida
	 */
	public String getShowMessage( Resources resource , boolean withCause )
	{
		if ( ( messageStr == null ) || ( messageStr.length() == 0 ) )
			return "";
		else
			return messageStr;
	}
}
