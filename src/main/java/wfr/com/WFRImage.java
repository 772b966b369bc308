package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * This class is the implementation of the object WFRImage.<br>
 * Each image has a code; images are stored inside a database table and they could be retrieved.<br>
 * When a GIF image is retrieved, it is written to the system folder images/images_[sys_code].
 *
 */
public class WFRImage implements Serializable {
	
	private static final long serialVersionUID = 1565941894096126233L;
	/**Folder on which the images of a system are written*/
	private static final String IMAGE_FOLDER = "images/images_{0}";
	/**Main image to which the image points to*/
	private String mainImage = "";
	/**Code used to identify a particular section*/
	private String sysCode = "";
	/**Path of the image*/
	private static final String IMAGE_PATH = "images/images_{0}/IMG_{1}.gif";
	/**Code of the image*/
	private int code;
	/**Image hashCode*/
	private int hashCode;
	
	/**
	 * Create a new image given a datasource and an existing image on the DB
	 * @param sys system or package to which the image is related
	 * @param db datasource
	 * @param imagePath image path
	 * @throws Exception
	 */
	public WFRImage(WFRSystem sys, DBConnection db, String imagePath) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), imagePath);
			if (rs.next()) {
				this.create(sys, db, rs.getInt(a.a("")));
			}
		}
		finally 
		{
			DBConnection.close(rs);
		}
	}
	
	/**
	 * Create a new image given system and image code
	 * @param sys system or package to which the image is related
	 * @param db datasource
	 * @param code image code
	 * @throws Exception
	 */
	public WFRImage(WFRSystem sys, DBConnection db, int code) throws Exception {
		create(sys, db, code);
	}
	
	/**
	 * Used to initialize the image object.
	 * @param code Image unique identification code, used to determine the image path.
	 */
	private void create(WFRSystem sys, DBConnection db, int code) throws Exception {
		this.code = code;
		sysCode = sys.getCode();
		this.mainImage = Functions.formatMessage(IMAGE_PATH, this.sysCode, code);
		if (sys instanceof WFRDBSystem) {
			//Write file
			this.writeFile(db);
		}
		File image;
		if ((image = new File(WFRConfig.dir() + a.a("") + mainImage)).exists()) {
			this.hashCode = image.hashCode();
		}
	}
	
	/**
	 * Get hashcode of the image file, optionally as an absolute value. 
	 * @param withAbs whether the hashcode is positive or could be negative
	 * @return hashcode of the image
	 */
	public int getImageHashCode(boolean withAbs){
		if (withAbs)
			return Math.abs(this.hashCode);
		else
			return this.hashCode;
	}
	
	
	/**
	 * Get hashcode of the image file, possibly negative. 
	 * @return hashcode of the image
	 */
	public int getImageHashCode(){
		return this.getImageHashCode(false);
	}
	
	/**
	 * Get code of the image
	 * @return code of the image
	 */
	public int getCode(){
		return this.code;
	}
	
	/**
	 * Get image system
	 * @return system
	 */
	public String getSystem(){
		return this.sysCode;
	}
	
	
	/**
	 * Get the folder on which image are written
	 * @param sysCode system or package
	 * @return folder on which image are written
	 */
	public static String getImageFolder(String sysCode){
		return Functions.formatMessage(IMAGE_FOLDER, sysCode);
	}
	
	/**
	 * Get image path
	 * @return path of the image
	 */
	public static String getImagePath(String sysCode, String code){
		return Functions.formatMessage(IMAGE_PATH, sysCode, code);
	}
	
	/**
	 * Write image
	 * @param db DB from which the image could be retrieved
	 * @throws Exception
	 */
	private void writeFile(DBConnection db) throws Exception {
		ResultSet rs = null;
		File imgFile;
		if (!(imgFile = new File(WFRConfig.dir() + a.a("") + mainImage)).exists() && code != 0) {
			imgFile.getParentFile().mkdirs();
			try {
				rs = db.getResultSetParameterized(a.a(""), code);
				if (rs.next()) {
					OutputStream os = new FileOutputStream(imgFile);
					try {
					    byte [] bArr = rs.getBytes(a.a(""));
					    os.write(bArr, 0, bArr.length);
					} finally {
						if (os != null) os.close();
					}
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
	}
	
	/**
	 * Return the path of the main image
	 */
	@Override
	public String toString(){
		return this.mainImage;
	}
	
	/**
	 * Create an image holding only its code
	 * @param code code of the image
	 */
	public WFRImage(int code) {
		this.code = code;
	}
}
