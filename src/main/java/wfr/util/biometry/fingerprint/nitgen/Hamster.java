/*
 * Drives a device through a JNA binding to a native library. capture initialises the library and
 * opens an auto-detected device. It then runs one capture with a window option whose callback
 * stores the image buffer, and converts the captured handle to text. Nested finally blocks then
 * free the handle, close the device and terminate the library, in that order. Results live in two
 * instance fields between calls, so a successful capture overwrites lastFIRText, and each callback
 * invocation overwrites lastFIRImage. Most of the nested interface holds constants and struct
 * mappings that the native calls take as arguments.
 */
package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.a;

import wfr.util.biometry.Driver;

public class Hamster extends Driver{
	/**
	 * Text form of the most recent captured record, set by capture only after the capture call and
	 * its success check pass.
	 */
	private String lastFIRText;
	/**
	 * Written by the capture callback with the window parameter's image buffer each time the
	 * native library invokes it.
	 */
	private String lastFIRImage;
	
	/**
	 * Both result fields start as empty strings so nothing reads null before the first capture.
	 */
	public Hamster(){
		this.lastFIRText = "";
		this.lastFIRImage = "";
	}
	
	public String getLastFIRImage(){
		return "";
	}
	
	/**
	 * Returns the text stored by the last successful capture, or the empty string if none has run
	 * yet.
	 */
	public String getLastFIRText(){
		return this.lastFIRText;
    }
    
	
	/**
	 * JNA mapping of the native library: Native.loadLibrary builds a proxy whose abstract methods
	 * call the same-named native functions, and the nested classes mirror native structs, so their
	 * field types and order must match the library's layout.
	 */
	private interface NBioBSP extends Library {

	    /**
	     * Loaded once when the interface is first used; the library name depends only on
	     * Platform.isWindows(), and if the library cannot be found that first access to INSTANCE
	     * fails.
	     */
	    NBioBSP INSTANCE = (NBioBSP) Native.loadLibrary((Platform.isWindows() ?
	    		a.a("") : 
	    			a.a("")),
	        NBioBSP.class);
	    
	    /**
	     * Argument handed to the capture callback; capture reads only lpImageBuf from it.
	     */
	    class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure {
	    	public String lpImageBuf;
	    	public int dwQuality;
	    	public Pointer lpReserved;
	    }
	    
	    /**
	     * Extending StdCallCallback makes JNA call this function with the stdcall convention on
	     * Windows.
	     */
	    interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback {
	    	public int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 lpWindowParam, Pointer pParam);
	    }
	    
	    class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure {
	    	public int dwResult;
	    	public Pointer lpReserved;
	    }
	    
