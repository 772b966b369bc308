package wfr.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Caminhos dos arquivos de script da aplicação com a marca do seu conteúdo
 * (parâmetro "v"), para que o navegador busque o arquivo de novo só quando
 * ele mudar.
 */
public class JS
{
	private static Map<String, String> hashes = new ConcurrentHashMap<String, String>();

	/**
	 * Descarta as marcas calculadas; elas são calculadas de novo no próximo uso.
	 */
	public static void load()
	{
		hashes.clear();
	}

	/**
	 * Calcula de novo a marca de um arquivo.
	 * @param path Caminho do arquivo, relativo à pasta da aplicação
	 */
	public static void reloadHash( String path )
	{
		String hash = hash( path );

		if ( hash != null )
			hashes.put( path, hash );
		else
			hashes.remove( path );
	}

	/**
	 * Obtém o caminho do arquivo com a marca do seu conteúdo.
	 * @param path Caminho do arquivo, relativo à pasta da aplicação
	 * @return O caminho com a marca, ou o caminho como veio quando o arquivo não existe
	 */
	public static String getPath( String path )
	{
		String hash = hashes.get( path );

		if ( hash == null )
		{
			reloadHash( path );

			if ( ( hash = hashes.get( path ) ) == null )
				return path;
		}

		return path + ( path.indexOf( '?' ) == -1 ? '?' : '&' ) + "v=" + hash;
	}

	private static String hash( String path )
	{
		if ( ( path == null ) || ( WFRConfig.dir() == null ) )
			return null;

		int query = path.indexOf( '?' );
		File file = new File( WFRConfig.dir(), query == -1 ? path : path.substring( 0, query ) );

		if ( !file.isFile() )
			return null;

		try
		{
			CRC32 crc = new CRC32();
			crc.update( Files.readAllBytes( file.toPath() ) );
			return Long.toHexString( crc.getValue() );
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
