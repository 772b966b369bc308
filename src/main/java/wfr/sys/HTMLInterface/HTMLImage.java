/*
 * Renders an image component as client-side script lines, drawing the picture from one of three
 * sources: a bound record field, a biometric-capture field, or a fixed URL/image property. The
 * constructor fixes imageType and url once from the component's properties. designJsObject and
 * innerHTML then print lines that combine url, imageType, hasImage() and an MD5 digest of the
 * image content. getGridShowValue builds a per-row address for grid cells. hasImage and getMD5
 * both read the shared result set rs, so their answers depend on the row rs is positioned on.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRImage;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class HTMLImage extends HTMLElement {
   private Logger logger = Logger.getLogger(this.getClass());
   /**
    * Starts as DATABASE_IMAGE. It keeps that value when the component has no field and no
    * URL/image property, even though dBAware is then cleared.
    */
   private int imageType = 1;
   public static final int DATABASE_IMAGE = 1;
   public static final int DIGITAL_CAPTURE_IMAGE = 2;
   public static final int URL_IMAGE = 3;
   /**
    * Set only by the constructor. It stays null when the component is null or has no image source,
    * and designJsObject then appends the text "null".
    */
   private String url;
   
   private static final long serialVersionUID = 8954918532626266408L;

   /**
    * Both setValue overloads ignore their arguments and report false, so no value is stored
    * through them.
    */
   @Override
   public boolean setValue(String _value, String _oldValue) throws Exception {
      return false;
   }   

   @Override
   public boolean setValue(String _value) throws Exception {
      return false;
   }
   
   @Override
   public void innerHTML(WFRPrintWriter _out, String _tabIndex) throws Exception {
      // URL images print nothing here. The other types print the component code, hasImage() and
      // getMD5() for the current row.
      if (imageType != URL_IMAGE) {
         out.println(a.a("") + component.getCode() + a.a("") + hasImage() + a.a("") + _tabIndex + a.a("") + getMD5() + a.a(""));
      }
   }
   
   /**
    * A binary column is hashed directly. A text column is treated as a file name under
    * WFRConfig.filesDir(), and that file's bytes are hashed; if no such file exists, the stored
    * string itself is hashed. Example: value "a.png" with files dir D hashes the contents of
    * D/a.png. Returns "" for URL images, non-data-bound components or rows without an image.
    */
   private String getMD5() throws Exception {
      // Reads only component.getField(), while hasImage() examines every entry of getFields().
      if (component.isDBAware() && imageType != URL_IMAGE && hasImage()) {
         if (WFRData.isBinary(rs, component.getField()))
            return Functions.MD5AsString(rs.getBytes(component.getField()));
         else {
            File imgFile = new File(WFRConfig.filesDir() + File.separator + rs.getString(component.getField()));
            if (imgFile.exists())
               return Functions.MD5AsString(Functions.getBytesFromFile(imgFile.getAbsolutePath()));
            else return Functions.MD5AsString(rs.getString(component.getField()));
         }
      }
      else return "";
   }
   
   public HTMLImage(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _component, ResultSet _rs, PrintWriter _out) throws Exception {
      super(_htmli, _data, _sys, _component, _rs, _out);
      // dBAware starts true and is cleared below for URL images and for components without any
      // image source.
      dBAware = true;
      if (_component != null) {
         // For a bound field, url joins the system, form and component codes, the joined field
         // names from getValue() and the encryption flag.
         if (getField().length() > 0) {
            url = a.a("") + _component.getForm().getSystem().getCode() + a.a("") + _component.getForm().getCodeStr() + a.a("") + _component.getCodeStr() + a.a("") 
                  + getValue() + a.a("") + _component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO);
            
            // A blank CAMPO_COD_IMP_DIGITAL means a plain database image; any other value selects
            // the digital-capture type.
            if (_component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim().length() == 0)
               imageType = DATABASE_IMAGE; // imagem em banco de dados
            else imageType = DIGITAL_CAPTURE_IMAGE; // imagem captura de imagens biometricas
         }
         else if (_component.getProperty(ComponentProperty.URL).length() > 0 || _component.getProperty(ComponentProperty.IMAGEM).length() > 0) {
            // URL wins over IMAGEM when both are set.
            url = _component.getProperty(ComponentProperty.URL);
            if (url.length() == 0)
               url = _component.getProperty(ComponentProperty.IMAGEM);
            dBAware = false;
            imageType = URL_IMAGE;

            // A url with this particular prefix and suffix gets the system code placed in front of
            // it.
            if (url.startsWith(a.a("")) && url.endsWith(a.a("")))
               url = a.a("") + _sys.getCode() + a.a("") + url;
         }
         else {
            dBAware = false;
         }
      }
   }
   
   
   private boolean hasImage() throws Exception {
      // Non-data-bound components and URL images always count as having an image.
      if (component.isDBAware() && imageType != URL_IMAGE) {
         boolean retorno = false;

         if (data.hasData(rs)) {
            String campo;
            // retorno is reassigned for each field. A binary field with a non-null stream sets it
            // true, and a text field sets it to whether its value is non-blank. With fields
            // [binary with data, blank text] the result is false.
            for (String element : component.getFields()) {
               campo = element;
               
               if (WFRData.isBinary(rs, campo)) {
                  InputStream inputStream = null;
                  // A failure opening the stream is logged, and that field then counts as empty.
                  try {
                     inputStream = rs.getBinaryStream(campo);
                  } catch (Exception e) {
                     logger.error(htmli.getUser(), sys.getCode(), e);
                  }
                  if (inputStream != null) retorno = true;
               }
               else retorno = (rs.getString(campo) != null && rs.getString(campo).trim().length() > 0);
            }
         }
         
         return retorno;
      }
      else {
         return true; 
      }
   }
   
   @Override
   public String getValue() {
      String retorno = "";
      if (component != null) {
         // Joins the field names with a separator, so fields A and B yield A, the separator, then
         // B. Returns "" when the component is null or has no fields.
         for (String campo : component.getFields()) {
            if (retorno.length() > 0)
               retorno = retorno.concat(a.a("")).concat(campo);
            else retorno = campo;
         }
      }
      return retorno;
   }
   
   @Override
   public String getGridShowValue(HTMLElement _element, int _row, int _col) {
      String retorno = "";
      try {
         // Returns "" when there is no image or when anything throws, including the cast of rs
         // below when rs is not a CachedResultSet; the exception is logged.
         if (component != null && hasImage()) {
            String imgUrl = url;
            if (imageType != URL_IMAGE) {
               // Built from the form's primary-key values in the current row of rs. It is used
               // only in the non-cached branch.
               String criteria = new Criteria(component.getForm().getPrimaryKeys(), rs).toString();
               // cached result sets address the record by row, others by primary key criteria
               if (((CachedResultSet) rs).isCached()) {
                  // Same shape as the constructor's url, with the grid row index _row appended.
                  imgUrl = a.a("") + component.getForm().getSystem().getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + component.getCodeStr()
                        + a.a("") + getValue() + a.a("") + component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO) + a.a("") + _row;
               }
               else {
                  // Uses the numeric form code rather than getCodeStr(), followed by the field
                  // names and the primary-key criteria.
                  imgUrl = a.a("") + sys.getCode() + a.a("") + component.getForm().getCode() + a.a("") + getValue() + a.a("") + criteria;
               }
            }
            // Wraps the chosen address together with this element's width and height.
            retorno = a.a("") + imgUrl + a.a("") + getWidth() + a.a("") + getHeight() + a.a("");
         }
      } catch (Exception e) {
         logger.error(htmli.getUser(), sys.getCode(), e);
      }
      return retorno;
   }
   
   public String design(WFRImage _img, String _tabIndex, String php_cimp) {
      // The WFRImage is turned into an address through getImage, which calls its toString().
      return design(getImage(_img), _tabIndex, php_cimp);
   }
   
   public String design(String _imgAddr, String _tabIndex, String php_cimp) {
      // A width and height of 0 mean no size text is emitted.
      return design(_imgAddr, _tabIndex, php_cimp, 0, 0);
   }
   
   public String design(String _imgAddr, String _tabIndex, String php_cimp, int _width, int _height) {
      String strHeader = "";
      String strFooter = "";

      // The header and footer wrappers appear only when a tab index is given.
      if (_tabIndex.length() > 0) {
         strHeader = a.a("") + _tabIndex + a.a("");
         strFooter = a.a("");
      }

      String strSize = "";

      // Width and height are added independently: width 100 with height 0 emits only the width
      // part.
      if (_width > 0) {
         strSize = a.a("") + _width + a.a("");
      }

      if (_height > 0) {
         strSize += a.a("") + _height + a.a("");
      }
              
      // php_cimp is inserted twice around the address.
      return strHeader + a.a("") + _imgAddr + a.a("") + php_cimp + a.a("") + php_cimp + a.a("") + strSize + a.a("") + strFooter;
   }
   
   /**
    * Builds the same output as the five-argument overload, with the mouse-down and mouse-up
    * handler strings inserted before the footer.
    */
   public String design(String _imgAddr, String _tabIndex, String php_cimp, int _width, int _height, String _evMouseDown, String _evMouseUp) {
      String strHeader = "";
      String strFooter = "";

      if (_tabIndex.length() > 0) {
         strHeader = a.a("") + _tabIndex + a.a("");
         strFooter = a.a("");
      }

      String strSize = "";

      if (_width > 0) {
         strSize = a.a("") + _width + a.a("");
      }

      if (_height > 0) {
         strSize += a.a("") + _height + a.a("");
      }
              
      return strHeader + a.a("") + _imgAddr + a.a("") + php_cimp + a.a("") + php_cimp + a.a("")
            + strSize + a.a("") + _evMouseDown + a.a("") + _evMouseUp + a.a("") + strFooter;
   }
   
   @Override
   public String getShowValue() {
      // Both show values are constant text, independent of the record.
      return a.a("");
   }
   
   @Override
   public String getOldShowValue() {
      return a.a("");
   }
   
   @Override
   public void designJsObject() throws Exception {
      StringBuilder strObj = new StringBuilder();
      
      // The first printed line creates the client object from the component code, class name,
      // system/form/component codes, geometry, an empty value, url, imageType and the encryption
      // flag. The lines after it each carry one property keyed by the component code.
      strObj.append(a.a(""));
      strObj.append(component.getCode()).append(a.a(""));
      strObj.append(this.getClass().getSimpleName()).append(a.a(""));
      strObj.append(component.getForm().getSystem().getCode()).append(a.a(""));
      strObj.append(component.getForm().getCode()).append(a.a(""));
      strObj.append(component.getCode()).append(a.a(""));
      strObj.append(getX()).append(a.a(""));
      strObj.append(getY()).append(a.a(""));
      strObj.append(getWidth()).append(a.a(""));
      strObj.append(getHeight()).append(a.a(""));
      strObj.append("").append(a.a(""));
      strObj.append(url).append(a.a(""));
      strObj.append(imageType).append(a.a(""));
      strObj.append(component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO));

      strObj.append(a.a(""));
      out.println(strObj);
      
      out.println(a.a("") + component.getCode() + a.a("") + hasImage() + a.a(""));

      out.println(a.a("") + component.getCode() + a.a("") + component.getProperty(ComponentProperty.EXIBICAO) + a.a(""));

      // The escaped description is printed only when the access type is PERMISSION.
      if (htmli.getAccess() == AccessType.PERMISSION)
         out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(component.getDescription()) + a.a(""));
      
      out.println(a.a("") + component.getCode() + a.a("") + component.getPropertyAsInt(ComponentProperty.TIPO_EXIBICAO) + a.a(""));
      out.println(a.a("") + component.getCode() + a.a("") + component.getPropertyAsInt(ComponentProperty.LARGURA_ZOOM) + a.a(""));
      out.println(a.a("") + component.getCode() + a.a("") + component.getPropertyAsInt(ComponentProperty.ALTURA_ZOOM) + a.a(""));
      out.println(a.a("") + component.getCode() + a.a("") + getMD5() + a.a(""));
   }
   
   public String getImage(WFRImage _img) {
      return _img.toString();
   }
}
