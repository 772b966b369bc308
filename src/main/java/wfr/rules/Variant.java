/*
 * Holds one dynamically typed rule value and reads it back through converting getters. A
 * WFRRuleType tag selects which of several slots is live: long, double, string builder, date,
 * boolean, result set or plain object. Constructors and the private setValue overloads fill one
 * slot and set the tag, and setNull changes only the tag. Getters such as getString, getDouble,
 * getLong, getDate and getBoolean convert from whichever slot is live, and toObject(Class),
 * toArray and getJNAValue build on them to feed reflection and JNA native calls. toJS and
 * buildList render values as script literals, and compareTo orders values by the left operand's
 * type.
 */
package wfr.rules;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Logger;

@SuppressWarnings({ "serial" })
public class Variant implements Comparable<Variant> {
	// Live only while type is RESULTSET; the reference is kept as given and is never closed here.
	private ResultSet vrset;
	private static Logger logger = Logger.getLogger(Variant.class);

	// Live only while type is DATE; constructors preset it to DATE_1980 so the slot is non-null
	// before a type is chosen.
	private Date vdate;
	// Parsed once at class load with Functions.toDate and the pattern dd/MM/yyyy; static fields
	// initialise in textual order, so it must stay declared above VARIANT_DATE_1980 and the shared
	// constants whose constructors read it.
	private static final Date DATE_1980 = Functions.toDate(a.a(""),
			"dd/MM/yyyy");

	private Long vlong;
	// Shared default for vlong, declared before VARIANT_LONG_ZERO so that constant is built from 0
	// rather than from a still-null field, which would make it a NULL variant.
	private static final Long LONG_ZERO = 0L;

	// Unlike the other slots, this one is preset by its initializer rather than in each
	// constructor; DOUBLE_ZERO is a static field set before the shared VARIANT_ constants below,
	// so it is non-null whenever an instance is created.
	private Double vdouble = Variant.DOUBLE_ZERO;
	private static final Double DOUBLE_ZERO = 0.0;

	// Tag that decides which slot is live; every getter switches on it, and setNull changes only
	// this field.
	private WFRRuleType type;
	private StringBuilder vstr;
	// Shared empty builder reused by setValue(String) and setValue(StringBuilder) for empty input;
	// it must never be mutated, which is why append replaces vstr rather than appending to it
	// while vstr is this instance.
	private static final StringBuilder STRING_CLEAN = new StringBuilder();

	private Boolean vbool;
	private static final Boolean BOOLEAN_FALSE = false;
	private static final Boolean BOOLEAN_TRUE = true;

	// Set through setStatic on the shared constants; append refuses to modify a variant with this
	// flag.
	private boolean staticVariant = false;

	// Live only for OBJECT; arrays other than byte[] are stored as a List by checkObjectType, and
	// Blob and Clob inputs are stored as their bytes or text.
	private Object vobject;

	// Native prototype names understood by getJNAValue and getJNAType; both methods test the same
	// names and must map each name consistently with the other.
	private static final String NATIVE_TYPE_CHARARRAY = "char*";
	private static final String NATIVE_TYPE_INT = "int";
	private static final String NATIVE_TYPE_BOOL = "bool";
	private static final String NATIVE_TYPE_CHAR = "char";
	private static final String NATIVE_TYPE_WCHAR = "wchar";
	private static final String NATIVE_TYPE_SHORT = "short";
	private static final String NATIVE_TYPE_LONG = "long";
	private static final String NATIVE_TYPE_LONG64 = "long64";
	private static final String NATIVE_TYPE_FLOAT = "float";
	private static final String NATIVE_TYPE_DOUBLE = "double";
	private static final String NATIVE_TYPE_POINTER = "void*";
	private static final String NATIVE_TYPE_LPVOID = "";
	private static final String NATIVE_TYPE_LPCSTR = "";
	private static final String NATIVE_TYPE_WORD = "WORD";
	private static final String NATIVE_TYPE_DWORD = "DWORD";
	private static final String NATIVE_TYPE_BYTE = "BYTE";
	private static final String NATIVE_TYPE_HANDLE = "HANDLE";
	private static final String NATIVE_TYPE_TCHAR = "TCHAR";

	// Shared constants; each constructor argument is declared earlier in the class, so it is
	// already set when these run in textual order.
	public static final Variant VARIANT_LONG_ZERO = new Variant(
			Variant.LONG_ZERO);
	public static final Variant VARIANT_DOUBLE_ZERO = new Variant(
			Variant.DOUBLE_ZERO);
	public static final Variant VARIANT_DATE_1980 = new Variant(
			Variant.DATE_1980);
	public static final Variant VARIANT_TRUE = new Variant(
			Variant.BOOLEAN_TRUE);
	public static final Variant VARIANT_FALSE = new Variant(
			Variant.BOOLEAN_FALSE);
	public static final Variant VARIANT_NULL = new Variant((Object) null);
	public static final Variant VARIANT_STRING_EMPTY = new Variant("");

	static {
		// Marks every shared constant static so append throws instead of changing a value that all
		// callers share.
		VARIANT_LONG_ZERO.setStatic(true);
		VARIANT_DOUBLE_ZERO.setStatic(true);
		VARIANT_DATE_1980.setStatic(true);
		VARIANT_TRUE.setStatic(true);
		VARIANT_FALSE.setStatic(true);
		Variant.VARIANT_NULL.setStatic(true);
		Variant.VARIANT_STRING_EMPTY.setStatic(true);
	}

	// Trims the converted text, so LONG 42 gives "42" and NULL gives an empty result.
	public String getTrimString() {
		return getString().trim();
	}

	// Unlike the Object constructor, this does not dispatch on the runtime type: setObject(5)
	// stores an Integer with type OBJECT, which isNumeric still reports as numeric. Arrays other
	// than byte[] are turned into a List first.
	public void setObject(Object vobject) {
		if (vobject == null) {
			setNull();
		} else {
			this.vobject = checkObjectType(vobject);
			type = WFRRuleType.OBJECT;
		}
	}

