/*
 * Abstract device driver contract: capture takes a purpose and millisecond timeout and returns a
 * boolean, two getters expose string results, and BiometricDriverError carries a message.
 */
package wfr.util.biometry;

public abstract class Driver {
	public abstract boolean capture(int purpose, int timeoutInMilliseconds) throws BiometricDriverError;
	public abstract String getLastFIRText();
	public abstract String getLastFIRImage();
	public static class BiometricDriverError extends Exception{
		private static final long serialVersionUID = 7608738164363771181L;

		public BiometricDriverError(String message) {
			super(message);
		}
	}
}
