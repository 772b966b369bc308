/*
 * Maps random GUID tokens to request codes in one static map, so a code can be issued as an opaque
 * id and looked up later.
 */
package wfr.sys.HTMLInterface;

import java.util.HashMap;

import wfr.util.RandomGUID;

public class HTMLDownload {
	
	private static HashMap<String, String> requests = new HashMap<String, String>();

	public static String getRequest(String uid){
		// Returns null for an unknown uid.
		return requests.get(uid);
	}
	
	public static String createRequest(String requestCode){
		String uid = new RandomGUID().toString();
		requests.put(uid, requestCode);
		return uid;
	}
}
