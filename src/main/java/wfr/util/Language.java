package wfr.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * Idioma disponível na aplicação: o locale e o nome exibido.
 */
public class Language implements Serializable
{
	private static final long serialVersionUID = -3360431541180786541L;

	private Locale locale;
	private String name;

	public Language( Locale locale, String name )
	{
		this.locale = locale;
		this.name = name;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getName()
	{
		return name;
	}
}
