package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.PreparedSQL;

/**
 * This class is the implementation of the basic data field object pointing to a table field of a data source.
 *
 */
public class WFRField implements Cloneable, Comparable<WFRField>, Serializable {

	private static final long serialVersionUID = 4032888345124861766L;
	
	/**Table name*/
	private String table = "";
	/**Description of the field*/
	private String description = "";
	/**Field name*/
	private String field = "";
	/**Attributes of the field*/
	private WFRDataType type;
	/**Default value of the field - if setted*/
	private String defaultValue = "";
	/**Flag that tells if the field has a default value*/
	private boolean hasDefaultValue = false;
	/**Reference to the system to which the field belongs*/
	private WFRSystem sys;
	
	/**
	 * Class constructor
	 * @param sys System to which the field belongs.
	 * @param desc Description of the field.
	 * @param table Table name.
	 * @param field Field name.
	 * @param defaultValue Default value.
	 * @param type Type of the field.
	 */
	public WFRField(WFRSystem sys, String desc, String table, String field, String defaultValue, WFRDataType type){
		if (table != null) this.table = table;
		if (desc != null) this.description = desc;
		if (field != null) this.field = field;
		if (defaultValue != null && defaultValue.trim().length() > 0) {
			this.defaultValue = defaultValue.trim();
			this.hasDefaultValue = true;
		}
		this.type = type;
		this.sys = sys;
	}
	
	/**
	 * Set the default value
	 * @param d default value
	 */
	public void setDefaultValue(String d){
		if (d != null && d.trim().length() > 0) {
			this.defaultValue = d;
			this.hasDefaultValue = true;
		}
	}
	
	/**
	 * Set the field description
	 * @param descr field decription
	 */
	public void setDescription(String descr){
		this.description = descr;
	}
	
	/**
	 * Set the field data type
	 * @param type data type 
	 */
	public void setDataType(WFRDataType type) {
		this.type = type;
	}
	
	/**
	 * Clears down the default value of the field
	 */
	public void setDefaultValueAsNull(){
		this.defaultValue = "";
		this.hasDefaultValue = false;
	}
	
	
	/**
	 * Get default value for the field; the function makes use of a generator ID if the default value
	 * of the field starts with '@', performs a query or reads a system constant.
	 * @param driver HTMLInterface driver
	 * @param sysDBType key of the connection to use
	 * @param req request
	 * @return Default value for the field
	 */
	public Object getDefaultValue(HTMLInterface driver, String sysDBType, HttpServletRequest req) throws Exception {
		DBConnection con = driver.getData().connection(sysDBType);
		Object defVal = this.defaultValue;
		if (this.defaultValue.length() > 0 && this.defaultValue.charAt(0) == '@'){
			defVal = con.getGenID(this.defaultValue, this.field, this.table);
		}
		else if (defaultValue.toUpperCase().startsWith(a.a("")) && defaultValue.toUpperCase().endsWith(a.a(""))) 
		{
			ResultSet rs = null;
			try {
				//The default value is a SQL query definition; the query will be performed
				String SQL = defaultValue.substring(5, defaultValue.length() - 2).trim();
				PreparedSQL prepSQL = new PreparedSQL(SQL, driver.getData(), req);
				rs = con.getResultSet(prepSQL);
				if (rs.next()) {
					defVal = rs.getObject(1);
				}
				else {
					defVal = null;
				}
			}
			catch (Exception e){
				defVal = null;
			}
			finally {
				DBConnection.close(rs);
			}
		}
		else if ((defaultValue.toUpperCase().startsWith(a.a("")) || defaultValue.toUpperCase().startsWith(a.a(""))) && defaultValue.toUpperCase().endsWith(a.a(""))) 
		{
			String sysConst = defaultValue.substring(defaultValue.indexOf(a.a("")) + 1, defaultValue.length() - 2);
			defVal = sys.getSystemConstant(con, driver, sysConst, req);
		}
		return defVal;
	}
	
	/**
	 * Get the field name
	 * @return field name
	 */
	public String getField(){
		return this.field;
	}
	
	/**
	 * Get the table name
	 * @return table name
	 */
	public String getTable(){
		return this.table;
	}
	
	/**
	 * Get the field description
	 * @return field description
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Information about available field default value
	 * @return <b>true</b> field has a default value <b>false</b> field hasn't default value 
	 */
	public boolean hasDefaultValue(){
		return this.hasDefaultValue;
	}
	
	/**
	 * Get field default value
	 * @return Default value of the field
	 */
	public String getDefaultValue(){
		return this.defaultValue;
	}
	
	/**
	 * Get field datatype
	 * @return datatype
	 */
	public WFRDataType getDataType() {
		return this.type;
	}

	public int compareTo(WFRField wfrElement) {
		return this.description.compareTo(wfrElement.getDescription());
	}

	public WFRField cloneObj() throws CloneNotSupportedException {
		WFRDataType newType = null;
		if (this.type != null) {
			newType = this.type.cloneObj();
		}
		return new WFRField(sys, this.description, this.table, this.field, this.defaultValue, newType);
	}
	
}
