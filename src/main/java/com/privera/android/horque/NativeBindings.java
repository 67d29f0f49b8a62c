/*
 * Declares the native entry points for lifecycle events, messages and service callbacks, and
 * offers static getters that return cached device and app values. Those getters return static
 * fields that stay null or zero until other code assigns them. A few instead read Build, TimeZone
 * or UUID on each call. Activity-backed queries fetch HorqueActivity.GetActivity() on every call
 * and fall back to false or 0L when it returns null. Outgoing HTTP requests and Java messages are
 * passed unchanged to static methods on HorqueActivity.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.Surface;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

//////////////////////////////////////////////////////////////////////////////
// To manage the bindings between the JNI C calls and the C++-based core code
// Many of the methods are implemented as part of the HorqueActivity class, 
// NativeBindings simply acts as a dispatching mechanism.
//////////////////////////////////////////////////////////////////////////////


public class NativeBindings
{
	//Native game loop callbacks
	public static native void SetAssetManager(AssetManager am);
	
	public static native void PostNativeResult(Object results);  
	
	//Native activity lifetime callbacks
	public static native void OnCreate(Activity activity);
	public static native void OnStart();
	public static native void OnResume();
	public static native void OnSurfaceChanged(final Surface surface, int width, int height);
	public static native void OnPause();
	public static native void OnStop();
	public static native void OnDestroy();
	public static native void OnRestart();
	
	//Sends a message to the native side
	public static native void SendNativeMessage(final String message, final Object... args);
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static String internalDir = null;
	/**
	 * These fields start as null, and each matching Get method returns them as they are, so
	 * callers must handle null.
	 */
	public static String externalDir = null;
	public static String externalCacheDir = null;
	public static String deviceId = null;
    public static String deviceMAC = null;
    public static String deviceSerial = null;
    public static String androidID = null;
    public static String imei = null;
	public static String language = null;
	public static String appVersion = null;
	public static String userName = null;
	/**
	 * Starts at 0; the Get methods below autobox these into Integer and Float.
	 */
	public static int displayWidth = 0;
	public static int displayHeight= 0;
	public static float dpiWidth= 0;
	public static float dpiHeight= 0;
	/**
	 * Accumulates text until GetDeepLinkString reads it and empties it.
	 */
	public static StringBuffer deepLinkString = new StringBuffer();
	public static String gcmRegId = null;
	
	public static String GetGcmRegId()
	{
		return gcmRegId;
	}
	
	public static String GetInternalDir()
	{
		return internalDir;
	}
	
	public static String GetExternalDir()
	{
		return externalDir;
	}
	
	public static String GetExternalCacheDir()
	{
		return externalCacheDir;
	}
	
	public static String GetDeviceId()
	{
		return deviceId;
	}
	
	public static String GetDeviceMAC()
	{
		return deviceMAC;
	}
	
	public static String GetDeviceSerial()
	{
		return deviceSerial;
	}
	
	public static String GetAndroidID()
	{
		return androidID;
	}
	
	public static String GetIMEI()
	{
		return imei;
	}
	
	/**
	 * Read from Build on every call rather than cached.
	 */
	public static String GetDeviceType()
	{
		return Build.MODEL;
	}
	
	public static String GetLanguage()
	{
		return language;
	}
	
	public static String GetAppVersion()
	{
		return appVersion;
	}
	
	public static String GetUserName()
	{
		return userName;
	}
	
	public static String GetOS()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Picks the daylight or standard short zone name depending on whether the current moment falls
	 * in daylight time. Returns "" when there is no default zone.
	 */
	public synchronized static String GetTimeZoneAbbreviation()
	{
		TimeZone tz = TimeZone.getDefault();
		if(tz != null)
			return tz.getDisplayName(tz.inDaylightTime(new java.util.Date()), TimeZone.SHORT);
		return "";
	}
	
	
	/**
	 * Returns a new random UUID on each call, so two calls never share a value.
	 */
	public static String GetUUID()
	{
		return UUID.randomUUID().toString();
	}
	

	public static Integer GetDisplayWidth()
	{
		return displayWidth;
	}
	
	public static Integer GetDisplayHeight()
	{
		return displayHeight;
	}
	
	public static Float GetDpiWidth()
	{
		return dpiWidth;
	}
	
	public static Float GetDpiHeight()
	{
		return dpiHeight;
	}
	
	/**
	 * data.getBytes() uses the platform default charset, so a non-ASCII string hashes as that
	 * charset encodes it.
	 */
	public static String GetMD5(String data)
	{
		MessageDigest mdEnc;
		String md5 = "";
		try {
		    mdEnc = MessageDigest.getInstance("MD5");
		    // A null argument throws.
		    mdEnc.update(data.getBytes());
		    // 32 hex characters, leading zeros kept. If MD5 is unavailable the result is "".
		    md5 = String.format("%032x", new BigInteger(1, mdEnc.digest()));
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		
		return md5;
	}
	
	/**
	 * Returns false when no activity is available.
	 */
	public static Boolean IsTablet()
	{
		HorqueActivity horqueActivity = HorqueActivity.GetActivity();
		
		if(horqueActivity != null)
			return horqueActivity.IsTablet();
		return false;
	}
	
	public static native boolean IsDevServer();
	
	public static void FlushMessageHandler()
	{
		HorqueActivity.FlushMessageHandler();
	}
	
	/**
	 * An atomic flag that any thread can read or set without locking; it starts as false.
	 */
	public static AtomicBoolean shouldPurge = new AtomicBoolean(false);
	
	public static Boolean IsAvailableMemoryLow()
	{
		HorqueActivity horqueActivity = HorqueActivity.GetActivity();
		
		if(horqueActivity != null)
		{
			return horqueActivity.IsAvailableMemoryLow();
		}
		
		return false;
	}
	
	/**
	 * Returns 0L when no activity is available, so a zero can mean either no activity or no
	 * memory.
	 */
	public static Long GetAvailableMemory()
	{
		HorqueActivity horqueActivity = HorqueActivity.GetActivity();
		
		if(horqueActivity != null)
		{
			return horqueActivity.GetAvailableMemory();
		}		
		return 0L;
	}
	
	public static Long GetAllocatedMemory()
	{
		HorqueActivity horqueActivity = HorqueActivity.GetActivity();
		
		if(horqueActivity != null)
		{
			return horqueActivity.GetAllocatedMemory();
		}		
		return 0L;
	}
	
	/**
	 * These take the same curlObject handle that HTTPSendJSONRequest passes through.
	 */
	public static native boolean HTTPPostData(int curlObject, byte[] data, int size);
	public static native void HTTPPostComplete(int curlObject, boolean result, int responseCode);

	/**
	 * Forwards every argument unchanged to HorqueActivity.
	 */
	public static void HTTPSendJSONRequest(final int curlObject, final String urlString, final String urlRequest, final String method, final byte[] requestJSON, final String[] headers)
	{
		HorqueActivity.HTTPSendJSONRequest(curlObject, urlString, urlRequest, method, requestJSON, headers);
	}
	
	public static String GetDeepLinkString()
	{
		String result = deepLinkString.toString();
		// Each link is returned once.
		deepLinkString.delete(0, deepLinkString.length());
		return result;
	}
	
	/**
	 * Forwards with a fixed 0L as the second argument.
	 */
	public static void SendJavaMessage(String message, Object[] theArgs)
	{
		HorqueActivity.SendMessage(message, 0L, theArgs);
	}
	
	public static native boolean IsConsumable(String sku);
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//Google callbacks
	
	public static native void GoogleGameServicesQuestComplete(String questId, String description);
	public static native void GoogleGameServicesSignedIn(String playerID, String playerName);
	public static native void GoogleGameServicesSignedOut();
	public static native void GoogleGameServicesPic(long googleServicesCallback, String scriptObject, String friendId,String imagePath);
	public static native void GoogleGameServicesFriendsList(long googleServicesCallback, String scriptObject, String error, String[] friendIds, String[] displayNames, String[] pictureUrls);
	
}
