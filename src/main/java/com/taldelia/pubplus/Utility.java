package com.taldelia.pubplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class Utility {

	/**
	 * The result ends with a slash, for example <cache>/129_1/, so callers append names directly.
	 */
	static public String getMagazineCacheFolder(Context con) {
		// get Cache folder
		File cacheDir = con.getCacheDir();
		
		// append the Pub and Mag ID to the cache folder 
		String folderPath = cacheDir.getAbsolutePath() + "/" + AppConfiguration.kPubId + "_" + AppConfiguration.kMagId + "/";
		return folderPath;
	}
	
	/**
	 * For example <cache>/129_1/<editionId>/; the edition ID is inserted as given.
	 */
	static public String getIssueCacheFolder(Context con, String issueEditionId) {
		String magFolder = getMagazineCacheFolder(con);
		String folderPath = magFolder + issueEditionId + "/";
		return folderPath;
	}	
	
	/* Deletes all files and subdirectories under dir, then dir itself. Returns the result of deleting dir.*/
	public static boolean deleteDirectory(File dir) {
	    if (dir.exists()) {
	        File[] files = dir.listFiles();
	        
	        // listFiles gives null when dir is not a directory or cannot be read. This returns
	        // true without deleting dir.
	        if (files == null) {
	        	return true;
	        }
	        
	        for (int i = 0; i < files.length; i++) {
	            if (files[i].isDirectory()) {
	                // Results of child deletes are ignored; if any child remains, the final delete
	                // of dir fails and returns false.
	                deleteDirectory(files[i]);
	            }
	            else {
	                files[i].delete();
	            }
	        }
	    }
	    // A dir that does not exist gives false here.
	    return(dir.delete());
	}
	
	/* function to delete a directory using its path in String */
	public static void deleteDirectory(String folderPath) {
		File folderToDelete = new File(folderPath);
		deleteDirectory(folderToDelete);
	}
	
	public static SharedPreferences getSharedPrefForLocalPath(Context con) {
		// This file maps remote URLs to local paths.
		SharedPreferences sharedPref = con.getSharedPreferences("localpaths", Context.MODE_PRIVATE);
		return sharedPref;
	}
	
	public static SharedPreferences getSharedPrefForLocalPath(Context con, int editionId) {
		String editionIdStr = Integer.valueOf(editionId).toString();
		// One preferences file per edition, for example localpaths_42.
		SharedPreferences sharedPref = con.getSharedPreferences("localpaths_" + editionIdStr, Context.MODE_PRIVATE);
		return sharedPref;
	}
	
	public static String getLocalPathForUrl(Context con, String remoteUrl) {
		SharedPreferences sharedPref = getSharedPrefForLocalPath(con);
		// Gives an empty string, never null, when no path was stored.
		String localPath = sharedPref.getString(remoteUrl, "");
		
		return localPath;
	}
	
	public static String getLocalPathForUrl(Context con, int editionId, String remoteUrl) {
		SharedPreferences sharedPref = getSharedPrefForLocalPath(con, editionId);
		String localPath = sharedPref.getString(remoteUrl, "");	

		return localPath;
	}
	
	/**
	 * Widths not listed fall back to android_t_800; for example, 1080 gives android_p_1080.
	 */
	private static String getDeviceNameFromWidth(int widthInPixels) {
		String deviceName = null;

		// compare with device width and return matching string
		switch(widthInPixels) {
			case 320:
				deviceName = "android_p_320";
				break;
			case 480:
				deviceName = "android_p_480";
				break;
			case 600:
				deviceName = "android_t_600";
				break;
			case 540:
				deviceName = "android_p_540";
				break;
			case 720:
				deviceName = "android_p_720";
				break;
			case 768:
				deviceName = "android_p_768";
				break;
			case 800:
				deviceName = "android_t_800";
				break;
			case 1080:
				deviceName ="android_p_1080";
				break;
			case 1200:
				deviceName = "android_t_1200";
				break;			
			case 1600:
				deviceName = "android_t_1600";
				break;
			default:
				deviceName = "android_t_800";
				break;
		}	
		
		return deviceName;
	}
	
	private static int getRectSize(Rect r) {
		return (r.width() * r.height());
	}
	
	/**
	 * Keys are matched by Rect.equals. Two sizes, 480x782 and 480x800, share android_p_480.
	 */
	private static Hashtable<Rect, String> supportedResolutions = null;
	
	/*
	 * Given a rectangle, find the supported rectangle (the one with largest size possible) 
	 * that can fit into it. 
	 */
	private static Rect getMatchingContentSize(Rect rectToMatch) {
		// this is not a complete list. It only has the supported resolutions as of now
		if (supportedResolutions == null) {
			supportedResolutions = new Hashtable<Rect, String>();
			
			// portrait resolutions
			supportedResolutions.put(new Rect(0, 0, 1080, 1776), "android_p_1080");
			supportedResolutions.put(new Rect(0, 0, 720, 1184), "android_p_720");
			supportedResolutions.put(new Rect(0, 0, 540, 888), "android_p_540");
			supportedResolutions.put(new Rect(0, 0, 480, 782), "android_p_480");
			supportedResolutions.put(new Rect(0, 0, 768, 1184), "android_p_768");
			supportedResolutions.put(new Rect(0, 0, 480, 800), "android_p_480");
			supportedResolutions.put(new Rect(0, 0, 320, 480), "android_p_320");
			
			// tablet resolutions
			supportedResolutions.put(new Rect(0, 0, 800, 1205), "android_t_800");
			supportedResolutions.put(new Rect(0, 0, 1200, 1824), "android_t_1200");
			supportedResolutions.put(new Rect(0, 0, 600, 976), "android_t_600");
			supportedResolutions.put(new Rect(0, 0, 1600, 2464), "android_t_1600");
		}
		
		Rect matchingRect = null;
		
		for (Map.Entry<Rect, String> entry : supportedResolutions.entrySet()) {
			Rect currRect = entry.getKey();
			
			// All rects start at the origin, so this holds when the candidate's width and height
			// both fit the screen's. A 1080x1920 screen picks 1080x1776 over 720x1184.
			if (rectToMatch.contains(currRect)) {
				// found a matching resolution
				
				// pick the resolution with the max size
				if (matchingRect == null || getRectSize(matchingRect) < getRectSize(currRect)) {
					matchingRect = currRect;
				}
			}
		}
		
		// Null when the screen is smaller than every entry, for example under 320x480.
		return matchingRect;
	}
	
	private static Rect currentContentSize = null;
	
	public static Rect getCurrentContentSize(Context con) {
		// The size is fixed at the first non-null result and does not follow rotation. A 1920x1080
		// landscape screen first seen picks 600x976, whose area of 585600 beats 540x888.
		if (currentContentSize == null ) { 
			DisplayMetrics dm = con.getResources().getDisplayMetrics();
			
			Rect screenRect = new Rect(0, 0, dm.widthPixels , dm.heightPixels);
			currentContentSize = getMatchingContentSize(screenRect);
		}
		
		return currentContentSize;
	}
	
	// returns the string that is used as key for different content sizes
	public static String getDeviceNameString(Context con) {
		// A null size here makes Hashtable.get throw NullPointerException. Calling
		// getCurrentContentSize first also ensures the table exists.
		Rect matchingSize = getCurrentContentSize(con);
		String contentKey = supportedResolutions.get(matchingSize);
		return contentKey;
	}
	
	public static int getPixelValue(Context con, int valInDp) {
		// Truncated toward zero; 10 dp at density 1.5 gives 15 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valInDp, con.getResources().getDisplayMetrics());
	}
	
	/**
	 * Bytes are decoded with the platform default charset. On IOException, the text read so far is
	 * returned. The caller closes the stream.
	 */
	public static String getStringFromInputStream(InputStream is) {
  	  BufferedInputStream bis = new BufferedInputStream(is);
        
        byte[] buff = new byte[4096];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        int current;

        try {
           while((current = bis.read(buff, 0, buff.length)) != -1) {
               // Decoded once at the end, so no character is split between chunks.
               bytes.write(buff, 0, current);
           }
        } catch (IOException e) {
			e.printStackTrace();
		}

        return bytes.toString();
	}	
	
	public static String getFileContents(String localFile) {
		String buff = null;
		// Stays null if the file cannot be opened or read.
		try (FileInputStream stream = new FileInputStream(localFile)) {
			buff = Utility.getStringFromInputStream(stream);
		} catch (Exception e) {
		}
		
		return buff;
	}
	
	// returns the date from the date string
	// expected format looks like YYYY-MM-DD
	public static Date getDateFromDateString(String dateString) {
		Date resDate = null;
		
		if (dateString != null && !dateString.isEmpty()) {
			Calendar cal = Calendar.getInstance();		
			// Midnight of that day, so the same string always gives the same Date.
			cal.clear();
			String[] dateFields = dateString.split("-");
			
			int year = Integer.parseInt(dateFields[0]);
			int month = Integer.parseInt(dateFields[1]) - 1;
			int date = Integer.parseInt(dateFields[2]);
			
			cal.set(year, month, date);
			resDate = cal.getTime();
		}

		return resDate;
	}
	
	public static void displayAlert(Context context, String message) {
		AlertDialog dlg = new AlertDialog.Builder(context)
			    .setMessage(message)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
			        // The button only dismisses the dialog.
			        public void onClick(DialogInterface dialog, int which) { 
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert)
			     .create();
		
		dlg.show();
	}
}
