/*
 * Matches downloads against preloaded content files on the device, using the md5 checksums listed
 * in a JSON metadata file. For the four content types, handleContentJobs looks up the job's md5
 * and zips any matching preload file into the job's temp path. It then marks the job done, with
 * downloadUrl pointing at the preload file. markContentDone sets a persistent flag in the
 * "content" shared preferences. It then deletes every listed preload file that no job's
 * downloadUrl names, so preload files used as download sources are kept. isContentDone reads that
 * same flag.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralneza.custmanager.CustManagerApp;
import com.ralneza.custmanager.remote.DownloadJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentUtils {
	private static final String CLASS_TAG = "[ContentUtils] ";
	
	public static final String CONTENT_PRELOAD_METADATA = "/data/preload-app/contents/list.json";
	public static final String CONTENT_PRELOAD_DIR = "/data/preload-app/contents";
	
	private static final String KEY_CONTENT_DONE = "content_done";
	private static final String PREFS_NAME = "content";
	
	private static Context sContext = CustManagerApp.getAppContext();
	
	/**
	 * Scans the fileChecksums array and returns the filename of the first entry whose md5 matches,
	 * ignoring case. It returns null when the metadata file yields no object, no entry matches, or
	 * the JSON is malformed.
	 */
	public static String getContentPreloadFile(String md5) {
		JSONObject fileObj = null;
		String filename = null;
		
		try {
			JSONObject metadataObj = FileUtil.getJsonObjectFromFile(CONTENT_PRELOAD_METADATA);
			if (metadataObj != null) {
				JSONArray fileArray = metadataObj.getJSONArray("fileChecksums");
				for (int i = 0; i < fileArray.length(); i++) {
					fileObj = fileArray.getJSONObject(i);
					String json_md5 = fileObj.getString("md5");
					if (md5.equalsIgnoreCase(json_md5)) {
						filename = fileObj.getString("filename");
						return filename;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return filename;
	}
	
	// If the preload file listed for md5 exists, zip it into job.saveTemp
	// and mark the job as preloaded
	public static void handleContentJobs(DownloadJob job, String md5, String type) {
		if (isContentType(type)) {
			String contentPreloadFile = getContentPreloadFile(md5);
			
			if (contentPreloadFile != null) {
				String contentPreload = CONTENT_PRELOAD_DIR + "/" + contentPreloadFile;
				File preloadFile = new File(contentPreload);
				// A listed but absent preload file leaves the job unchanged.
				if (!preloadFile.exists())
					return;
				
				String filePath = contentPreload;
				String saveTemp = job.saveTemp;
				FileUtil.zip(new String[] { filePath },saveTemp);
				
				// markContentDone compares downloadUrl against these same full paths, so a preload
				// file used here survives its cleanup.
				job.downloadUrl = contentPreload;
				job.status = DownloadJob.STATUS_DONE;
				
				CMLog.i("CustManager", CLASS_TAG + " found preload: " + job.downloadUrl);
			}
		}
	}
	
	public static boolean isContentDone() {
		SharedPreferences prefs = sContext.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getBoolean(KEY_CONTENT_DONE, false);
	}
	
	public static boolean isContentType(String type) {
		
		// Matching is exact and case-sensitive: "wallpaper" is not a content type.
		if (type.equals("Wallpaper") || type.equals("Ringtone")
				|| type.equals("Bookmark") || type.equals("Homepage"))
			return true;
		else
			return false;
	}
	
	public static void markContentDone(String action, ArrayList<DownloadJob> jobs) {
		
		// The two test actions return before the flag is set and before any file is deleted.
		if(action.equals("cmservice.TEST_CP") 
				|| action.equals("cmservice.TEST_BP")) {
			return;
		}
		
		
		CMLog.w("CustManager", CLASS_TAG + "markContentDone() action=" + action);
		
		
		
		SharedPreferences prefs = sContext.getSharedPreferences(PREFS_NAME, 0);
		// Writes only on the first transition to true; commit() writes synchronously.
		if(!prefs.getBoolean(KEY_CONTENT_DONE, false)) {
			Editor editor = prefs.edit();
			editor.putBoolean(KEY_CONTENT_DONE, true);
			editor.commit();
		}
		
		
		// delete unused content preload
		ArrayList<String> deleteUrls = new ArrayList<String>();
		try {
			JSONObject metadataObj = FileUtil.getJsonObjectFromFile(CONTENT_PRELOAD_METADATA);
			if (metadataObj != null) {
				JSONArray fileArray = metadataObj.getJSONArray("fileChecksums");
				for (int i = 0; i < fileArray.length(); i++) {
					JSONObject fileObj = fileArray.getJSONObject(i);
					String filename = fileObj.getString("filename");
					String fullPath = CONTENT_PRELOAD_DIR + "/" + filename;
					deleteUrls.add(fullPath);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		File dir = new File(CONTENT_PRELOAD_DIR);
		Iterator<String> iterator = deleteUrls.iterator();
		// Removes through the iterator so the list can shrink while it is being walked. Example:
		// list.json names a.jpg and b.mp3, and one job has downloadUrl
		// /data/preload-app/contents/a.jpg; only b.mp3 is left to delete.
		while(iterator.hasNext()) {
			String delUrl = iterator.next();
			for(DownloadJob j : jobs) {
				if(j.downloadUrl.equals(delUrl)) {
					iterator.remove();
					break;
				}
			}
		}
		
		for (String deleteUrl : deleteUrls) {
			File file = new File(deleteUrl);
			// Files that are already gone are skipped without logging.
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleted) {
					CMLog.v("CustManager", CLASS_TAG + "delete " + deleteUrl
							+ " successfully");
				} else {
					CMLog.w("CustManager", CLASS_TAG + "delete " + deleteUrl
							+ " failed");
				}
			}
		}
		
	}
}
