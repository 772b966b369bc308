package wfr.sys.HTMLInterface;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the fingerprint capture device wrapper that HTMLDigitalCaptureApplet drives (its native device
 * library, from the given library folder, is outside code that no registry serves). It answers as a capture with
 * no device attached does: capture fails with the message set for DEVICE_INIT_FAILED, and no image is taken.
 */
public class HTMLDigitalCapture {

	public enum DigitalCaptureErrors {
		USER_CANCELLED_PROCESS, WAIT_TIME_IS_OVER, TRYING_SAVE_IMAGE, FINGERPRINT_CATCH_FAILED, DEVICE_INIT_FAILED;

		/** The applet parameter that holds the message of this error. */
		public String getValue() {
			return name();
		}
	}

	public static class DigitalCaptureCancelException extends Exception {
		private static final long serialVersionUID = 1L;

		public DigitalCaptureCancelException(String message) {
			super(message);
		}
	}

	public static class DigitalCaptureTimeoutException extends Exception {
		private static final long serialVersionUID = 1L;

		public DigitalCaptureTimeoutException(String message) {
			super(message);
		}
	}

	private final String libraryDir;
	private final Map<DigitalCaptureErrors, String> errors = new EnumMap<DigitalCaptureErrors, String>(DigitalCaptureErrors.class);
	private String skinFileName;
	private String lastImg = "";
	private String lastImgBase64 = "";

	public HTMLDigitalCapture(String libraryDir) {
		this.libraryDir = libraryDir;
	}

	public void setSkinFileName(String skinFileName) {
		this.skinFileName = skinFileName;
	}

	public void addError(DigitalCaptureErrors error, String message) {
		errors.put(error, message);
	}

	/**
	 * Captures a fingerprint within timeout milliseconds and answers it in base 64. With no device attached the
	 * device does not start, so this fails with the DEVICE_INIT_FAILED message and keeps no image.
	 */
	public String capture(int mode, int timeout) throws Exception {
		lastImg = "";
		lastImgBase64 = "";
		String message = errors.get(DigitalCaptureErrors.DEVICE_INIT_FAILED);
		throw new Exception(message != null ? message : DigitalCaptureErrors.DEVICE_INIT_FAILED.getValue());
	}

	public String getLastImg() {
		return lastImg;
	}

	public String getLastImgBase64() {
		return lastImgBase64;
	}
}
