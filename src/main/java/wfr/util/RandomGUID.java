package wfr.util;

import java.util.UUID;

/**
 * Gerador de identificadores únicos (GUID), no formato
 * XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX em maiúsculas.
 */
public class RandomGUID
{
	private String guid;

	public RandomGUID()
	{
		guid = UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * Gera um novo GUID.
	 * @return O GUID
	 */
	public static String newGUID()
	{
		return new RandomGUID().toString();
	}

	public String toString()
	{
		return guid;
	}
}
