package wfr.util;

import java.util.logging.Level;

/**
 * Log da aplicação. Cada linha leva o usuário e o sistema que a geraram,
 * e é entregue ao java.util.logging (o log do container, ou o arquivo
 * que a configuração de log do container indicar).
 * As mensagens de depuração só são gravadas com {@link #debugMode} ligado
 * ou com o nível FINE habilitado para a classe.
 */
public class Logger
{
	/** Liga a gravação das mensagens de depuração. */
	public static boolean debugMode = false;

	private java.util.logging.Logger log;

	private Logger( Class<?> c )
	{
		log = java.util.logging.Logger.getLogger( c.getName() );
	}

	/**
	 * Obtém o log de uma classe.
	 * @param c Classe que grava no log
	 * @return O log da classe
	 */
	public static Logger getLogger( Class<?> c )
	{
		return new Logger( c );
	}

	private void write( Level level, String user, String system, Object message, String detail, Throwable t )
	{
		if ( !log.isLoggable( level ) )
			return;

		StringBuilder text = new StringBuilder();

		if ( ( user != null ) && ( user.length() > 0 ) )
			text.append( '[' ).append( user ).append( "] " );

		if ( ( system != null ) && ( system.length() > 0 ) )
			text.append( '[' ).append( system ).append( "] " );

		if ( message != null )
			text.append( message );
		else if ( t != null )
			text.append( t.getMessage() );

		if ( ( detail != null ) && ( detail.length() > 0 ) )
			text.append( "\n" ).append( detail );

		if ( t != null )
			log.log( level, text.toString(), t );
		else
			log.log( level, text.toString() );
	}

	private Level debugLevel()
	{
		return debugMode ? Level.INFO : Level.FINE;
	}

	public void debug( String message )
	{
		write( debugLevel(), null, null, message, null, null );
	}

	public void debug( String user, String system, Object message )
	{
		write( debugLevel(), user, system, message, null, null );
	}

	public void debug( String user, String system, Throwable t )
	{
		write( debugLevel(), user, system, null, null, t );
	}

	public void debug( String user, String system, String message, Throwable t )
	{
		write( debugLevel(), user, system, message, null, t );
	}

	public void info( String message )
	{
		write( Level.INFO, null, null, message, null, null );
	}

	public void info( String user, String system, Object message )
	{
		write( Level.INFO, user, system, message, null, null );
	}

	public void info( String user, String system, String message, String detail )
	{
		write( Level.INFO, user, system, message, detail, null );
	}

	public void info( String user, String system, String message, Throwable t )
	{
		write( Level.INFO, user, system, message, null, t );
	}

	public void error( Throwable t )
	{
		write( Level.SEVERE, null, null, null, null, t );
	}

	public void error( String user, String system, Object message )
	{
		write( Level.SEVERE, user, system, message, null, null );
	}

	public void error( String user, String system, Throwable t )
	{
		write( Level.SEVERE, user, system, null, null, t );
	}

	public void error( String user, String system, String message, Throwable t )
	{
		write( Level.SEVERE, user, system, message, null, t );
	}

	public void error( String user, String system, String message, String detail, Throwable t )
	{
		write( Level.SEVERE, user, system, message, detail, t );
	}
}
