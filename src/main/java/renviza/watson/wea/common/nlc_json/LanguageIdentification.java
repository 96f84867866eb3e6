/*
 * Sends a text to a language-identification web service by HTTP POST with Basic authentication and
 * returns the raw response body; main calls it on four sample sentences and prints each result.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

public class LanguageIdentification {
	public static String lid_POST(String text) throws IOException
	{
		String username = "YOUR_USERNAME";
	    String password = "YOUR_PASSWORD";
	    // The endpoint can be overridden with the renviza.lid.url system property; otherwise the
	    // built-in default is used.
	    String urlAdd = System.getProperty("renviza.lid.url", "https://gateway.watsonplatform.net/language-translation/api/v2/identify");
		
	    byte[] postDataBytes = text.getBytes("UTF-8");
	    String credential = username + ":" + password;
	    // The Basic header value is Base64 of "user:password", encoded with the platform default
	    // charset because getBytes is called with no argument.
	    credential = DatatypeConverter.printBase64Binary( credential.getBytes() );
	    
	    URL url = new URL(urlAdd);
		URLConnection rulConnection = url.openConnection();
		HttpURLConnection httpUrlConnection = (HttpURLConnection) rulConnection;
		
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);
		
		httpUrlConnection.setRequestProperty("Content-type", "text/plain");
		httpUrlConnection.setRequestMethod("POST");

		httpUrlConnection.setRequestProperty("Authorization", "Basic " + credential);
		// The length is the UTF-8 byte count, not the character count, so multi-byte text gets the
		// right header; "This is a test." gives 15.
		httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length) );
		OutputStream outStrm = httpUrlConnection.getOutputStream();
		try {
			outStrm.write( postDataBytes );
		} finally {
			outStrm.close();
		}
		
		// For an error status HttpURLConnection throws IOException here instead of returning a
		// stream, so the caller sees the failure.
		InputStream inStrm = httpUrlConnection.getInputStream();
		
		String outLine = null;
		BufferedReader inFile = new BufferedReader(new InputStreamReader(inStrm, Charset.forName("utf-8")));
		
		String line = null;
		try {
		while((line = inFile.readLine()) != null)
		{
			// Lines are rejoined with "\n" and no trailing newline; an empty body leaves outLine
			// null, and null is what is returned.
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		} finally {
			inFile.close();
		}
		
		return outLine;
	}
	
	public static void main(String[] args) throws IOException{
		String text = "This is a test.";
		System.out.println(lid_POST(text));
		
		text = "何歳ですか?";
		System.out.println(lid_POST(text));
	
		text = "¿Qué empresas utilizan Watson?";
		System.out.println(lid_POST(text));
		
		text = "Quão complicado é para treinar o Watson?";
		System.out.println(lid_POST(text));
	}
}
