/*
 * Posts a JSON message to a server endpoint and returns the response body as text. SendAndRcvHTTP
 * encodes the JSON string with Base64Encoder and sends it as one URL-encoded form field. It goes
 * through the device's network proxy when Utilities reports one, and on HTTP 200 it reads the body
 * with ReadLineFromHttpStream. A non-200 status or a protocol or I/O failure gives null after
 * logging.
 */
package cmcc.ueprob.agent;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Util_Http {

	
	/**
	 * Reads the stream line by line into one string and ends every line with a newline, so a last
	 * line without one gains it. The stream is always closed in finally. A failure while reading
	 * or closing returns null.
	 */
	public static String ReadLineFromHttpStream(InputStream is)
	{
	     // InputStreamReader uses the platform default charset, and 8192 is the buffer size in
	     // chars.
	     BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        } catch (IOException e) {
	            Utilities.Log_Exception("ReadLineFromHttpStream: Caught IOException in convertStreamToString()", e);
	            return null;
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	            	Utilities.Log_Exception("ReadLineFromHttpStream: Caught IOException in convertStreamToString()", e);
	                return null;
	            }
	        }
	        return sb.toString();
	}	
	/**
	 * On 200 this returns the body, which is still null when the response has no entity. A null
	 * result can therefore mean either a failure or an empty reply.
	 */
	public static String SendAndRcvHTTP(Context context, JSONObject message, String dstServerAPI){

		Utilities.Log_Info("SendAndRcvHTTP: send JSON start to host api: " + dstServerAPI);
        Utilities.Log_Info("SendAndRcvHTTP: " + message.toString());

	    //publish data to the server
	    String content = message.toString();
	    Base64Encoder base64Encoder = new Base64Encoder(content);
	    String base64Content = base64Encoder.processString();
	    
	    HttpPost httpPost = new HttpPost(dstServerAPI);
	    HttpParams httpParameters = new BasicHttpParams();// Set the timeout in milliseconds until a connection is established.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);// Set the default socket timeout (SO_TIMEOUT)
	    // in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(httpParameters, 20000);   
	   
	    // A connect or read timeout throws an IOException subclass, which is caught below so that
	    // the method returns null.
	    HttpClient httpClient = new DefaultHttpClient(httpParameters);
	    Utilities.Log_Info("SendAndRcvHTTP: send JSON DefaultHttpClient ready. ");
	    try
	    {
	        //Step 1: check if there is wap proxy address, if so, add the wap proxy address to httpClient
	        String LocalProxyAddr = Utilities.GetNetworkProxyAddr(context);
	        int LocalProxyPort = Utilities.GetNetworkProxyPort(context);
	        Utilities.Log_Info("SendAndRcvHTTP: proxy: " + LocalProxyAddr + " proxy port: " + LocalProxyPort);
	        // A null address means no proxy; the port is only used together with an address.
	        if (LocalProxyAddr != null)
	        {
	         HttpHost proxy = new HttpHost(LocalProxyAddr, LocalProxyPort);
	         httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	         Utilities.Log_Info("SendAndRcvHTTP: add proxy IP:" + LocalProxyAddr + "Proxy port: " + LocalProxyPort );
	        }
	        //Step 2: prepare the data
	        List<BasicNameValuePair> contentValuePairs = new ArrayList<BasicNameValuePair>();
	        contentValuePairs.add(new BasicNameValuePair(JSONUtilities.tkn_content.getToken(),base64Content));
	        // The form body is UTF-8 URL-encoded, so any '+', '/' or '=' in the encoded content
	        // arrives percent-escaped.
	        httpPost.setEntity(new UrlEncodedFormEntity(contentValuePairs, HTTP.UTF_8));
	            
	        //Step 3: get response from the server and parse the response
	        HttpResponse response = httpClient.execute(httpPost);
	        String jsonStream = null;
	        int rcvCode = response.getStatusLine().getStatusCode();
	        // Only an exact 200 counts as success; other 2xx codes, such as 204, fall through to
	        // the null return.
	        if (HttpStatus.SC_OK == rcvCode)
	        {
	            	Utilities.Log_Info("SendAndRcvHTTP: Sent message to " + dstServerAPI + " ==> receive 200OK");
		            HttpEntity entity = response.getEntity();
		            if (entity != null)
		            {
		                InputStream instream;
		                instream = entity.getContent();
		                jsonStream = ReadLineFromHttpStream(instream);
		                Utilities.Log_Info("SendAndRcvHTTP: rcv stream: " + jsonStream);
		            }
		            return jsonStream;	        
	        } else
	        {
	        		Utilities.Log_Error("Failed to send message. the code is: " + rcvCode);
	        }
	        
	    } catch (ClientProtocolException e1)
	    {
	        Utilities.Log_Exception("SendAndRcvHTTP: ClientProtocolException, Failed to send message.",e1);
	    	return null;
	    } catch (IOException e1)
	    {
	    	Utilities.Log_Exception("SendAndRcvHTTP: IOException, Failed to send message.", e1);
	    	return null;
	    }
        // Reached only after a non-200 status has been logged.
        return null;
	}

}
