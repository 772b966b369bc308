package wfr.sys;

/**
 * A value together with the java.sql.Types type of the field it is meant for,
 * so that a null can still be bound with its type.
 */
public class Data<T> {

	private T value;
	private int type;

	public Data(T value, int type) {
		this.value = value;
		this.type = type;
	}

	public T getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	/**
	 * The bare value of an object that may be wrapped in a Data.
	 */
	public static Object getObject(Object object) {
		if (object instanceof Data)
			return ((Data<?>) object).getValue();
		return object;
	}
}