	/**
	 * Returns a typed "java" array for this object. If the "objectContent
	 * class is a list the content of the list is added to the typed array in
	 * the same order.
	 * 
	 * @param t
	 *            the type of the array instances
	 * @param mustUseVariantPool
	 * @return
	 * @throws WFRRuleException
	 */
	public Object toArray(Class<?> t, boolean mustUseVariantPool)
			throws ClassCastException, WFRRuleException {
		// Accepts either the element class or an array class, e.g. String[].class becomes
		// String.class.
		if (t.isArray()) {
			t = t.getComponentType();
		}
		Object o = getObject();
		if (o == null) {
			// A NULL variant yields an empty array of the element type.
			return Array.newInstance(t, 0);
		}
		// Existing arrays, such as the byte[] kept from a Blob, are returned unchanged without
		// checking their element type against t.
		if (o.getClass().isArray()) {
			return o;
		}
		// Each list element must be assignable to t, or unwrap to it when t is primitive,
		// otherwise Array.set throws IllegalArgumentException.
		if (o instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> input = (List<Object>) o;
			Object result = Array.newInstance(t, input.size());
			for (int index = 0; index < input.size(); index++) {
				// With the pool flag each element is passed through VariantPool.get; without it,
				// Variant elements are converted to t via toObject(Class) and other elements are
				// stored as they are.
				if (mustUseVariantPool) {
					Array.set(result, index, VariantPool.get(input.get(index)));
				} else {
					if (input.get(index) instanceof Variant) {
						Array.set(result, index,
								((Variant) input.get(index)).toObject(t));
					} else {
						Array.set(result, index, input.get(index));
					}
				}
			}
			return result;
		}
		// Any other single value, including the String of a STRING variant, becomes a one-element
		// array.
		Object result = Array.newInstance(t, 1);
		Array.set(result, 0, o);
		return result;
	}

	// For STRING it reads the builder length directly; other types measure their converted text,
	// e.g. LONG 1234 gives 4, DOUBLE 1.5 gives 3 and NULL gives 0.
	public int getStringSize() {
		if (type == WFRRuleType.STRING) {
			if (vstr != null) {
				return vstr.length();
			} else {
				return 0;
			}
		}
		return toString().length();
	}

	/**
	 * Construtor de Variant VArchar (WFR)
	 * 
	 * @param ruleType
	 * @param value
	 * @throws WFRRuleException
	 */
	public Variant(WFRRuleType ruleType, String value) throws WFRRuleException {
		// Every constructor presets the unused slots to the shared defaults so no getter meets a
		// null slot after setType; the typed setValue call that follows picks the live one.
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		// Blank input of any rule type, such as three spaces, becomes NULL instead of raising a
		// conversion error.
		if (value == null || value.trim().length() == 0) {
			setNull();
		} else {
			switch (ruleType) {
			case DOUBLE:
				try {
					// The text is rewritten by two regular-expression replacements before
					// Double.valueOf parses it; on failure the rewritten text, not the original,
					// goes into the exception.
					value = value.replaceAll(a.a(""), "");
					value = value.replaceAll(a.a(""), a.a(""));
					setValue(Double.valueOf(value));
				} catch (NumberFormatException nfe) {
					throw new WFRRuleException(
							ExceptionMessage.ERROR_DOUBLE_CONVERSION, value);
				}
				break;

			case LONG:
				try {
					// The text is not trimmed here, so " 12" makes Long.valueOf fail and raises
					// ERROR_LONG_CONVERSION, while "12" gives LONG 12.
					setValue(Long.valueOf(value));
				} catch (NumberFormatException nfe) {
					throw new WFRRuleException(
							ExceptionMessage.ERROR_LONG_CONVERSION, value);
				}
				break;

			case STRING:
				setValue(value);
				break;

			case DATE:
				// If Functions.toDate returns null, setValue(Date) turns the variant into NULL.
				setValue(Functions.toDate(value));
				break;

			case BOOLEAN:
				// Boolean.valueOf is true only for "true" ignoring case, so "1" gives false here
				// although getBoolean accepts "1".
				setValue(Boolean.valueOf(value));
				break;

			default:
				// Other rule types go through setValue(Object), which has no String branch, so the
				// text is kept with type OBJECT.
				setValue((Object) value);
				break;
			}
		}
	}

