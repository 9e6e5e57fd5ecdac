/*
 * Downloads everything one issue needs in the background. It reads cached article metadata or
 * fetches it, then walks each article's images, thumbnails and base64-encoded page features. Each
 * distinct URL gets one FileDownloader, submitted to a 50-thread pool. The FileDownloaders report
 * back through onUrlDownload and onUrlDownloadFailed, which update success and failure counters in
 * a per-issue preferences file under sharedPrefLock and forward progress or failure to the
 * IssueDownloadListener. Completion is checked both at the end of doInBackground and in those
 * callbacks, because files can finish before the total is stored.
 */
package com.taldelia.pubplus.storefront.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueDownloader extends AsyncTask<Void, Void, Boolean> implements UrlDownloadListener
{
	/**
	 * A fixed pool of 50 threads created per instance; it is shut down once queuing ends, or at
	 * once by stopDownload.
	 */
	ExecutorService executor;
	ReentrantLock fileLock, sharedPrefLock;
	private int pubId, magId, issueId;
	/**
	 * Counts the distinct URLs handed to saveUrlInLocalFile; it is changed only on the
	 * doInBackground thread and stored as the total once queuing ends.
	 */
	int filesToDownload;
	IssueDownloadListener issueDownloadListener;
	private Context con;
	/**
	 * Remembers URLs already queued for this issue, so a file referred to by several features is
	 * downloaded once.
	 */
	private Hashtable<String, Boolean> urlTable = new Hashtable<String, Boolean>();
	/**
	 * Static, so it is shared by every IssueDownloader. It is created on first use, and a later
	 * future for the same URL replaces the earlier one.
	 */
	public static Hashtable<String, Future<String>> urlToFutureMap;
	
	public IssueDownloader(Context _con, int _pubId, int _magId, int _issueId)
	{
		con = _con;
		pubId = _pubId;
		magId = _magId;
		issueId = _issueId;
		executor = Executors.newFixedThreadPool(50);
		fileLock = new ReentrantLock();
		sharedPrefLock = new ReentrantLock();
		filesToDownload = 0;
	}

	public void setIssueDownloadListener (IssueDownloadListener _issueDownloadListener)
	{
		issueDownloadListener = _issueDownloadListener;
	}
	
	/**
	 * shutdownNow drops tasks still queued and interrupts running ones. Dropped URLs report
	 * neither success nor failure, so the counters stop where they are.
	 */
	public void stopDownload()
	{
		executor.shutdownNow();
	}

	public static void addToFutureUrlMap(String url, Future<String> result)
	{
		if (urlToFutureMap == null)
		{
			urlToFutureMap = new Hashtable<String, Future<String>>();
		}
		urlToFutureMap.put(url, result);
	}

	/**
	 * Returns null when nothing has been queued yet in this process or the URL was never queued.
	 */
	public static Future<String> getFutureForUrl(String url)
	{
		if (urlToFutureMap == null)
			return null;

		return urlToFutureMap.get(url);
	}

	/**
	 * Skips repeated URLs, counts the new one, and submits a FileDownloader that writes into
	 * localFolder and calls back into this object.
	 */
	private void saveUrlInLocalFile(String url, String localFolder)
	{
		if (urlTable.containsKey(url))
			return;

		urlTable.put(url, true);
		filesToDownload++;
		
		// The per-issue preferences where FileDownloader records URL-to-path pairs; a URL already
		// recorded there resolves without a download.
		SharedPreferences localPathPref = Utility.getSharedPrefForLocalPath(con, issueId);

		try
		{
			FileDownloader task = new FileDownloader(url, localFolder, fileLock, sharedPrefLock, con, localPathPref);
			task.setUrlDownloadListener(this);
			Future<String> result = executor.submit(task);		

			// Add to the map of url to future object
			addToFutureUrlMap(url, result);
		}
		catch (Exception e)
		{
		}
	}
		
	/**
	 * Posts a JSON-RPC style request for the issue's article details and returns the body text. It
	 * returns "" on an encoding error, when there is no entity, or when the request fails. For
	 * example, pubId 1, magId 2, issueId 3 and device name X give the params [1,2,3,"X"].
	 */
	private String downloadMetadata()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(AppConfiguration.kPubPlusUrl);

		String deviceName = Utility.getDeviceNameString(con);		

		try 
		{
			StringBuilder apiRequestBuilder = new StringBuilder();
			apiRequestBuilder.append("{");
			apiRequestBuilder.append("\"method\":\"get_article_details_2\",");
			apiRequestBuilder.append("\"id\":\"260CEB40-0816-4282-AE91-66479AF2D463\",");
			apiRequestBuilder.append("\"params\":[");
			apiRequestBuilder.append(pubId);
			apiRequestBuilder.append(",");
			apiRequestBuilder.append(magId);
			apiRequestBuilder.append(",");
			apiRequestBuilder.append(issueId);
			apiRequestBuilder.append(",\"");
			apiRequestBuilder.append(deviceName);
			apiRequestBuilder.append("\"],");
			apiRequestBuilder.append("\"version\":\"1.0\"}");
			StringEntity se = new StringEntity( apiRequestBuilder.toString());
			httpPost.setEntity(se);

			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader( "Content-Type", "application/json");
			httpPost.addHeader("User-Agent", "Publishing++ iPad App");
		} 
		catch (UnsupportedEncodingException e) 
		{
			return "";
		}

		String responseString = "";
		try 
		{
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity he = response.getEntity();
			if (he == null)
				responseString = "";
			else
			{
				InputStream is = he.getContent();
				responseString = Utility.getStringFromInputStream(is);
			}
		}
		catch (ClientProtocolException CPE) 
		{
		}
		catch (IOException IOE) 
		{
		}
		// Shutting down the connection manager releases the connection once the body has been read
		// or the request has failed.
		httpClient.getConnectionManager().shutdown();

		return responseString;
	}
	
	/**
	 * Queues the files a single page feature refers to. Subfeatures of draw and panaroma, and
	 * eventsTrigger entries of panoramaevent_automation, recurse with the same articlePath; the
	 * layers of RelativepanoNew give their images. A
	 * JSONException stops this feature at that point: files queued before it stay queued, and the
	 * caller moves on to the next feature.
	 */
	private void downloadFeatureData (JSONObject feature, String articlePath)
	{
		try
		{			
			String featureType = feature.getString("type");
			// A draw feature queues its image first and then recurses into its subfeatures;
			// optJSONArray gives null for a missing list, so that feature simply ends there.
			if (featureType.compareTo("draw") == 0)
			{				
				String remotePath = feature.getString("image");
				saveUrlInLocalFile(remotePath, articlePath);
				
				JSONArray subFeatures = feature.optJSONArray("subfeatures");
				if (subFeatures == null)
					return;
				
				int featureIndex;
				for (featureIndex = 0; featureIndex < subFeatures.length(); featureIndex++)
				{
					JSONObject subFeature = subFeatures.getJSONObject(featureIndex);					
					downloadFeatureData(subFeature, articlePath);
				}
				
			}
			else if (featureType.compareTo("video") == 0)
			{
				String remotePath = feature.getString("url");
				saveUrlInLocalFile(remotePath, articlePath);
			}
			else if (featureType.compareTo("audio") == 0)
			{
				String remotePath = feature.getString("url");
				saveUrlInLocalFile(remotePath, articlePath);
			}
			else if (featureType.compareTo("scroll") == 0)
			{
				JSONArray images = feature.getJSONArray("images");
				int i;
				for (i = 0; i < images.length(); i++)
				{
					String imageUrl = images.getString(i);
					saveUrlInLocalFile(imageUrl, articlePath);
				}
			}
			else if (featureType.compareTo("slideshow") == 0)
			{
				JSONArray images = feature.getJSONArray("images");
				int i;
				for (i = 0; i < images.length(); i++)
				{
					String imageUrl = images.getString(i);
					saveUrlInLocalFile(imageUrl, articlePath);
				}
			}
			else if (featureType.compareTo("jump") == 0)
			{
			}
			else if (featureType.compareTo("imageHyperLink") == 0)
			{
			}
			else if (featureType.compareTo("panaroma") == 0)
			{
				String remotePath = feature.getString("image");
				saveUrlInLocalFile(remotePath, articlePath);
				
				JSONArray subFeatures = feature.optJSONArray("subfeatures");
				if (subFeatures == null)
					return;
				
				int featureIndex;
				for (featureIndex = 0; featureIndex < subFeatures.length(); featureIndex++)
				{
					JSONObject subFeature = subFeatures.getJSONObject(featureIndex);
					
					downloadFeatureData(subFeature, articlePath);
				}
			}
			else if (featureType.compareTo("RelativepanoNew") == 0)
			{
				// Each layer is a Pano whose images are its tiles.
				JSONArray layers = feature.getJSONArray("subfeatures");
				int layerIndex;
				for (layerIndex = 0; layerIndex < layers.length(); layerIndex++)
				{
					// Every layer must have an images array; a missing one throws, and that ends
					// this feature.
					JSONArray images = layers.getJSONObject(layerIndex).getJSONArray("images");
					int i;
					for (i = 0; i < images.length(); i++)
					{
						saveUrlInLocalFile(images.getString(i), articlePath);
					}
				}
			}
			else if (featureType.compareTo("panoramaevent_automation") == 0)
			{
				String remotePath = feature.getString("image");
				saveUrlInLocalFile(remotePath, articlePath);
				
				JSONArray events = feature.optJSONArray("eventsTrigger");
				if (events == null)
					return;
				
				int featureIndex;
				for (featureIndex = 0; featureIndex < events.length(); featureIndex++)
				{
					JSONObject subFeature = events.getJSONObject(featureIndex);					
					downloadFeatureData(subFeature, articlePath);
				}
			}
			else
			{
				// Unknown types are logged and skipped; they are not treated as errors.
				Log.i("unsupported feature", featureType);
			}
		}
		catch (JSONException e)
		{
			return;
		}
	}
	
	/**
	 * Runs on the AsyncTask background thread. It returns false only when no metadata came or it
	 * can't be parsed, and downloads queued before that keep running.
	 */
	@Override
	protected Boolean doInBackground(Void... params) 
	{		
		// Each issue has its own progress preferences file.
		SharedPreferences shared = con.getSharedPreferences("downloadProgress_" + issueId, Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefEditor = shared.edit();
		// Resets the failure counter and the total for this run; until the total is stored again,
		// finished files are only counted.
		prefEditor.putInt("failedDownloads", 0);
		prefEditor.putInt("filesToDownload", 0);
		prefEditor.commit();
		
		// metadata.json and the numbered article folders are appended directly to this path.
		String folderPath = Utility.getIssueCacheFolder(con, String.valueOf(issueId));
		String filePath = folderPath + "metadata.json";
		
		File metadataFile = new File (filePath);
		String metadata = null;
		// Cached metadata is used when it is present and non-empty. Otherwise it is downloaded and
		// cached; write errors are ignored and the downloaded text is still used. An empty
		// download is cached as an empty file, and the next run reads it and downloads again.
		if (metadataFile.exists())
		{
			metadata = Utility.getFileContents(filePath);
		}
		
		if (metadata == null || metadata.compareTo("") == 0)
		{
			metadata = downloadMetadata();
	
			try
			{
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
			}
		}
		
		// The IssueDownloadListener must be set before execution, since it is called here without
		// a null check.
		if (metadata == null || metadata.compareTo("") == 0)
		{
			issueDownloadListener.onIssueDownloadFailed(issueId);
			return false;
		}
		
		try
		{
			JSONObject json = new JSONObject(metadata);
		
			JSONObject result = json.getJSONObject("result");
			JSONArray buckets = result.getJSONArray("buckets");
			int i;
			for (i = 0; i < buckets.length(); i++)
			{
				JSONObject article = buckets.getJSONObject(i);
				// Each article gets a folder named by its bucket index, so bucket 0 writes into
				// folderPath + "0/".
				String articlePath = folderPath + i + "/";
				
				File outFolder = new File(articlePath);
				outFolder.mkdirs();							
				
				// article_images is required and throws if missing, while article_images_thumbs is
				// optional.
				JSONArray images = article.getJSONArray("article_images");
				int j;
				for (j = 0; j < images.length(); j++)
				{
					String imagePath = images.getString(j);
					saveUrlInLocalFile(imagePath, articlePath);
				}
				
				JSONArray thumbnailImages = article.optJSONArray("article_images_thumbs");
				if (thumbnailImages != null)
				{
					for (j = 0; j < thumbnailImages.length(); j++)
					{
						String imagePath = thumbnailImages.getString(j);
						saveUrlInLocalFile(imagePath, articlePath);
					}
				}
				
				// layer_data is base64 text of a JSON array of pages, and each page is an array of
				// feature objects.
				String layerData = article.getString("layer_data");			
				byte[] decoded = Base64.decode(layerData, Base64.DEFAULT);
				String decodedLayerData = new String(decoded, "UTF-8");
				
					
				JSONArray layerDataArr = new JSONArray(decodedLayerData);
				int k;
				for (k = 0; k < layerDataArr.length(); k++)
				{
					JSONArray pageFeatures = layerDataArr.getJSONArray(k);
					int featureIndex;
					for (featureIndex = 0; featureIndex < pageFeatures.length(); featureIndex++)
					{
						JSONObject feature = pageFeatures.getJSONObject(featureIndex);
						
						downloadFeatureData(feature, articlePath);																			
					}
				}
			}
		}
		catch (JSONException e)
		{
			// shutdown lets downloads already queued finish. Their callbacks still count, but the
			// stored total stays 0, so no progress is reported and the failure test in
			// updateFailedDownloads never matches.
			executor.shutdown();
			issueDownloadListener.onIssueDownloadFailed(issueId);
			return false;
		}
		catch (UnsupportedEncodingException e)
		{
			executor.shutdown();
			issueDownloadListener.onIssueDownloadFailed(issueId);
			return false;
		}
		// The queued files finish, and the pool's threads end after them.
		executor.shutdown();
		
		// filesToDownload is stored only after every URL has been queued. Until then
		// updateProgress reads 0 and reports nothing, although finished files are still counted;
		// if they are all done by now, their progress or failure is reported here.
		sharedPrefLock.lock();
		try
		{
			prefEditor.putInt("filesToDownload", filesToDownload);
			prefEditor.commit();
			int filesDownloadedSoFar = shared.getInt("filesDownloadedSoFar", 0);
			int failedDownloads = shared.getInt("failedDownloads", 0);
			if (filesToDownload > 0 && filesDownloadedSoFar + failedDownloads == filesToDownload)
			{
				// For example, with 10 files, 8 done and 2 failed, this reports 80 and then
				// signals failure.
				issueDownloadListener.onProgressUpdate(issueId, filesDownloadedSoFar * 100 / filesToDownload);
				if (failedDownloads > 0)
					issueDownloadListener.onIssueDownloadFailed(issueId);
			}
		}
		finally
		{
			sharedPrefLock.unlock();
		}
		return true;
	}
	
	/**
	 * Runs on a pool thread for each finished file. The read-increment-write happens under
	 * sharedPrefLock, so concurrent callbacks do not lose counts. The percentage is integer
	 * division, so 3 of 8 gives 300 / 8 = 37.
	 */
	private void updateProgress()
	{
		sharedPrefLock.lock();
		
		try
		{
			SharedPreferences progressPref = con.getSharedPreferences("downloadProgress_" + issueId, Context.MODE_PRIVATE); 
			SharedPreferences.Editor progressPrefEditor = progressPref.edit();
			int filesDownloadedSoFar = progressPref.getInt("filesDownloadedSoFar", 0);
			filesDownloadedSoFar++;
			progressPrefEditor.putInt("filesDownloadedSoFar", filesDownloadedSoFar);
			progressPrefEditor.commit();
			
			int filesToDownload = progressPref.getInt("filesToDownload", 0);
			if (filesToDownload > 0)
			{
				int progress = filesDownloadedSoFar * 100 / filesToDownload;
				issueDownloadListener.onProgressUpdate(issueId, progress);
			}
		}
		finally
		{
			sharedPrefLock.unlock();
		}
	}
	
	/**
	 * Counts a failed file and reports failure when it is the last file still outstanding. While
	 * the total is 0 the sum is at least 1, so nothing is reported. Failures seen earlier are only
	 * reported when a later check finds the total complete.
	 */
	private void updateFailedDownloads()
	{
		sharedPrefLock.lock();
		
		try
		{
			SharedPreferences progressPref = con.getSharedPreferences("downloadProgress_" + issueId, Context.MODE_PRIVATE); 
			SharedPreferences.Editor progressPrefEditor = progressPref.edit();
			int failedDownloads = progressPref.getInt("failedDownloads", 0);
			failedDownloads++;
			progressPrefEditor.putInt("failedDownloads", failedDownloads);
			progressPrefEditor.commit();
			
			int filesToDownload = progressPref.getInt("filesToDownload", 0);
			int filesDownloadedSoFar = progressPref.getInt("filesDownloadedSoFar", 0);
					
			if (failedDownloads > 0 && filesDownloadedSoFar + failedDownloads == filesToDownload)
			{
				issueDownloadListener.onIssueDownloadFailed(issueId);			
			}
		}
		finally
		{
			sharedPrefLock.unlock();
		}
	}

	/**
	 * Called by FileDownloader on its pool thread after a successful download.
	 */
	@Override
	public void onUrlDownload(String url, String localPath) 
	{
		updateProgress();
	}

	/**
	 * Called by FileDownloader on its pool thread after all of its attempts failed.
	 */
	@Override
	public void onUrlDownloadFailed(String url) 
	{
		updateFailedDownloads();
	}

}
