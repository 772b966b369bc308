package wfr.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Leitor de um arquivo de configuração XML dividido em seções e chaves:
 * 
 * <pre>
 * &lt;config&gt;
 *   &lt;section name="secao"&gt;
 *     &lt;item name="chave"&gt;valor&lt;/item&gt;
 *     &lt;item name="lista"&gt;valor 1&lt;/item&gt;
 *     &lt;item name="lista"&gt;valor 2&lt;/item&gt;
 *   &lt;/section&gt;
 * &lt;/config&gt;
 * </pre>
 * 
 * Cada filho da raiz é uma seção e cada filho de uma seção é uma chave, os
 * dois pelo atributo <code>name</code>; uma chave repetida forma uma lista.
 * Seções e chaves não distinguem maiúsculas de minúsculas. Um arquivo
 * ausente ou inválido é lido como vazio.
 */
public class Config
{
	private static Logger logger = Logger.getLogger( Config.class );
	private static final String NAME = "name";

	private String file;
	private Map<String, Map<String, List<String>>> sections =
			new TreeMap<String, Map<String, List<String>>>( String.CASE_INSENSITIVE_ORDER );

	/**
	 * Lê o arquivo de configuração.
	 * @param path Caminho do arquivo
	 */
	public Config( String path )
	{
		this.file = path;

		if ( ( path == null ) || !new File( path ).isFile() )
			return;

		try
		{
			SAXBuilder builder = new SAXBuilder( false );
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			builder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			Document doc = builder.build( new File( path ) );

			for ( Iterator<?> i = doc.getRootElement().getChildren().iterator(); i.hasNext(); )
			{
				Element section = (Element) i.next();
				Map<String, List<String>> items = sections.get( section.getAttributeValue( NAME, "" ) );

				if ( items == null )
				{
					items = new LinkedHashMap<String, List<String>>();
					sections.put( section.getAttributeValue( NAME, "" ), items );
				}

				for ( Iterator<?> j = section.getChildren().iterator(); j.hasNext(); )
				{
					Element item = (Element) j.next();
					String key = findKey( items, item.getAttributeValue( NAME, "" ) );

					if ( !items.containsKey( key ) )
						items.put( key, new ArrayList<String>() );

					items.get( key ).add( item.getTextTrim() );
				}
			}
		}
		catch ( Exception e )
		{
			logger.error( "", "", path, e );
		}
	}

	private static String findKey( Map<String, List<String>> items, String key )
	{
		for ( String k : items.keySet() )
			if ( k.equalsIgnoreCase( key ) )
				return k;

		return key;
	}

	/**
	 * Obtém o caminho do arquivo lido.
	 * @return Caminho do arquivo
	 */
	public String getFile()
	{
		return file;
	}

	/**
	 * Obtém todos os valores de uma chave.
	 * @param section Seção
	 * @param key Chave
	 * @return Valores na ordem do arquivo, ou lista vazia
	 */
	public List<String> getList( String section, String key )
	{
		Map<String, List<String>> items = sections.get( section );
		List<String> values = null;

		if ( items != null )
			values = items.get( findKey( items, key ) );

		return values == null ? new ArrayList<String>() : new ArrayList<String>( values );
	}

	/**
	 * Obtém as chaves de uma seção com todos os seus valores.
	 * @param section Seção
	 * @return Mapa chave-valores na ordem do arquivo, ou vazio
	 */
	public Map<String, List<String>> getList( String section )
	{
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> items = sections.get( section );

		if ( items != null )
			for ( Map.Entry<String, List<String>> e : items.entrySet() )
				result.put( e.getKey(), new ArrayList<String>( e.getValue() ) );

		return result;
	}

	/**
	 * Obtém o valor de uma chave.
	 * @param section Seção
	 * @param key Chave
	 * @return O (primeiro) valor, ou vazio quando não existe
	 */
	public String get( String section, String key )
	{
		return get( section, key, "" );
	}

	/**
	 * Obtém o valor de uma chave.
	 * @param section Seção
	 * @param key Chave
	 * @param defaultValue Valor quando a chave não existe
	 * @return O (primeiro) valor, ou o valor padrão
	 */
	public String get( String section, String key, String defaultValue )
	{
		List<String> values = getList( section, key );

		return values.isEmpty() ? defaultValue : values.get( 0 );
	}

	public int getInt( String section, String key )
	{
		return getInt( section, key, 0 );
	}

	/**
	 * Obtém o valor inteiro de uma chave.
	 * @return O valor, ou o valor padrão quando a chave não existe ou não é um número
	 */
	public int getInt( String section, String key, int defaultValue )
	{
		try
		{
			return Integer.parseInt( get( section, key ).trim() );
		}
		catch ( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	/**
	 * Obtém o valor lógico ("true") de uma chave.
	 */
	public boolean getBoolean( String section, String key )
	{
		return Boolean.parseBoolean( get( section, key ).trim() );
	}

	/**
	 * Obtém as chaves de uma seção com o primeiro valor de cada uma.
	 * @param section Seção
	 * @return Mapa chave-valor, ou null quando a seção não existe
	 */
	public Map<String, String> getMapItems( String section )
	{
		Map<String, List<String>> items = sections.get( section );

		if ( items == null )
			return null;

		Map<String, String> result = new LinkedHashMap<String, String>();

		for ( Map.Entry<String, List<String>> e : items.entrySet() )
			result.put( e.getKey(), e.getValue().get( 0 ) );

		return result;
	}

	/**
	 * Obtém as chaves de uma seção com o primeiro valor de cada uma.
	 * @param section Seção
	 * @return Mapa chave-valor, vazio quando a seção não existe
	 */
	public Map<String, String> getMapStringItems( String section )
	{
		Map<String, String> result = getMapItems( section );

		return result == null ? new LinkedHashMap<String, String>() : result;
	}
}