	    /**
	     * Finish-callback signature, used by FinishCallBackInfo; capture leaves that field unset.
	     */
	    interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback {
	    	public short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 lpWindowParam, Pointer pParam);
	    }

	    /**
	     * Registration record pairing a callback type code, the callback itself (passed to native
	     * code as a function pointer) and an opaque user parameter.
	     */
	    class NBioAPI_CALLBACK_INFO_0 extends Structure {		
	    	public int		CallBackType;
	    	public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;
	    	public Pointer	UserCallBackParam;
	    }
	    
	    class NBioAPI_CALLBACK_INFO_1 extends Structure {			
	    	public int	CallBackType;
	    	public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;
	    	public Pointer	UserCallBackParam;
	    }
	    
	    /**
	     * The arrays are pre-sized because JNA needs a fixed length to lay out an inline array
	     * inside a structure.
	     */
	    class NBioAPI_WINDOW_OPTION_2 extends Structure {
	    	
	    	public char[]     FPForeColor = new char[3];
	    	public char[]     FPBackColor = new char[3];
	    	public char[]     DisableFingerForEnroll = new char[10];
	    	public int[]      Reserved1 = new int[4];
	    	public Pointer   Reserved2;
	    }
	    
	    
	    /**
	     * Window settings passed to NBioAPI_Capture; nested structure fields are embedded by
	     * value, and capture sets only CaptureCallBackInfo, leaving the rest at their Java
	     * defaults.
	     */
	    class NBioAPI_WINDOW_OPTION extends Structure {
	    	public int				Length;
	    	public int              WindowStyle;
	    	public int 			    ParentWnd;
	    	public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo;
	    	public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo;		
	    	public String     CaptionMsg;			
	    	public String     CancelMsg;
	    	public int         FingerWnd;
	    	public NBioAPI_WINDOW_OPTION_2    Option2;
	    }
	

	    /**
	     * Error codes are grouped by base: general from 0, device from 256, UI from 512, search
	     * from 768; NBioAPIERROR_NONE (0) is the only value capture treats as success.
	     */
	    final int NBioAPIERROR_BASE_GENERAL			= (0);
	    final int NBioAPIERROR_NONE					= (NBioAPIERROR_BASE_GENERAL+0);
	    final int NBioAPIERROR_INVALID_HANDLE			= (NBioAPIERROR_BASE_GENERAL+1);
	    final int NBioAPIERROR_INVALID_POINTER		    = (NBioAPIERROR_BASE_GENERAL+2);
	    final int NBioAPIERROR_INVALID_TYPE			= (NBioAPIERROR_BASE_GENERAL+3);
	    final int NBioAPIERROR_FUNCTION_FAIL			= (NBioAPIERROR_BASE_GENERAL+4);
	    final int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED	= (NBioAPIERROR_BASE_GENERAL+5);
	    final int NBioAPIERROR_ALREADY_PROCESSED		= (NBioAPIERROR_BASE_GENERAL+6);
	    final int NBioAPIERROR_EXTRACTION_OPEN_FAIL	= (NBioAPIERROR_BASE_GENERAL+7);
	    final int NBioAPIERROR_VERIFICATION_OPEN_FAIL	= (NBioAPIERROR_BASE_GENERAL+8);
	    final int NBioAPIERROR_DATA_PROCESS_FAIL		= (NBioAPIERROR_BASE_GENERAL+9);
	    final int NBioAPIERROR_MUST_BE_PROCESSED_DATA	= (NBioAPIERROR_BASE_GENERAL+10);
	    final int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL	= (NBioAPIERROR_BASE_GENERAL+11);
	    final int NBioAPIERROR_ENCRYPTED_DATA_ERROR	= (NBioAPIERROR_BASE_GENERAL+12);

	    final int NBioAPIERROR_BASE_DEVICE					= (256);
	    final int NBioAPIERROR_DEVICE_OPEN_FAIL				= (NBioAPIERROR_BASE_DEVICE+0);
	    final int NBioAPIERROR_INVALID_DEVICE_ID				= (NBioAPIERROR_BASE_DEVICE+1);
	    final int NBioAPIERROR_WRONG_DEVICE_ID				= (NBioAPIERROR_BASE_DEVICE+2);
	    final int NBioAPIERROR_DEVICE_ALREADY_OPENED			= (NBioAPIERROR_BASE_DEVICE+3);
	    final int NBioAPIERROR_DEVICE_NOT_OPENED				= (NBioAPIERROR_BASE_DEVICE+4);
	    final int NBioAPIERROR_DEVICE_BRIGHTNESS				= (NBioAPIERROR_BASE_DEVICE+5);
	    final int NBioAPIERROR_DEVICE_CONTRAST				= (NBioAPIERROR_BASE_DEVICE+6);
	    final int NBioAPIERROR_DEVICE_GAIN					= (NBioAPIERROR_BASE_DEVICE+7);

	    /**
	     * These are declared out of numeric order, so read each value from its offset rather than
	     * its position.
	     */
	    final int NBioAPIERROR_BASE_NSEARCH                   = (768);
	    final int NBioAPIERROR_INIT_MAXCANDIDATE              = (NBioAPIERROR_BASE_NSEARCH+1);
	    final int NBioAPIERROR_NSEARCH_INIT_FAIL              = (NBioAPIERROR_BASE_NSEARCH+3);
	    final int NBioAPIERROR_NSEARCH_MEM_OVERFLOW           = (NBioAPIERROR_BASE_NSEARCH+4);
	    final int NBioAPIERROR_NSEARCH_OPEN_FAIL              = (NBioAPIERROR_BASE_NSEARCH+2);
	    final int NBioAPIERROR_NSEARCH_SAVE_DB                = (NBioAPIERROR_BASE_NSEARCH+5);
	    final int NBioAPIERROR_NSEARCH_LOAD_DB                = (NBioAPIERROR_BASE_NSEARCH+6);
	    final int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE        = (NBioAPIERROR_BASE_NSEARCH+7);
	    final int NBioAPIERROR_NSEARCH_OVER_LIMIT             = (NBioAPIERROR_BASE_NSEARCH+8);
	    final int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL          = (NBioAPIERROR_BASE_NSEARCH+9);
	    final int NBioAPIERROR_NSEARCH_LICENSE_LOAD           = (NBioAPIERROR_BASE_NSEARCH+10);
	    final int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED        = (NBioAPIERROR_BASE_NSEARCH+12);
	    final int NBioAPIERROR_NSEARCH_LICENSE_KEY            = (NBioAPIERROR_BASE_NSEARCH+11);
	    final int NBioAPIERROR_NSEARCH_DUPLICATED_ID          = (NBioAPIERROR_BASE_NSEARCH+13);
		
	    /**
	     * Initialisation-parameter errors sit at 100 to 105, between the general and device
	     * ranges.
	     */
	    final int NBioAPIERROR_INIT_SAMPLESPERFINGER			= (101);
	    final int NBioAPIERROR_INIT_ENROLLQUALITY				= (102);
	    final int NBioAPIERROR_INIT_VERIFYQUALITY				= (103);
	    final int NBioAPIERROR_INIT_IDENTIFYQUALITY			= (104);
	    final int NBioAPIERROR_INIT_SECURITYLEVEL				= (105);
	    final int NBioAPIERROR_INIT_MAXFINGER					= (100);

	    final int NBioAPIERROR_BASE_UI						= (512);
	    final int NBioAPIERROR_USER_CANCEL					= (NBioAPIERROR_BASE_UI+1);
	    final int NBioAPIERROR_USER_BACK						= (NBioAPIERROR_BASE_UI+2);
	    /**
	     * With base 512, a capture timeout is code 515 and a user cancel 513; capture puts the raw
	     * number into its exception message.
	     */
	    final int NBioAPIERROR_CAPTURE_TIMEOUT				= (NBioAPIERROR_BASE_UI+3);

	    final int NBioAPI_FIR_SECURITY_LEVEL_LOWEST			= (1);
	    final int NBioAPI_FIR_SECURITY_LEVEL_LOW				= (3);
	    final int NBioAPI_FIR_SECURITY_LEVEL_BELOW_NORMAL		= (4);
	    final int NBioAPI_FIR_SECURITY_LEVEL_NORMAL			= (5);
	    final int NBioAPI_FIR_SECURITY_LEVEL_ABOVE_NORMAL		= (6);
	    final int NBioAPI_FIR_SECURITY_LEVEL_HIGH				= (7);
	    final int NBioAPI_FIR_SECURITY_LEVEL_HIGHER			= (8);
	    final int NBioAPI_FIR_SECURITY_LEVEL_HIGHEST			= (9);
	    final int NBioAPI_FIR_SECURITY_LEVEL_LOWER			= (2);

	    /**
	     * Purpose codes for NBioAPI_Capture; capture maps its own purpose argument onto ENROLL (3)
	     * or AUDIT (6).
	     */
	    final short NBioAPI_FIR_PURPOSE_VERIFY			        = (1);
	    final short NBioAPI_FIR_PURPOSE_IDENTIFY			    = (2);
	    final short NBioAPI_FIR_PURPOSE_ENROLL			        = (3);
	    final short NBioAPI_FIR_PURPOSE_AUDIT= (6);
	    final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY= (4);
	    final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = (5);
	    final short NBioAPI_FIR_PURPOSE_UPDATE                = (7);

	    final short	NBioAPI_DEVICE_ID_NONE			= 0;
	    /**
	     * 255 fits in a short, so the cast keeps the value; capture opens and closes the device
	     * with this ID.
	     */
	    final short NBioAPI_DEVICE_ID_AUTO_DETECT	= (int)255;
	    final short NBioAPI_DEVICE_ID_FDP02_0		= 1;
	    final short NBioAPI_DEVICE_ID_FDU11_0		= 4;
	    final short NBioAPI_DEVICE_ID_OSU02_0		= 3;
	    final short NBioAPI_DEVICE_ID_FDU01_0		= 2;
	    final short NBioAPI_DEVICE_ID_FSC01_0       = 5;
	    final int NBioAPI_MAX_DEVICE				= 254;
	    final int NBioAPI_DEVICE_NAME_FDP02		= 1;
	    final int NBioAPI_DEVICE_NAME_FDU01		= 2;
	    
	    /**
	     * The small values select a window mode, while the hex values below are each a distinct
	     * single bit.
	     */
	    final short NBioAPI_WINDOW_STYLE_INVISIBLE				= (1);
	    final short NBioAPI_WINDOW_STYLE_POPUP					= (0);
	    final short NBioAPI_WINDOW_STYLE_CONTINUOUS				= (2);
	    final int NBioAPI_WINDOW_STYLE_NO_WELCOME				= (0x40000);
	    final int NBioAPI_WINDOW_STYLE_NO_FPIMG				= (0x10000);
	    final int NBioAPI_WINDOW_STYLE_TOPMOST				= (0x20000);
	    final int NBioAPI_WINDOW_STYLE_NO_TOPMOST				= (0x80000);

	    final byte NBioAPI_FIR_FORM_HANDLE					= (2);
	    final byte NBioAPI_FIR_FORM_TEXTENCODE				= (4);
	    final byte NBioAPI_FIR_FORM_FULLFIR					= (3);
	    
	    final int NBioAPI_FALSE = (0);
	    final int NBioAPI_TRUE = (1);
	    
	    /**
	     * Writes the new library handle into hBSP; every later call takes that handle as a plain
	     * int.
	     */
	    int NBioAPI_Init(IntByReference hBSP) ;

	    /**
	     * capture opens and closes with the same device ID, and closes only after a successful
	     * open.
	     */
	    int NBioAPI_OpenDevice(int hBSP, short nDeviceID);

	    int NBioAPI_CloseDevice(int hBSP, short nDeviceID);

	    int NBioAPI_Terminate(int hBSP);
	    
	    int NBioAPI_Enroll(int hBSP, IntByReference hNewFIR, IntByReference phFIR,
	    NBioAPI_FIR_PAYLOAD pPayload, int nTimeOut,	IntByReference ModuleType,
	    NBioAPI_WINDOW_OPTION pWinOption);
	    
	    /**
	     * Writes the captured record handle into phCapturedFIR and returns an error code,
	     * NBioAPIERROR_NONE on success.
	     */
	    int NBioAPI_Capture(int hBSP,short	nPurpose, IntByReference phCapturedFIR, int nTimeOut,
	    		IntByReference MatchedUserName, NBioAPI_WINDOW_OPTION pWinOption);

	    class NBioAPI_FIR_PAYLOAD extends Structure {
	        public int Length;
	        public String Data;
	    }
	    
	    /**
	     * Releases a record handle obtained from NBioAPI_Capture; capture calls it from a finally
	     * block before closing the device.
	     */
	    int NBioAPI_FreeFIRHandle(int hBSP, int hFIR);
	    
	    /**
	     * Filled in by NBioAPI_GetTextFIRFromHandle; capture copies TextFIR into lastFIRText.
	     */
	    class NBioAPI_FIR_TEXTENCODE extends Structure {
	        public boolean IsWideChar;
	        public String TextFIR;
	    }
	    
	    int NBioAPI_GetTextFIRFromHandle(int hBSP, int hFIR, NBioAPI_FIR_TEXTENCODE lpTextFIR, boolean bDummy);
	    
	    int NBioAPI_NBioBSPToImage(int hBSP, NBioAPI_INPUT_FIR pFIR, NBioAPI_EXPORT_AUDIT_DATA pExportAudit);

	    /**
	     * An inline array of length one reserves room for exactly one element in the JNA layout.
	     */
	    class NBioAPI_AUDIT_DATA extends Structure {		
	        public int Length;
	    	public NBioAPI_IMAGE_DATA[] Image = new NBioAPI_IMAGE_DATA[1];
	    	public byte FingerID;
	    }
	    
	    class NBioAPI_EXPORT_AUDIT_DATA extends Structure {			
			public byte SamplesPerFinger;
	        public byte FingerNum;
	        public int ImageWidth;
	        public int ImageHeight;

	        public int Length;

	        public int Reserved2;
	    	public NBioAPI_AUDIT_DATA[] AuditData = new NBioAPI_AUDIT_DATA[1];
	    }
	    
	    class NBioAPI_IMAGE_DATA  extends Structure {		
	        public int Length;
	    	public String Data;
	    }

	    /**
	     * All union members overlay the same memory, so writing one changes what the others read.
	     */
	    class InputFirUnion extends Union {
	    	public Pointer FIR;
	    	public NBioAPI_FIR_TEXTENCODE TextFIR;
	    	public Integer FIRinBSP;
	    }

	    class NBioAPI_INPUT_FIR  extends Structure {	
	        public byte Form;			
	        public IntByReference InputFir;

	    }


	}
	
    /**
     * Runs one capture session and returns true; problems it detects are thrown as
     * BiometricDriverError rather than returned as false. The calls must stay in this order
     * because each uses the handle or device set up by the one before.
     */
    public boolean capture(int purpose, int timeOut) throws BiometricDriverError {
    	
        // Asks JNA to turn native memory faults into Java errors where the platform supports it,
        // instead of crashing the JVM.
        Native.setProtected(true);
        IntByReference hBSP = new IntByReference();
        // Init runs before the outer try, so Terminate in the outer finally also covers an
        // OpenDevice failure.
        NBioBSP.INSTANCE.NBioAPI_Init(hBSP);
        // The handle is unwrapped once; all later calls take it as an int.
        int hBSPint = hBSP.getValue();
        // a zero timeout means the driver default
        if(timeOut==0){
        	timeOut = -1;
        }
        try {
		int ret = 0;
        // Thrown inside the outer try so Terminate still runs, but before the inner try so
        // CloseDevice is not attempted when the open failed.
        if (NBioBSP.INSTANCE.NBioAPI_OpenDevice(hBSPint, (short)NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)!=0) {
        	throw new BiometricDriverError(a.a(""));
        }
        	try{
    		// Set only after NBioAPI_Capture succeeds; until then the finally below passes 0.
    		int hFIR = 0;
    		NBioBSP.NBioAPI_WINDOW_OPTION pWinOption = new NBioBSP.NBioAPI_WINDOW_OPTION();
    		try{
    			
    			IntByReference hFIRP = new IntByReference();
    			
    			// Only the capture callback is registered; the other window option fields keep
    			// their defaults.
    			NBioBSP.NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo = new NBioBSP.NBioAPI_CALLBACK_INFO_0();
    			CaptureCallBackInfo.UserCallBackParam = null;
    			CaptureCallBackInfo.CallBackType = 0;
    			// Stores each invocation's image buffer into lastFIRImage and returns 0 to the
    			// library; the object stays reachable through pWinOption while NBioAPI_Capture
    			// runs, so JNA's callback is not collected mid-call.
    			CaptureCallBackInfo.CallBackFunction = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0() {
    				@Override
    				public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 lpWindowParam, Pointer pParam) {
    					lastFIRImage = lpWindowParam.lpImageBuf;
    					return 0;
    				}
    			};
    			pWinOption.CaptureCallBackInfo = CaptureCallBackInfo;
    			// Maps the caller's purpose: 1 becomes 3 (the ENROLL code) and anything else
    			// becomes 6 (the AUDIT code), so DriverTest's purpose 2 captures with 6.
    			short purp = 6;
    			if (purpose == 1){
    				purp = 3;
    			}
    			IntByReference	MatchedUserName = new IntByReference();
    			ret = NBioBSP.INSTANCE.NBioAPI_Capture(hBSPint, purp, hFIRP, timeOut, MatchedUserName, pWinOption);
    			// Any non-zero code is thrown with the number in the message, for example 515 for
    			// a capture timeout.
    			if (ret!= NBioBSP.NBioAPIERROR_NONE) {
    				throw new BiometricDriverError(a.a("")+ret+a.a(""));
    			}
    			// The handle is read only after the success check, so it refers to a captured
    			// record.
    			hFIR = hFIRP.getValue();
    			
    			NBioBSP.NBioAPI_FIR_TEXTENCODE TextEncodedFIR = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
    			// Converts the handle into a text record; lastFIRText is replaced only when every
    			// earlier step succeeded.
    			NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(hBSPint, hFIR, TextEncodedFIR, false);
    			lastFIRText = TextEncodedFIR.TextFIR;

    		}finally{
    			
    			// Runs after success and after any exception from the capture steps, releasing the
    			// record before the device is closed.
    			NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(hBSPint, hFIR);
    			
    		}


        }
    	finally {
    		// Closes the opened device even when capture threw; a non-zero result throws from this
    		// finally, and by Java's rules that exception takes the place of any one already
    		// propagating.
    		if(NBioBSP.INSTANCE.NBioAPI_CloseDevice(hBSPint, (short)NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)!=0) {
    			throw new BiometricDriverError(a.a(""));
    		}
    	}
    	}
    	finally{
    		// Last teardown step, reached whenever Init has run, after the device has been closed.
    		NBioBSP.INSTANCE.NBioAPI_Terminate(hBSPint);
    	}
        
        // Reached only when no step threw, so the returned value is always true.
        return true;
    }

}
