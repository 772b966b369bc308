package wfr.util;

/**
 * Inteiro mutável, passado a métodos que devolvem um valor por ele.
 */
public class Int
{
	private int value;

	public Int( int value )
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