	// Null gives NULL and empty text shares STRING_CLEAN; see setValue(String).
	public Variant(String value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	// JDBC positions start at 1, so getBytes(1, length) reads the whole blob; if reading fails the
	// error is logged and the type still becomes OBJECT with vobject left as it was.
	private void setValue(Blob value) {
		if (value == null) {
			setNull();
		} else {
			try {
				vobject = value.getBytes(1, (int) value.length());
			} catch (SQLException e) {
				logger.error(e);
			}
			type = WFRRuleType.OBJECT;
		}
	}

	// For STRING it returns the internal builder itself, possibly the shared STRING_CLEAN, so
	// callers must only read it or copy it, as setValue(StringBuilder) does; other types get a
	// fresh builder of their text.
	private StringBuilder getStringBuilder() {
		if (type == WFRRuleType.STRING) {
			return vstr;
		}
		return new StringBuilder(toString());
	}

	// The float is widened to double, so 0.1f is stored as 0.10000000149011612.
	public Variant(Float value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		if (value == null) {
			setNull();
		} else {
			setValue(value.doubleValue());
		}
	}

	// Negates numbers in place: LONG 5 becomes -5, DOUBLE 2.5 becomes -2.5, and a STRING that
	// Functions.toNumber reads as 3 becomes DOUBLE -3.0, changing its type. BOOLEAN is inverted;
	// DATE, RESULTSET, OBJECT and NULL are left unchanged.
	public void not() throws WFRRuleException {
		switch (this.type) {

		case OBJECT:
		case NULL:
			/*
			 * pas d'oppération possible pour oBJECT et NULL
			 */
			break;

		case DOUBLE:
			this.setValue(-this.getDouble());
			break;

		case LONG:
			this.setValue(-this.getLong());
			break;

		case STRING:
			this.setValue(-this.getDouble());
			break;

		case DATE:
			break;

		case BOOLEAN:
			/*
			 * cas de la négation
			 */
			this.setValue(!this.getBoolean());
			break;

		case RESULTSET:
			break;
		}
	}

	/**
	 * Construit une chaine compatible avec la notation List du Javascript.
	 * 
	 * @param value
	 * @return
	 */
	private String buildList(List<?> value) {
		// Renders each element by kind: numeric Variants and numbers as their toString, other
		// Variants through toJS, Dates through Functions.formatDateTime between two a.a texts,
		// nested Lists recursively, and anything else through Functions.stringToJs. A null list
		// gives only the opening bracket and the closing text.
		StringBuilder text = new StringBuilder();
		text.append("[");
		boolean first = true;
		if (value != null) {
			for (Object v : value) {
				// The first flag writes the a.a text only between elements, never before the first
				// one.
				if (!first) {
					text.append(a.a(""));
				} else {
					first = false;
				}
				// Null elements get their own fixed a.a text rather than being skipped, so element
				// positions are kept.
				if (v == null) {
					text.append(a.a(""));
				} else {
					if (v instanceof Variant) {
						Variant var = (Variant) v;
						if (var.isNumeric()) {
							text.append(v.toString());
						} else {
							text.append(var.toJS());
						}
					} else {
						if (Functions.isNumeric(v)) {
							text.append(v.toString());
						} else if (v instanceof Date) {
							text.append(a.a("")).append(
									Functions.formatDateTime((Date) v))
									.append(a.a(""));
						} else if (v instanceof List<?>) {
							// Recursion renders nested lists to any depth.
							text.append(buildList((List<?>) v));
						} else {
							text.append(a.a("")).append(
									Functions.stringToJs(v.toString())).append(
									a.a(""));
						}
					}
				}
			}
		}
		text.append(a.a(""));
		return text.toString();
	}

	private void setValue(Boolean value) {
		if (value == null) {
			setNull();
		} else {
			vbool = value;
			type = WFRRuleType.BOOLEAN;
		}
	}

	// Same as toObject(); NULL gives null.
	public Object getObject() throws WFRRuleException {
		return toObject();
	}

	// Converts the live slot to a Date: LONG is taken as milliseconds since the epoch, DOUBLE is
	// rounded first (1500.5 gives 1501 ms), and STRING and non-Date objects go through
	// Functions.toDate. NULL and BOOLEAN fall to the default branch and throw
	// ERROR_NULL_CONVERSION_NOT_ALLOWED.
	public Date getDate() throws WFRRuleException {
		Date result;
		switch (type) {
		case DATE:
			result = vdate;
			break;
		case RESULTSET:
			throw new WFRRuleException(
					ExceptionMessage.ERROR_DOUBLE_CONVERSION,
					ExceptionMessage.LABEL_TABLE);
		case OBJECT:
			if (vobject instanceof Date) {
				result = (Date) vobject;
			} else {
				result = Functions.toDate(vobject.toString());
			}
			// An OBJECT whose text Functions.toDate cannot read raises ERROR_VALUE_MUST_BE_DATE
			// with that text.
			if (result == null) {
				throw new WFRRuleException(
						ExceptionMessage.ERROR_VALUE_MUST_BE_DATE,
						vobject.toString());
			}
			break;
		case STRING:
			result = Functions.toDate(vstr.toString());
			break;
		case LONG:
			result = new Date(vlong);
			break;
		case DOUBLE:
			result = new Date(Math.round(vdouble));
			break;
		default:
			throw new WFRRuleException(
					ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
		}
		return result;
	}

	/**
	 * Indique si la valeur de cette variable est NULL.
	 * 
	 * @return true/false
	 */
	public Boolean isNull() {
		return type == WFRRuleType.NULL;
	}

	// Defaults to passing list elements through VariantPool.get; toObject(Class) uses the other
	// mode for array targets.
	public Object toArray(Class<?> t) throws ClassCastException,
			WFRRuleException {
		return toArray(t, true);
	}

	// byte[] is kept as an array so binary content stays intact; every other array, primitive or
	// not, becomes an ArrayList, e.g. int[]{1, 2} becomes a List of Integer 1 and 2.
	private Object checkObjectType(Object value) {
		if (value == null) {
			return null;
		}
		if (value.getClass().isArray()) { // bonne idée de les avoir sous forme
											// de liste?
			if (value instanceof byte[]) {
				return value;
			}
			return convertToList(value);
		}
		return value;
	}

	// Returns the live slot in its boxed Java type: String for STRING, Long, Double, Boolean,
	// Date, the ResultSet, or the raw object; NULL falls to the default and gives null.
	public Object toObject() throws ClassCastException, WFRRuleException {
		Object result = null;
		switch (type) {
		case STRING:
			result = getString();
			break;
		case DATE:
			result = getDate();
			break;
		case RESULTSET:
			result = getResultSet();
			break;
		case DOUBLE:
			result = getDouble();
			break;
		case LONG:
			result = getLong();
			break;
		case BOOLEAN:
			result = getBoolean();
			break;
		case OBJECT:
			result = vobject;
			break;
		default:
			break;
		}
		return result;
	}

	// The buffer's content is copied into a new StringBuilder before any null check, so the buffer
	// must not be null.
	public Variant(StringBuffer value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(new StringBuilder(value));
	}

	// Converts the value to the Java type JNA expects for a native prototype name, matching
	// getJNAType. Integer-like targets go through getDouble and then narrow: DOUBLE 3.7 gives int
	// 3, and 300 for char, BYTE or TCHAR gives byte 44. wchar takes the first character, so an
	// empty string throws StringIndexOutOfBoundsException. Unknown names raise WFRException with
	// ERROR_UNSUPPORTED_NATIVE_TYPE.
	public Object getJNAValue(String nativeProto) throws Exception {
		if (nativeProto.equals(NATIVE_TYPE_CHARARRAY)) {
			return getString();
		}
		if (nativeProto.equals(NATIVE_TYPE_LPCSTR)) {
			return getString();
		}
		if (nativeProto.equals(NATIVE_TYPE_INT)) {
			return getDouble().intValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_DWORD)) {
			return getDouble().intValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_BOOL)) {
			return getBoolean();
		}
		if (nativeProto.equals(NATIVE_TYPE_CHAR)) {
			return getDouble().byteValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_BYTE)) {
			return getDouble().byteValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_TCHAR)) {
			return getDouble().byteValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_SHORT)) {
			return getDouble().shortValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_WORD)) {
			return getDouble().shortValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_WCHAR)) {
			return getString().charAt(0);
		}
		if (nativeProto.equals(NATIVE_TYPE_LONG)) {
			// NativeLong follows the size of the platform's C long, while long64 passes a 64-bit
			// Java long.
			return new NativeLong(getLong());
		}
		if (nativeProto.equals(NATIVE_TYPE_LONG64)) {
			return getLong();
		}
		if (nativeProto.equals(NATIVE_TYPE_FLOAT)) {
			return getDouble().floatValue();
		}
		if (nativeProto.equals(NATIVE_TYPE_DOUBLE)) {
			return getDouble();
		}
		if (nativeProto.equals(NATIVE_TYPE_POINTER)) {
			// Pointer-like names turn the numeric value into a constant address with
			// Pointer.createConstant.
			return Pointer.createConstant(getLong());
		}
		if (nativeProto.equals(NATIVE_TYPE_LPVOID)) {
			return Pointer.createConstant(getLong());
		}
		if (nativeProto.equals(NATIVE_TYPE_HANDLE)) {
			return Pointer.createConstant(getLong());
		}
		throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE,
				nativeProto);
	}

	public void setLong(Long value) {
		// The old long is handed to VariantPool.remove before it is replaced, even when the new
		// value is null.
		VariantPool.remove(vlong);
		if (value == null) {
			setNull();
		} else {
			vlong = value;
			type = WFRRuleType.LONG;
		}
	}

	public Variant(ResultSet value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	// For STRING the builder content is copied, but Date, ResultSet and plain objects are shared
	// by reference, because the setValue overloads store what they are given. An OBJECT holding a
	// String stays OBJECT, because setValue(Object) has no String branch.
	public Variant(Variant value) throws WFRRuleException {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		if (value == null) {
			setNull();
		} else {
			switch (value.getType()) {
			case DATE:
				setValue(value.getDate());
				break;
			case DOUBLE:
				setValue(value.getDouble());
				break;
			case LONG:
				setValue(value.getLong());
				break;
			case STRING:
				setValue(value.getStringBuilder());
				break;
			case RESULTSET:
				setValue(value.getResultSet());
				break;
			case BOOLEAN:
				setValue(value.getBoolean());
				break;
			case OBJECT:
				setValue(value.getObject());
				break;
			default:
				setNull();
				break;
			}
		}
	}

	public void setResultSet(ResultSet value) {
		if (value == null) {
			setNull();
		} else {
			vrset = value;
			type = WFRRuleType.RESULTSET;
		}
	}

	private void setValue(ResultSet value) {
		if (value == null) {
			setNull();
		} else {
			vrset = value;
			type = WFRRuleType.RESULTSET;
		}
	}

	public Variant(Double value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	public Variant(Long value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	public Variant(Boolean value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	/**
	 * Renvoie la valeur contenue dans cette variable sous la forme d'une String
	 * Bien sur, toutes les conversions sont effectuées.
	 * 
	 * @return String
	 */
	public String getString() {
		// DATE is formatted in the default time zone as dd/MM/yyyy HH:mm:ss with a 24-hour clock;
		// DOUBLE uses String.valueOf, so 1.0 gives "1.0", and LONG 1 gives "1"; BOOLEAN true gives
		// "true" and false another a.a text; NULL gives an empty string.
		String result;
		switch (type) {
		case DATE:
			if (vdate != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(vdate);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");
				result = sdf.format(c.getTime());
			} else {
				result = "";
			}
			break;
		case DOUBLE:
			result = String.valueOf(vdouble);
			break;
		case LONG:
			result = String.valueOf(vlong);
			break;
		case RESULTSET:
			result = a.a("");
			break;
		case STRING:
			result = vstr.toString();
			break;
		case BOOLEAN:
			result = (vbool ? "true" : a.a(""));
			break;
		case OBJECT:
			// Blob content is decoded with the platform default charset; if reading a Blob or Clob
			// fails, the error is logged and the code falls back to vobject.toString().
			if (vobject instanceof Blob) {
				Blob blob = Blob.class.cast(vobject);
				try {
					return new String(blob.getBytes(1, (int) blob.length()));
				} catch (SQLException e) {
					logger.error(e);
				}
			} else {
				if (vobject instanceof Clob) {
					Clob clob = Clob.class.cast(vobject);
					try {
						return clob.getSubString(1, (int) clob.length());
					} catch (SQLException e) {
						logger.error(e);
					}
				}				
			}
			result = vobject.toString();
			break;
		default:
			result = "";
			break;
		}
		return result;
	}

	public void setDouble(Double value) {
		VariantPool.remove(vdouble);
		if (value == null) {
			setNull();
		} else {
			vdouble = value;
			type = WFRRuleType.DOUBLE;
		}
	}

	
	/**
	 * test si cet opérande est numérique : type LONG ou DOUBLE ou objet Number.
	 * 
	 * @return
	 */
	public Boolean isNumeric() {
		return type == WFRRuleType.DOUBLE || type == WFRRuleType.LONG
				|| (type == WFRRuleType.OBJECT && this.vobject instanceof Number);
	}

	/**
	 * Renvoie la valeur de cette variant dans un objet du type demandé.
	 * 
	 * @param desiredType
	 *            Type désiré
	 * @return
	 * @throws ClassCastException
	 * @throws WFRRuleException
	 */
	public Object toObject(Class<?> desiredType) throws ClassCastException,
			WFRRuleException {
		// If the natural value is already an instance of the target it is returned as is, so
		// Object.class gives the raw value. The remaining checks run in a fixed order and the
		// first match wins; isAssignableFrom(String.class) also matches interfaces that String
		// implements, such as CharSequence, so those targets get the text form.
		Object value = toObject();
		if (desiredType.isInstance(value)) {
			return value;
		}
		if (desiredType.isAssignableFrom(String.class)) {
			return getString();
		}
		if (desiredType.isAssignableFrom(BigInteger.class)) {
			// BigInteger parses the text form: LONG 42 gives 42, while a DOUBLE's text such as
			// "42.0" makes the constructor throw NumberFormatException.
			return new BigInteger(this.toString());
		}
		if (desiredType.isAssignableFrom(BigDecimal.class)) {
			// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625.
			return new BigDecimal(getDouble().doubleValue());
		}
		if (desiredType.isAssignableFrom(Byte.TYPE) || desiredType == Byte.class) {
			// Narrowing keeps the low bits of the long: 300 gives byte 44, and for Short below
			// 70000 gives 4464.
			return new Byte(getLong().byteValue());
		}
		if (desiredType.isAssignableFrom(Boolean.TYPE)) {
			return getBoolean();
		}
		if (desiredType.isAssignableFrom(Double.TYPE) || desiredType == Double.class) {
			return getDouble();
		}
		if (desiredType.isAssignableFrom(Float.TYPE) || desiredType == Float.class) {
			return new Float(getDouble().floatValue());
		}
		if (desiredType.isAssignableFrom(Integer.TYPE) || desiredType == Integer.class) {
			return new Integer(getLong().intValue());
		}
		if (desiredType.isAssignableFrom(Long.TYPE) || desiredType == Long.class) {
			return getLong();
		}
		if (desiredType.isAssignableFrom(Short.TYPE) || desiredType == Short.class) {
			return new Short(getLong().shortValue());
		}
		// Number targets keep LONG as Long; every other type goes through getDouble.
		if (desiredType.isAssignableFrom(Number.class)) {
			if (type == WFRRuleType.LONG) {
				return getLong();
			} else {
				return getDouble();
			}
		}
		if (desiredType.isAssignableFrom(Date.class)) {
			return getDate();
		}
		if (desiredType.isAssignableFrom(Boolean.class)) {
			return getBoolean();
		}
		if (desiredType.isAssignableFrom(Calendar.class)) {
			// The Calendar is built in the default time zone from getDate, so it throws on the
			// same inputs that getDate does.
			Calendar c = Calendar.getInstance();
			c.setTime(getDate());
			return c;
		}
		if (desiredType.isArray()) {
			// Array targets convert list elements one by one through toObject(Class) rather than
			// through VariantPool.
			return toArray(desiredType, false);
		}
		// A Map is copied into a new bean of the target type. One-parameter methods whose names
		// start with the a.a prefix text are indexed case-insensitively by the name minus its
		// first three characters. The target needs a public no-argument constructor, and each map
		// value is converted to its method's parameter type recursively. Keys with no matching
		// method are ignored, and Map targets skip this step.
		if (vobject instanceof Map<?, ?>
				&& !Map.class.isAssignableFrom(desiredType)) {
			try {
				@SuppressWarnings("unchecked")
				Map<Object, Object> mapval = (Map<Object, Object>) vobject;
				Map<String, Method> mapcls = new TreeMap<String, Method>(
						String.CASE_INSENSITIVE_ORDER);
				for (Method mt : desiredType.getMethods()) {
					if (mt.getName().startsWith(a.a(""))
							&& mt.getParameterTypes().length == 1) {
						mapcls.put(mt.getName().substring(3), mt);
					}
				}
				Constructor<?> construct = desiredType.getConstructor();
				Object result = construct.newInstance();
				for (Object key : mapval.keySet()) {
					if (mapcls.containsKey(key)) {
						Variant v = new Variant(mapval.get(key));
						mapcls.get(key).invoke(result,
								v.toObject(mapcls.get(key).getParameterTypes()[0]));
					}
				}
				return result;
			} catch (Exception e) {
				// Any reflection failure is logged and the method falls through to the plain
				// value.
				logger.error(e);
			}
		}
		// defaut
		return toObject();
	}

	// Only the instant is kept; the calendar's time zone is not stored.
	private void setValue(Calendar value) {
		if (value == null) {
			setNull();
		} else {
			vdate = value.getTime();
			type = WFRRuleType.DATE;
		}
	}

	// Unwraps Data first, then dispatches on the runtime class in a fixed order; unlike
	// setValue(Object), it also maps String and Character to STRING, and Float, Integer,
	// BigInteger and BigDecimal to numbers.
	public Variant(Object value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		if (value instanceof Data<?>) {
			value = ((Data<?>) value).getValue();
		}
		if (value == null) {
			setNull();
		} else {
			if (value instanceof String || value instanceof Character) {
				setValue(value.toString());
			} else if (value instanceof StringBuilder) {
				setValue((StringBuilder) value);
			} else if (value instanceof StringBuffer) {
				setValue((StringBuffer) value);
			} else if (value instanceof Double) {
				setValue((Double) value);
			} else if (value instanceof Float) {
				setValue((Float) value);
			} else if (value instanceof BigDecimal) {
				// BigDecimal with scale 0 becomes LONG and any other scale becomes DOUBLE: 12
				// gives LONG 12, 12.50 (scale 2) gives DOUBLE 12.5, and 1E+3 (scale -3) gives
				// DOUBLE 1000.0.
				if (((BigDecimal) value).scale() == 0) {
					setValue(((BigDecimal) value).longValue());
				} else {
					setValue(((BigDecimal) value).doubleValue());
				}
			} else if (value instanceof Long) {
				setValue((Long) value);
			} else if (value instanceof BigInteger) {
				// longValue keeps only the low 64 bits of a larger BigInteger.
				setValue(((BigInteger) value).longValue());
			} else if (value instanceof Integer) {
				setValue(((Integer) value).longValue());
			} else if (value instanceof Date) {
				setValue((Date) value);
			} else if (value instanceof java.sql.Date) {
				setValue((Date) value);
			} else if (value instanceof Calendar) {
				setValue((Calendar) value);
			} else if (value instanceof Timestamp) {
				long time = ((Timestamp) value).getTime();
				setValue(new Date(time));
			} else if (value instanceof Boolean) {
				setValue((Boolean) value);
			} else if (value instanceof ResultSet) {
				setValue((ResultSet) value);
			} else if (Functions.implementsOrExtends(value.getClass(),
					Blob.class)) {
				setValue((Blob) value);
			} else if (Functions.implementsOrExtends(value.getClass(),
					Clob.class)) {
				setValue((Clob) value);
			} else {
				// Unrecognised types are stored as OBJECT; arrays other than byte[] become a List.
				vobject = checkObjectType(value);
				type = WFRRuleType.OBJECT;
			}
		}
	}

	public boolean isStatic() {
		return staticVariant;
	}

	/**
	 * Renvoie la valeur de cette variable sous la forme d'un Double.
	 * 
	 * @return Double
	 */
	public Double getDouble() throws WFRRuleException {
		// DATE gives its epoch milliseconds, BOOLEAN 1.0 or 0.0, a Number object its doubleValue,
		// and any other object or NULL 0.0 rather than failing. STRING goes through
		// Functions.toNumber and raises ERROR_DOUBLE_CONVERSION when that returns null; RESULTSET
		// always raises.
		Double result;
		switch (type) {
		case DATE:
			result = Long.valueOf(vdate.getTime()).doubleValue();
			break;
		case LONG:
			result = vlong.doubleValue();
			break;
		case DOUBLE:
			result = vdouble;
			break;
		case STRING:
			Number v;
			if ((v = Functions.toNumber(vstr.toString())) == null) {
				throw new WFRRuleException(
						ExceptionMessage.ERROR_DOUBLE_CONVERSION, vstr);
			}
			result = v.doubleValue();
			break;
		case RESULTSET:
			throw new WFRRuleException(
					ExceptionMessage.ERROR_DOUBLE_CONVERSION,
					ExceptionMessage.LABEL_TABLE);
		case BOOLEAN:
			result = (vbool ? 1.0 : 0);
			break;
		case OBJECT:
			if (vobject instanceof Number) {
				result = ((Number) vobject).doubleValue();
			} else {
				result = 0.0;
			}
			break;
		default:
			result = 0.0;
			break;
		}
		return result;
	}

	private void setNull() {
		type = WFRRuleType.NULL;
		/*
		 * On ne se préoccupe pas dez nettoyer les valeurs associées à cette
		 * variable puisque le type la désigne comme invalide.
		 */
	}

	private void setValue(Long value) {
		if (value == null) {
			setNull();
		} else {
			vlong = value;
			type = WFRRuleType.LONG;
		}
	}

	// Empty text shares STRING_CLEAN instead of getting a new builder.
	private void setValue(String value) {
		if (value == null) {
			setNull();
		} else {
			if (value.length() == 0) {
				vstr = STRING_CLEAN;
			} else {
				vstr = new StringBuilder(value);
			}
			type = WFRRuleType.STRING;
		}
	}

	// Changes only the tag: on a fresh variant, setType(LONG) makes getLong return 0 from
	// LONG_ZERO, and after setNull the matching slot's old value is seen again.
	public void setType(WFRRuleType type) {
		this.type = type;
	}

	// Gives the Java class JNA uses for each prototype name that getJNAValue accepts; the two
	// lists must stay in step, so a name added to one needs the matching conversion in the other.
	public static Class<?> getJNAType(String nativeType) throws WFRException {
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY)) {
			return String.class;
		}
		if (nativeType.equals(NATIVE_TYPE_LPCSTR)) {
			return String.class;
		}
		if (nativeType.equals(NATIVE_TYPE_BOOL)) {
			return Boolean.class;
		}
		if (nativeType.equals(NATIVE_TYPE_INT)) {
			return Integer.class;
		}
		if (nativeType.equals(NATIVE_TYPE_DWORD)) {
			return Integer.class;
		}
		if (nativeType.equals(NATIVE_TYPE_CHAR)) {
			return Byte.class;
		}
		if (nativeType.equals(NATIVE_TYPE_BYTE)) {
			return Byte.class;
		}
		if (nativeType.equals(NATIVE_TYPE_TCHAR)) {
			return Byte.class;
		}
		if (nativeType.equals(NATIVE_TYPE_SHORT)) {
			return Short.class;
		}
		if (nativeType.equals(NATIVE_TYPE_WORD)) {
			return Short.class;
		}
		if (nativeType.equals(NATIVE_TYPE_WCHAR)) {
			return Character.class;
		}
		if (nativeType.equals(NATIVE_TYPE_LONG)) {
			return NativeLong.class;
		}
		if (nativeType.equals(NATIVE_TYPE_LONG64)) {
			return Long.class;
		}
		if (nativeType.equals(NATIVE_TYPE_FLOAT)) {
			return Float.class;
		}
		if (nativeType.equals(NATIVE_TYPE_DOUBLE)) {
			return Double.class;
		}
		if (nativeType.equals(NATIVE_TYPE_POINTER)) {
			return Pointer.class;
		}
		if (nativeType.equals(NATIVE_TYPE_LPVOID)) {
			return Pointer.class;
		}
		if (nativeType.equals(NATIVE_TYPE_HANDLE)) {
			return Pointer.class;
		}
		throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE,
				nativeType);
	}

	private void setValue(StringBuffer value) {
		if (value == null) {
			setNull();
		} else {
			setValue(new StringBuilder(value));
		}
	}

	private void setValue(StringBuilder value) {
		if (value == null) {
			setNull();
		} else {
			// A non-empty builder is copied, so later appends to this variant never change the
			// caller's builder, and changes to the caller's builder never reach this variant.
			if (value.length() == 0) {
				this.vstr = Variant.STRING_CLEAN;
			} else {
				vstr = new StringBuilder(value);
			}
			type = WFRRuleType.STRING;
		}
	}

	public Variant(Date value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	// Produces a script literal for the live type: LONG and DOUBLE as decimal text, BOOLEAN as
	// true or false, STRING through Functions.stringToJs between two a.a texts, and lists through
	// buildList. DATE writes year, month, day, hour, minute and second from a default-zone
	// calendar; Calendar.MONTH is zero-based, so March is written as 2.
	public String toJS() {
		StringBuilder str = new StringBuilder();
		switch (type) {
		case DATE:
			if (vdate != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(vdate);
				str.append(a.a(""));
				str.append(c.get(Calendar.YEAR)).append(a.a(""));
				str.append(c.get(Calendar.MONTH)).append(a.a(""));
				str.append(c.get(Calendar.DAY_OF_MONTH)).append(a.a(""));
				str.append(c.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
				str.append(c.get(Calendar.MINUTE)).append(a.a(""));
				str.append(c.get(Calendar.SECOND)).append(a.a(""));
			} else {
				str.append(a.a(""));
			}
			break;
		case LONG:
			str.append(vlong.longValue());
			break;
		case DOUBLE:
			str.append(vdouble.doubleValue());
			break;
		case RESULTSET:
			str.append(a.a(""));
			break;
		case STRING:
			str.append(a.a("")).append(
					Functions.stringToJs(vstr.toString())).append(a.a(""));
			break;
		case BOOLEAN:
			str.append(vbool);
			break;
		case OBJECT:
			// A java.sql.Time writes only hour, minute, second and millisecond, then leaves the
			// switch before the list and text branches.
			if (vobject instanceof Time) {
				Time tm = (Time) vobject;
				if (tm != null) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(tm.getTime());
					str.append(a.a(""));
					str.append(c.get(Calendar.HOUR_OF_DAY)).append(a.a(""));
					str.append(c.get(Calendar.MINUTE)).append(a.a(""));
					str.append(c.get(Calendar.SECOND)).append(a.a(""));
					str.append(c.get(Calendar.MILLISECOND)).append(a.a(""));
				} else {
					str.append(a.a(""));
				}
				break;				
			}
			if (vobject instanceof List<?>) {
				str.append(buildList((List<?>) vobject));
			} else if (vobject instanceof Object[]) {
				str.append("[");
				boolean first = true;
				for (Object o : Arrays.asList((Object[]) vobject)) {
					if (!first) {
						str.append(a.a(""));
					} else {
						first = false;
					}
					str.append(a.a(""));
					if (o != null) {
						str.append(o.toString());
					}
					str.append(a.a(""));
				}
				str.append(a.a(""));
			} else {
				// Any other object is written as escaped text between two a.a texts.
				str.append(a.a(""));
				if (vobject != null) {
					str.append(Functions.stringToJs(vobject
							.toString()));
				}
				str.append(a.a(""));
			}
			break;
		default:
			str.append(a.a(""));
		}
		return str.toString();
	}

	// Starts as NULL, so append can fill it.
	public Variant() {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setNull();
	}

	// Concatenates the text of each argument onto this variant and returns it for chaining; the
	// shared NULL, static variants and types other than STRING or NULL throw. While the variant is
	// NULL or still holds STRING_CLEAN, the argument's text replaces the content through a copying
	// setValue, so the shared empty builder is never appended to. Example: a NULL variant given
	// "ab" and "cd" becomes STRING "abcd".
	public Variant append(Variant... value) throws Exception {
		if (this == Variant.VARIANT_NULL) {
			throw new Exception(a.a(""));
		}
		if (this.isStatic()) {
			throw new Exception(a.a(""));
		}
		if (this.type != WFRRuleType.STRING && this.type != WFRRuleType.NULL) {
			throw new Exception(a.a(""));
		}
		for (Variant v : value) {
			if (this.type == WFRRuleType.NULL || vstr == STRING_CLEAN) {
				this.setValue(v.getStringBuilder());
			} else {
				vstr.append(v.getStringBuilder());
			}
		}
		return this;
	}

	public void setDate(Date value) {
		VariantPool.remove(vdate);
		if (value == null) {
			setNull();
		} else {
			vdate = value;
			type = WFRRuleType.DATE;
		}
	}

	public void setString(String string) {
		// Unlike setValue(String), empty text gets a new builder instead of STRING_CLEAN; the old
		// text is first handed to VariantPool.remove.
		VariantPool.remove(vstr.toString());
		if (string == null) {
			setNull();
		} else {
			vstr = new StringBuilder(string);
			type = WFRRuleType.STRING;
		}
	}

	private List<Object> convertToList(Object value) {
		// Array.get boxes primitive elements, so a double[] becomes a List of Double.
		List<Object> result = new ArrayList<Object>(Array.getLength(value));
		for (int index = 0; index < Array.getLength(value); index++) {
			result.add(Array.get(value, index));
		}
		return result;
	}

	/**
	 * Renvoie le type de la variable.
	 * 
	 * @return le type des données stockées dans cette variable.
	 */
	public WFRRuleType getType() {
		return type;
	}

	/**
	 * Renvoie la valeur de cette variable sous la forme d'un long.
	 * 
	 * @return Long
	 */
	public Long getLong() throws WFRRuleException {
		// DOUBLE truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; DATE gives epoch
		// milliseconds, BOOLEAN 1 or 0, a Number object its longValue, and other objects or NULL
		// 0. STRING goes through Functions.toNumber and raises ERROR_LONG_CONVERSION when that
		// returns null.
		Long result;
		switch (type) {
		case DATE:
			result = vdate.getTime();
			break;
		case LONG:
			result = vlong;
			break;
		case STRING:
			Number v;
			if ((v = Functions.toNumber(vstr.toString())) == null) {
				throw new WFRRuleException(
						ExceptionMessage.ERROR_LONG_CONVERSION, vstr);
			}
			result = v.longValue();
			break;
		case DOUBLE:
			result = getDouble().longValue();
			break;
		case RESULTSET:
			throw new WFRRuleException(
					ExceptionMessage.ERROR_DOUBLE_CONVERSION,
					ExceptionMessage.LABEL_TABLE);
		case BOOLEAN:
			result = (vbool ? 1L : 0L);
			break;
		case OBJECT:
			if (vobject instanceof Number) {
				result = ((Number) vobject).longValue();
			} else {
				result = 0L;
			}
			break;
		default:
			result = 0L;
			break;
		}
		return result;
	}

	/**
	 * Comparaison de 2 Variants.
	 */
	@SuppressWarnings("unchecked")
	public int compareTo(Variant other) throws ClassCastException {
		// Starts at -1, which is also returned after any logged conversion failure. NULL equals
		// only NULL or a null argument, and a non-NULL value against null gives -1. Otherwise the
		// other operand is converted to this one's type, so LONG 5 against STRING "5" can give 0,
		// while STRING "10" against LONG 9 compares the texts "10" and "9" and gives a negative
		// number.
		int result = -1;
		try {
			if (this.type == WFRRuleType.NULL) {
				if (other == null || other.getType() == WFRRuleType.NULL) {
					result = 0;
				}
			} else {
				if (other == null) {
					// result reste à -1
				} else {
					switch (this.type) {
					case DATE:
						try {
							// Date conversion errors give -1 here without being logged.
							result = vdate.compareTo(other.getDate());
						} catch (Exception e) {
							/*
							 * si le format de la date est invalide ou si on a
							 * une exception de manière générale
							 */
							result = -1;
						}
						break;
					case LONG:
						if (vlong.longValue() == other.getLong().longValue()) {
							result = 0;
						} else if (vlong > other.getLong()) {
							result = 1;
						} else {
							result = -1;
						}
						break;
					case DOUBLE:
						if (vdouble.doubleValue() == other.getDouble()
								.doubleValue()) {
							result = 0;
						} else if (vdouble > other.getDouble()) {
							result = 1;
						} else {
							result = -1;
						}
						break;
					case STRING:
						result = vstr.toString().compareTo(other.getString());
						break;
					case RESULTSET:
						result = (vrset == other.getResultSet() ? 0 : -1);
						break;
					case BOOLEAN:
						result = (vbool == other.getBoolean() ? 0 : -1);
						break;
					case OBJECT:
						// OBJECT tries equals first and then the object's own compareTo when it is
						// Comparable; unequal objects that are not Comparable give -1.
						boolean eq = vobject.equals(other.getObject());
						if (eq) {
							result = 0;
						} else {
							if (vobject instanceof Comparable<?>) {
								result = ((Comparable<Object>) Comparable.class
										.cast(vobject)).compareTo(other
										.getObject());
							} else {
								result = -1;
							}
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("SYSTEM", "", e);
		}
		return result;
	}

	// Narrower than the Object constructor: String, Integer, Float and Calendar fall to the OBJECT
	// branch here, so an Integer 5 stays OBJECT instead of becoming LONG.
	private void setValue(Object value) {
		if (value instanceof Data<?>) {
			value = ((Data<?>) value).getValue();
		}
		if (value == null) {
			setNull();
		} else {
			if (value instanceof Double) {
				setValue((Double) value);
			} else if (value instanceof Long) {
				setValue((Long) value);
			} else if (value instanceof Date) {
				setValue((Date) value);
			} else if (value instanceof ResultSet) {
				setValue((ResultSet) value);
			} else if (value instanceof Boolean) {
				setValue((Boolean) value);
			} else if (value instanceof StringBuilder) {
				setValue((StringBuilder) value);
			} else if (value instanceof StringBuffer) {
				setValue((StringBuffer) value);
			} else {
				vobject = checkObjectType(value);
				type = WFRRuleType.OBJECT;
			}
		}
	}

	private void setValue(Date value) {
		if (value == null) {
			setNull();
		} else {
			vdate = value;
			type = WFRRuleType.DATE;
		}
	}

	private void setValue(Double d) {
		if (d == null) {
			setNull();
		} else {
			vdouble = d;
			type = WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Inserre le contenu de cette variable (si elle n'est pas NULL) dans le StringBuilder passé en paramètre
	 * @param s
	 * @return
	 */
	public StringBuilder appendTo(StringBuilder s) {
		// For STRING the builder is appended without first making a String; other types append
		// their converted text, and NULL adds nothing.
		if (type == WFRRuleType.STRING) {
			if (vstr != null) {
				return s.append(vstr);
			}
			return s;
		}
		return s.append(toString());
	}

	public Variant(StringBuilder value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		setValue(value);
	}

	/**
	 * Renvoie la valeur de cette variable sous la forme d'une String Bien sur,
	 * toutes les conversions sont effectuées et Null est géré.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		return getString();
	}

	public ResultSet getResultSet() throws WFRRuleException {
		// Any other type, including NULL, raises ERROR_DEFINE_VALUE_TABLE_OBJECT; the stored
		// ResultSet is returned as it is.
		if (type != WFRRuleType.RESULTSET) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT);
		}
		return vrset;
	}

	public Variant(Calendar value) {
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vbool = BOOLEAN_FALSE;
		// The calendar must not be null, because getTime is called before setValue(Date) can check
		// for null.
		setValue(value.getTime());
	}

	private void setValue(Clob value) {
		if (value == null) {
			setNull();
		} else {
			try {
				// Reads the whole Clob as a String using 1-based positions; on SQLException the
				// error is logged and the type still becomes OBJECT with vobject left as it was.
				vobject = value.getSubString(1, (int) value.length());
			} catch (SQLException e) {
				logger.error(e);
			}
			type = WFRRuleType.OBJECT;
		}
	}

	/**
	 * Renvoie la valeur de cette variable sous la forme d'un booleén.
	 * 
	 * @return Boolean
	 */
	public Boolean getBoolean() throws WFRRuleException {
		// STRING is matched, ignoring case, against a fixed set of spellings that includes "1" and
		// "true"; a match selects one a.a text and a miss selects another, and Boolean.valueOf
		// turns the chosen text into the result. DOUBLE and LONG are true only when positive, so
		// -1 and 0 give false and 0.5 gives true; objects other than Boolean, and NULL, give
		// false.
		Boolean result;
		switch (type) {
		case STRING:
			String str = vstr.toString();
			if (str.equals("1") || str.equalsIgnoreCase("")
					|| str.equalsIgnoreCase(a.a(""))
					|| str.equalsIgnoreCase(a.a(""))
					|| str.equalsIgnoreCase(a.a(""))
					|| str.equalsIgnoreCase("true")) {
				str = a.a("");
			} else {
				str = a.a("");
			}
			result = Boolean.valueOf(str);
			break;
		case RESULTSET:
			throw new WFRRuleException(
					ExceptionMessage.ERROR_BOOLEAN_CONVERSION,
					ExceptionMessage.LABEL_TABLE);
		case DOUBLE:
			result = vdouble > 0.0;
			break;
		case LONG:
			result = vlong > 0L;
			break;
		case BOOLEAN:
			result = vbool;
			break;
		case OBJECT:
			if (vobject instanceof Boolean) {
				result = (Boolean) vobject;
			} else {
				result = false;
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public void setStatic(boolean isStatic) {
		this.staticVariant = isStatic;
	}
}
