/*
 * Downloads one URL into a new, randomly named file inside a given folder and records the
 * URL-to-path pair in a shared preferences file. It runs as a Callable on an executor. call()
 * returns a path already recorded for the URL without touching the network. Otherwise it calls
 * saveUrlInLocalFile, which opens an HTTP GET stream, reserves a file name under fileLock, copies
 * the body through writeStreamToFile, and stores the mapping under sharedPrefLock. Failed attempts
 * return null and are repeated, and the listener hears the outcome only when a download was
 * attempted.
 */
package com.taldelia.pubplus.storefront.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader implements Callable<String>
{
	UrlDownloadListener urlDownloadListener;
	String url;
	String localFolder;
	SharedPreferences localPathPref;
	/**
	 * Both locks come from the caller and are shared by every FileDownloader it creates. fileLock
	 * serializes choosing and creating file names, and sharedPrefLock serializes edits to the
	 * preferences.
	 */
	ReentrantLock fileLock, sharedPrefLock;
	/**
	 * Counts the retries made by call(); it is never reset, so it only limits the first run of
	 * call() on this instance.
	 */
	int retryCount;
	Context con;
	
	public FileDownloader (String _url, String _localFolder, ReentrantLock _fileLock, ReentrantLock _sharedPrefLock, Context _con, SharedPreferences _localPathPref)
	{
		url = _url;
		localFolder = _localFolder;
		fileLock = _fileLock;
		sharedPrefLock = _sharedPrefLock;
		con = _con;
		localPathPref = _localPathPref;
		retryCount = 0;
	}
	
	public void setUrlDownloadListener (UrlDownloadListener _urlDownloadListener)
	{
		urlDownloadListener = _urlDownloadListener;
	}
		
	/**
	 * Returns the body stream of a plain GET, or null when the request throws or the response has
	 * no entity. The status code is not looked at, so whatever body the server sends is saved.
	 */
	private InputStream getInputStreamFromUrl(String url) 
	{
	    InputStream content = null;
	    try 
	    {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(new HttpGet(url));
	        HttpEntity entity = response.getEntity();
	        if (entity != null) 
	            content = entity.getContent();
	    } catch (Exception e) { 
	    }
	    return content;
	}
		
	/**
	 * Copies the stream in 4 KB chunks. Returns false if the file can't be opened or a read or
	 * write fails, which ends this attempt. The file is closed either way.
	 */
	private Boolean writeStreamToFile (InputStream is, final String outFilePath)
	{
		FileOutputStream outputStream;
		try 
		{
			outputStream = new FileOutputStream(outFilePath);
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		}
		
		byte[] buffer = new byte[4096];
        int bytes_read;
        
        try 
        {
            while((bytes_read = is.read(buffer)) != -1) 
            {
                outputStream.write(buffer, 0, bytes_read);
            }
            outputStream.close();
	        return true;
		} 
        catch (IOException e) 
        {
        	return false;
		}
        finally
        {
        	try
        	{
        		outputStream.close();
        	}
        	catch (IOException e)
        	{
        	}
        }
	}
			
	private String saveUrlInLocalFile()
	{
		SharedPreferences shared = localPathPref;
		InputStream is = getInputStreamFromUrl(url);
		if (is == null)
			return null;
		
		String localFilePath;
		// The exists() check and createNewFile() run under one lock shared by all downloaders of
		// the issue, so two of them cannot claim the same name between the check and the creation.
		fileLock.lock();
		try
		{
			UUID fileNameId = UUID.randomUUID();
			localFilePath = localFolder + fileNameId.toString();
			File localFile = new File(localFilePath);
			// New UUIDs are drawn until one names no existing file.
			while (localFile.exists())
			{
				fileNameId = UUID.randomUUID();
				localFilePath = localFolder + "/" + fileNameId.toString();
				localFile = new File(localFilePath);
			}
			localFile.createNewFile();
		}
		catch (Exception e)
		{
			// The stream is closed so its connection is released, and the null return makes call()
			// try again.
			try
			{
				is.close();
			}
			catch (IOException e2)
			{
			}
			return null;
		}
		finally
		{
			fileLock.unlock();
		}
		
		// Copying happens after the lock is released, so several downloads write their files in
		// parallel.
		Boolean written = writeStreamToFile(is, localFilePath);
		try
		{
			// Closing the response's stream also releases its connection.
			is.close();
		}
		catch (IOException e)
		{
		}
		
		if (written == false)
		{
			// A partly written file is not kept; the next attempt makes its own.
			new File(localFilePath).delete();
			return null;
		}
		
		// The mapping is recorded only after a complete copy, so a path found in the preferences
		// names a finished file.
		sharedPrefLock.lock();
		try
		{
			SharedPreferences.Editor prefEditor = shared.edit();
			prefEditor.putString(url, localFilePath);
			prefEditor.commit();				
		}
		finally
		{
			sharedPrefLock.unlock();
		}
		
		return localFilePath;
	}
	
	/**
	 * Produces the local path for url, or null when every attempt failed, and reports that outcome
	 * to the listener set beforehand.
	 */
	@Override
	public String call() throws Exception 
	{
		String localFilePath;
		
		// A URL already recorded returns its stored path straight away, and in that case neither
		// listener method is called.
		Boolean contains = localPathPref.contains(url);
		
		if (contains)
		{
			localFilePath = localPathPref.getString(url, "");					
			return localFilePath;
		}
		
		// First attempt plus up to three retries
		localFilePath = saveUrlInLocalFile();
		while (localFilePath == null && retryCount < 3)
		{
			retryCount++;
			localFilePath = saveUrlInLocalFile();
		}

		// An empty path counts as a failure too.
		if (localFilePath == null || localFilePath.compareTo("") == 0)
		{
			urlDownloadListener.onUrlDownloadFailed(url);
		}
		else
		{
			urlDownloadListener.onUrlDownload(url, localFilePath);
		}
		
		return localFilePath;
	}
}
