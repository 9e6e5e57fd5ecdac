/*
 * Loads the magazine's issue list in the background. A cached metadata.json in the magazine cache
 * folder is delivered first; without one, the list is downloaded, checked to parse, cached and
 * delivered. When the cache was used, a fresh list is then requested, and if its text differs it
 * replaces the cache and is delivered again. So the listener can be called twice, both times off
 * the main thread.
 */
package com.taldelia.pubplus.storefront.download;

import android.content.Context;
import android.os.AsyncTask;

import com.taldelia.pubplus.Utility;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFrontDownloader extends AsyncTask<Void, Void, Boolean>
{
	Context con;
	int pubId, magId;
	/**
	 * Holds the last delivered result.buckets array; it is replaced before each listener call.
	 */
	JSONArray issueList;
	IStoreDownloadListener storeDownloadListener;
	
	public StoreFrontDownloader(Context _con, int _pubId, int _magId)
	{
		con = _con;
		pubId = _pubId;
		magId = _magId;
	}

	public void setStoreDownloadListener (IStoreDownloadListener _storeDownloadListener)
	{
		storeDownloadListener = _storeDownloadListener;
	}
		
	/**
	 * Builds a get_all_issues_2 request with params [pubId, magId, 0, device name] and returns the
	 * raw response, or null when the request failed.
	 */
	private String downloadIssueList()
	{
		String deviceName = Utility.getDeviceNameString(con);
		
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("{");
		queryBuilder.append("\"method\":\"get_all_issues_2\",");
		queryBuilder.append("\"id\":\"260CEB40-0816-4282-AE91-66479AF2D463\",");
		queryBuilder.append("\"params\":[");
		queryBuilder.append(pubId);
		queryBuilder.append(",");
		queryBuilder.append(magId);
		queryBuilder.append(",0,\"");
		queryBuilder.append(deviceName);
		queryBuilder.append("\"");
		queryBuilder.append("],");
		queryBuilder.append("\"version\":\"1.0\"}");			
		RESTClient client = new RESTClient();
		String metadata = client.callRestAPI(queryBuilder.toString());
		return metadata;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		String folderPath = Utility.getMagazineCacheFolder(con);
		String filePath = folderPath + "metadata.json";
		
		File metadataFile = new File (filePath);
		String metadata = null;
		Boolean loadingFromFile = false;

		// An existing cache file is used at once, and the server is asked for a newer list after.
		if (metadataFile.exists())
		{
			metadata = Utility.getFileContents(filePath);
			loadingFromFile = true;
		}
		else
		{				
			metadata = downloadIssueList();
			// An empty response is not cached, so the next run tries the server again; nor is one
			// that does not parse.
			if (metadata == null || metadata.compareTo("") == 0)
				return false;
			
			try
			{
				// The response is parsed before it is cached, so a text without result.buckets is
				// never written.
				new JSONObject(metadata).getJSONObject("result").getJSONArray("buckets");
				File outFolder = new File(folderPath);
				outFolder.mkdirs();			
				// Closed by the try, also when the write fails.
				try (FileOutputStream outputStream = new FileOutputStream(filePath))
				{
					outputStream.write(metadata.getBytes());
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		// If the cached file does not parse, the run ends with false here; the file stays and no
		// refresh is tried.
		try
		{
			JSONObject json = new JSONObject(metadata);
			JSONObject result = json.getJSONObject("result");
			issueList = result.getJSONArray("buckets");
		}
		catch (JSONException e)
		{
			return false;
		}
		
		updateListener();
			
		if (loadingFromFile)
		{
			String newMetaData = downloadIssueList();
			if (newMetaData == null || newMetaData.compareTo("") == 0)
				return true;

			// Identical text means nothing changed, so there is no second callback.
			if (newMetaData.compareTo(metadata) != 0)
			{
				try
				{
					// The new list is parsed before it is written, so an unparseable response
					// leaves both the cache and the delivered list unchanged.
					issueList = new JSONObject(newMetaData).getJSONObject("result").getJSONArray("buckets");
					// Closed by the try, also when the write fails.
					try (FileOutputStream outputStream = new FileOutputStream(filePath))
					{
						outputStream.write(newMetaData.getBytes());
					}
				}
				catch (Exception e)
				{
					// true, because the cached list has already been delivered.
					return true;
				}

				updateListener();
			}
		}
		
		return true;		
	}

	private void updateListener()
	{
		storeDownloadListener.onIssueListDownload(issueList);				
	}
	
	/**
	 * Nothing runs on the main thread afterwards, and the result of doInBackground is not used.
	 */
	@Override
	protected void onPostExecute(Boolean result) 
	{
	}
}
