/*
 * Calls a URL-based service built from a server and port: query sends a file name and add sends
 * base64 data, each appended to the URL, and the response text is parsed as an int; a failed or
 * blank response gives -2 for query and -1 for add.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDigitalCapture implements Serializable{
	private static Logger logger = Logger.getLogger(WFRDigitalCapture.class);
	
	private static final long serialVersionUID = -8926334146214558820L;

	private String url;
	
	public int query(String fileName){
		String ret = getServer(a.a("")+fileName);
		
		if(ret.trim().length()==0){
			return -2;
		}else{
			return Integer.parseInt(ret);
		}
	}
	private String getServer(String part){
		try{
			return Functions.getURLContent(url+part);
		}catch(Exception e){
			logger.debug("","",e);
			
			return "";
		}
	}
	public WFRDigitalCapture(String server,int port){
		url=a.a("")+server+""+port+a.a("");
	}

	public int add(String base64){
		String ret = getServer(a.a("")+base64);
		
		if(ret.trim().length()==0){
			return -1;
		}else{
			return Integer.parseInt(ret);
		}
	}
}
