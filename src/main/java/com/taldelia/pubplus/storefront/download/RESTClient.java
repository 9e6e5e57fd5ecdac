/*
 * Posts a JSON request body to the configured endpoint with JSON Accept and Content-Type headers,
 * and returns the response body as a string. It returns null when encoding the body fails, when
 * there is no entity, or when the request throws. Each call builds its own HttpClient and shuts it
 * down afterwards.
 */
package com.taldelia.pubplus.storefront.download;

import com.taldelia.pubplus.AppConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RESTClient 
{

	/**
	 * Reads the whole stream; if a read fails, the bytes gathered before the failure are returned.
	 */
	private String getStringFromInputStream(InputStream is) 
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buff = new byte[1024*4];
		int current = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try 
		{
			while ((current = bis.read(buff, 0, buff.length)) != -1) 
			{
				// The bytes are decoded together at the end with the platform default charset, so
				// no character is split between chunks.
				bytes.write(buff, 0, current);
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return bytes.toString();
	}
	
	public String callRestAPI(String apiRequest) 
	{
		// It stays null when execute throws, so callers must check for null as well as for empty
		// text.
		String responseString = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(AppConfiguration.kPubPlusUrl);
		
		try 
		{
			StringEntity se = new StringEntity(apiRequest);
			httpPost.setEntity(se);

			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader( "Content-Type", "application/json");
			httpPost.addHeader("User-Agent", "Publishing++ iPad App");
		} 
		catch (UnsupportedEncodingException e) 
		{
			return null;
		}
		
		try 
		{
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity he = response.getEntity();
			if (he == null)
				responseString = null;
			else
			{
				InputStream is = he.getContent();
				responseString = getStringFromInputStream(is);
			}
		}
		catch (ClientProtocolException CPE) 
		{
		}
		catch (IOException IOE) 
		{
		}
		// Shutting down releases the connection after the body has been fully read.
		httpClient.getConnectionManager().shutdown();

		return responseString;

	}

}
