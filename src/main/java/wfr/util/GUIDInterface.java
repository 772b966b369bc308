package wfr.util;

/**
 * Objeto identificado por um GUID.
 */
public interface GUIDInterface
{
	public String getGUID();
}
