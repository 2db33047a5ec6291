/*
 * Sends one blocking HTTPS request and returns its body as text. getResponse adds headers from
 * VaultUtil state and picks the method. It writes params as a form body only for PUT or POST with
 * non-empty params, then reads the body for status 200 or 400, and disconnects in its finally
 * block.
 */
package com.zoho.vault.util;

import com.zoho.vault.exceptions.ResponseFailureException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class NetworkUtil {


	/*********************Method to get Http Response in string*******************/

	public static String getResponse(String url, String authToken, String method, String params)  throws ResponseFailureException{
		HttpsURLConnection conn = null;
		String contents = null;
		try {
			URL urltoconnect = new URL(url);
			conn = (HttpsURLConnection) urltoconnect
					.openConnection();
			// The header is added only when getLastModified returns a non-empty string.
			if(!VaultUtil.INSTANCE.getLastModified().equals(""))
				conn.setRequestProperty("LastPassphraseChange", VaultUtil.INSTANCE.getLastModified());
			if(authToken != null)
				conn.setRequestProperty("Authorization", "Zoho-authtoken " + authToken);
			conn.setRequestProperty("requestFrom", "vaultmobilenative");
			conn.setRequestProperty("User-Agent", VaultUtil.INSTANCE.getHeaderInfo());
			// Connect and read waits are each capped at 10000 ms, that is 10 seconds.
			conn.setReadTimeout(10000/* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setDoInput(true);
			// params must be non-null for PUT or POST because equals is called on it; a POST with
			// empty params falls to the else branch and sends no body.
			if((method.equals("PUT") || method.equals("POST")) && !params.equals(""))
			{
				conn.setRequestMethod(method);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(params);
				out.close();
			}
			else if(method.equals("Basic")){
				// "Basic" is sent as a POST carrying the token given in params
				conn.setRequestMethod("POST");
				// setRequestProperty replaces the Authorization value set earlier, so the token in
				// params overrides authToken.
				conn.setRequestProperty("Authorization", "Zoho-authtoken " + params);

			}
			else{
				if(method.equals("POST")){
					conn.setRequestMethod(method);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				else
					conn.setRequestMethod(method);
			}
			conn.connect();
			InputStream is;
			// A 400 is read from the error stream, so its body is returned to the caller just like
			// a 200 body.
			int scode = conn.getResponseCode();
			conn.getContentType();
			if (scode == HttpsURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				StringBuilder buf = new StringBuilder();
				BufferedReader bufreader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = bufreader.readLine()) != null) {
					// readLine strips line endings, so a newline is appended after every line
					// read.
					buf.append(line + "\n");
				}
				bufreader.close();
				contents = buf.toString();
			} else if(scode == HttpsURLConnection.HTTP_BAD_REQUEST){
				is = conn.getErrorStream();
				StringBuilder buf = new StringBuilder();
				BufferedReader bufreader = new BufferedReader(new InputStreamReader(is),1024);
				String line; 
				while ((line = bufreader.readLine()) != null) {
					buf.append(line + "\n");
				}
				bufreader.close();
				contents = buf.toString();
			}
			else{
				throw new ResponseFailureException("Response with status Failed. Status code " + scode);
			} 
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e) {
			throw new ResponseFailureException("Connection Timed out");
		}catch (SocketTimeoutException e) {
			throw new ResponseFailureException("Socket Timed out");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs after success and after every caught exception, so no connection is reused
			// across calls.
			if(conn!=null) { conn.disconnect(); }
		}

		return contents;
	}
}
