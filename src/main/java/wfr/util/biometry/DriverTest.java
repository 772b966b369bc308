/*
 * Runs one Hamster capture with purpose 2 and timeout -1, writes the image string's bytes to a
 * file, and prints the text record.
 */
package wfr.util.biometry;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.biometry.fingerprint.nitgen.Hamster;

public class DriverTest {

	public static void main(String[] args) throws Exception {
		System.out.println(a.a(""));
		Driver ham;
		(ham = new Hamster()).capture(2, -1);
		Functions.saveBytesToFile(ham.getLastFIRImage().getBytes(), a.a(""));
		System.out.print(ham.getLastFIRText());
	}

}
