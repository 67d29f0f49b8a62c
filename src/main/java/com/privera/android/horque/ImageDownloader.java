/*
 * Fetches images over HTTP on background threads, saves them as PNG files and reports each result
 * to native code. download() merges requests by target file. A second request for a file whose
 * task is still pending only adds its script object to that task, so one fetch serves every
 * caller. Each task decodes the stream in doInBackground and then finishes in onPostExecute. There
 * it writes or media-scans the file, sends DOWNLOAD_IMAGE_FINISHED with the success flag, path and
 * all script objects, and removes itself from mDownloadTasks.
 */
package com.privera.android.horque;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ImageDownloader {
	/**
	 * Holds tasks still in flight, at most one per target path. Entries are added by download()
	 * and removed in onPostExecute.
	 */
	List<BitmapDownloaderTask> mDownloadTasks = new ArrayList<BitmapDownloaderTask>();
	
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final File mFile;
    	/**
    	 * A set, so duplicate requests from the same script object collapse into one entry. A null
    	 * is stored as "".
    	 */
    	private Set<String> mScriptObjects = new HashSet<String>();
    	private ImageDownloader mImageDownloader;
    	private boolean mSuccess;

        public BitmapDownloaderTask(ImageDownloader theDownloader, File theFile, String scriptObject) {
        	mImageDownloader = theDownloader;
			mFile = theFile;
			addScriptObject(scriptObject);
		}
		
        public void addScriptObject(String scriptObject)
        {
			if(scriptObject == null)
				scriptObject = "";
        	mScriptObjects.add(scriptObject);
        }
        
		/**
		 * Deletes any existing file first; a failed delete is only logged, and writing still goes
		 * ahead. Returns the written path, or null when the file or bitmap is null or an I/O error
		 * occurs.
		 */
		private String WriteFileToDisk(Bitmap bitmap)
		{
			if(mFile != null && bitmap != null)
			{
				if(mFile.exists())
				{
					if( !mFile.delete())
						Log.e("Horque", "***ERROR: Failed to delete file:"+mFile.getName());
				}
				
 				FileOutputStream out = null;
			    try {
			        out = new FileOutputStream(mFile);
			        // PNG is a lossless format, the quality argument is ignored
			        bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			        out.flush();
			        out.close();
			        return mFile.getPath();
			    } catch (FileNotFoundException e) {
			        e.printStackTrace();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
			return null;
		}
		
    	public File getFile()
    	{
    		return mFile;
    	}
        
        @Override
        // Actual download method, run in the task thread
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }

        @Override
        // Once the image is downloaded, saves it and notifies the native side
        protected void onPostExecute(Bitmap bitmap) {
            String filePath = "";
        	// A cancelled task drops its bitmap, so the write below returns null and the reported
        	// path becomes "".
        	if (isCancelled()) {
                bitmap = null;
            }

        	// True only when the set is exactly {""}, meaning every requester passed null or "".
        	// The bitmap is then not written, the existing file is media-scanned, and the path
        	// stays "". For example, requests with null and "obj" give {"", "obj"}, whose size of
        	// 2 takes the write branch instead.
        	if(mScriptObjects.size() <= 1 && mScriptObjects.contains(""))
        	{
				MediaScannerConnection.scanFile(HorqueActivity.GetActivity(), new String[] { mFile.toString() }, null, null);
        	}
        	else
        	{
	        	filePath = WriteFileToDisk(bitmap);
	            if(filePath == null)
	                filePath = "";
        	}
        	
        	
			// Any "" entry stays in the array, so native code receives it alongside the named
			// objects.
			String [] scriptObjects = mScriptObjects.toArray(new String[mScriptObjects.size()]);
			NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", mSuccess, filePath, scriptObjects);
			
            // Removing the task here lets a later download() for the same file start a new fetch
            // instead of attaching to this finished task.
            mImageDownloader.removeTask(this);
        }

        /**
         * mSuccess is true only when a stream was obtained and decoded without an exception. Every
         * other path, including a disabled HORQUE_API_LEVEL_23, leaves it false.
         */
        private Bitmap downloadBitmap(String url) {
        	Bitmap bmp = null;
			if(HorqueGameSwitches.HORQUE_API_LEVEL_23 == 1)
			{
				try {
					InputStream is = HttpDownload(url);
					if(is != null)
					{
						bmp = BitmapFactory.decodeStream(is);
						is.close();
						mSuccess = true;
						return bmp;
					}
				}
				catch (Exception e) {
					Log.e("Horque", "***ERROR: "+ e.toString());
					e.printStackTrace();
				}
			}
        	
            mSuccess = false;
            return bmp;
        }
      }
    
    
    /**
     * Follows at most one 301 or 302 redirect, using the Location header. The body is wrapped in a
     * GZIPInputStream only when Content-Encoding is exactly "gzip". Returns null on any exception,
     * and the caller must close the stream it gets.
     */
    public static InputStream HttpDownload(String urlstr)
	{
		InputStream in = null;
		try {
				Log.d("Horque", ">>>>>>>>>>>>>>>>>> IMAGE DOWNLOADER: "+urlstr);
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlstr).openConnection();

				int rc = urlConnection.getResponseCode();
				if (rc == HttpURLConnection.HTTP_MOVED_PERM
						|| rc == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					String location = urlConnection.getHeaderField("Location");
					urlConnection.disconnect();
					urlConnection = (HttpURLConnection) new URL(location).openConnection();
				}

				String contentEncoding = urlConnection.getContentEncoding();
				if (contentEncoding != null && contentEncoding.equals("gzip"))
				{
					in = new GZIPInputStream(new BufferedInputStream(urlConnection.getInputStream()));
				}
				else 
				{
					in = new BufferedInputStream(urlConnection.getInputStream());
				}
			}
			catch (MalformedURLException e)
			{
				Log.e("Horque", "***ERROR: Malformed URL sent to HttpDownload  :  " + urlstr + "\n"+ (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.e("Horque", "***ERROR: "+ e.toString());
				e.printStackTrace();

			}
		return in;
	}
    
    public void download(String url, File theFile, String scriptObject) {
    	BitmapDownloaderTask downloadTaskToUse = null;
    	
    	for(BitmapDownloaderTask task : mDownloadTasks)
    	{
    		// File.compareTo compares abstract pathnames, so only an identical path string
    		// matches. Two different paths to the same file start separate tasks.
    		if(task.getFile().compareTo(theFile) == 0)
    		{
    			downloadTaskToUse = task;
    			break;
    		}
    	}
    	
    	if(downloadTaskToUse != null)
    	{
    		downloadTaskToUse.addScriptObject(scriptObject);
    	}
    	else
    	{
    		downloadTaskToUse = new BitmapDownloaderTask(this, theFile, scriptObject);
    		mDownloadTasks.add(downloadTaskToUse);
    		// AsyncTask.execute passes the URL to doInBackground as params[0].
    		downloadTaskToUse.execute(url);
    	}
    }
    
    public void removeTask(BitmapDownloaderTask task)
    {
    	mDownloadTasks.remove(task);
    }
    
}
