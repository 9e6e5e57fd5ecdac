/*
 * Requests magazine metadata for the configured publication and magazine ids, writes it to
 * magazinedata.json in the magazine cache folder, then passes the same text to the listener. Any
 * failure is swallowed and the listener is not called.
 */
package com.taldelia.pubplus.storefront.download;

import android.content.Context;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;

import java.io.File;
import java.io.FileOutputStream;

public class MagazineMetadataDownloader implements Runnable
{
	Context con;
	MagazineMetadataDownloadListener listener;
	
	public MagazineMetadataDownloader (Context _con, MagazineMetadataDownloadListener _listener)
	{
		con = _con;
		listener = _listener;
	}
	
	@Override
	public void run() 
	{
		RESTClient client = new RESTClient();
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("{");
		queryBuilder.append("\"method\":\"get_magazine_metadata_2\",");
		queryBuilder.append("\"id\":\"260CEB40-0816-4282-AE91-66479AF2D463\",");
		queryBuilder.append("\"params\":[");
		queryBuilder.append(AppConfiguration.kPubId);
		queryBuilder.append(",");
		queryBuilder.append(AppConfiguration.kMagId);
		// The issue id is sent as 0 and the device name as an empty string.
		queryBuilder.append(",0,\"\"");
		queryBuilder.append("],");
		queryBuilder.append("\"version\":\"1.0\"}");			
		// callRestAPI returns null on failure; getBytes below then throws inside the try, so
		// nothing is written and the listener is skipped.
		String metadata = client.callRestAPI(queryBuilder.toString());
		
		String folderPath = Utility.getMagazineCacheFolder(con);
		String filePath = folderPath + "magazinedata.json";
		
		try
		{
			File outFolder = new File(folderPath);
			outFolder.mkdirs();			
			// Closed by the try, also when the write fails.
			try (FileOutputStream outputStream = new FileOutputStream(filePath))
			{
				outputStream.write(metadata.getBytes());
			}
			
			// Reached only after the file was written, so the listener is never told of metadata
			// that failed to cache.
			listener.onMetadataDownload(metadata);			
		}
		catch (Exception e)
		{
		}
	}
	
}
