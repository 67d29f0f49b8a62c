/*
 * Holds build-wide feature switches and per-service settings as public static fields that other
 * code reads by class name. The integer fields act as on/off flags. ImageDownloader, for example,
 * fetches images only when HORQUE_API_LEVEL_23 equals 1. None of the fields are final, so any code
 * can reassign them at run time, and every later reader then sees the new value. Each commented
 * block groups one outside service, most of them as a switch followed by its identifiers, often
 * split into dev and prod variants.
 */
package com.privera.android.horque;

public class HorqueGameSwitches
{
	/**
	 * Starts as "unknown". Because the field is a plain static, code can overwrite it before
	 * anything reads it.
	 */
	public static String HORQUE_SKU = "unknown";
	public static int HORQUE_EXTERNAL_FILESYSTEM = 0;
	public static int HORQUE_DOWNLOAD_WALLPAPER = 0;

	public static String HORQUE_APP_GAME_NAME = "Kill Shot Bravo";
	public static String HORQUE_APP_PACKAGE_NAME = "ks2";
	/**
	 * ImageDownloader.downloadBitmap opens a connection only when this equals 1. With any other
	 * value, every download reports failure and yields no bitmap.
	 */
	public static int HORQUE_API_LEVEL_23 = 1;
	public static int HORQUE_CRASHLYTICS_HOOKS = 1;
	/**
	 * Paired with HORQUE_CRASHLYTICS_HOOKS above. As with every key in this class, the value is
	 * only stored here, and nothing checks it.
	 */
	public static String HORQUE_CRASHLYTICS_KEY = "YOUR_CRASHLYTICS_KEY";

	//=========GOOGLE========================
	public static String HORQUE_GOOGLE_BILLING_KEY = "";
	public static int HORQUE_GOOGLE_BILLING = 0;
	public static int HORQUE_GOOGLE_GAME_SERVICES = 0;
	public static String HORQUE_GOOGLE_GAME_SERVICES_CLIENT_ID_SKY = "";
	public static int HORQUE_GCM = 0;
	public static String HORQUE_GCM_ID = "";

	//=========AMAZON========================
	public static int HORQUE_AMAZON_BILLING = 0;

	//=========TAPJOY========================
	public static int HORQUE_TAPJOY = 0;
	/**
	 * Dev and prod keys are separate fields. Nothing in this class picks between them, so whoever
	 * reads them must make that choice.
	 */
	public static String HORQUE_TAPJOY_SDK_KEY_PROD = "";
	public static String HORQUE_TAPJOY_SDK_KEY_DEV = "";
	public static int HORQUE_TAPJOY_ACTION = 0;
	/**
	 * The array is shared and not final, so both the reference and its four elements can be
	 * replaced at run time.
	 */
	public static String[] HORQUE_TAPJOY_VIDEO_TYPES = { "Video", "VideoPVP", "VideoBounty", "VideoGlobalOp" };

	//=========SPONSORPAY========================
	public static int HORQUE_SPONSORPAY = 0;
	public static String HORQUE_SPONSORPAY_APPID_DEV = "";
	public static String HORQUE_SPONSORPAY_SECURITY_TOKEN_DEV = "";
	public static String HORQUE_SPONSORPAY_APPID_PROD = "";
	public static String HORQUE_SPONSORPAY_SECURITY_TOKEN_PROD = "";
	/**
	 * These sub-switches are grouped under the SPONSORPAY block. Several of the networks named
	 * here also have standalone switches further down, so each of those carries two independent
	 * flags.
	 */
	public static int HORQUE_SPONSORPAY_ADCOLONY = 0;
	public static int HORQUE_SPONSORPAY_APPLOVIN = 0;
	public static int HORQUE_SPONSORPAY_CHARTBOOST = 0;
	public static int HORQUE_SPONSORPAY_UNITYADS = 0;
	public static int HORQUE_SPONSORPAY_HYPERMX = 0;
	public static int HORQUE_SPONSORPAY_VUNGLE = 0;

	//=========FACEBOOK========================
	public static int HORQUE_FACEBOOK = 0;
	public static String HORQUE_FACEBOOK_APP_ID = "";

	//=========HELPSHIFT========================
	public static int HORQUE_HELPSHIFT = 0;
	public static String HORQUE_HELPSHIFT_API_KEY = "";
	public static String HORQUE_HELPSHIFT_DOMAIN = "";
	public static String HORQUE_HELPSHIFT_APP_ID = "";

	//=========ADCOLONY========================
	public static int HORQUE_ADCOLONY = 0;

	//=========CHARTBOOST========================
	public static int HORQUE_CHARTBOOST = 0;
	public static String HORQUE_CHARTBOOST_APP_ID_PROD = "";
	public static String HORQUE_CHARTBOOST_SIGNATURE_PROD = "";
	public static String HORQUE_CHARTBOOST_APP_ID_DEV = "";
	public static String HORQUE_CHARTBOOST_SIGNATURE_DEV = "";

	//=========MOPUB========================
	public static int HORQUE_MOPUB = 1;
	/**
	 * Four fields cover phone and tablet ad units in dev and prod. The HORQUE_MOPUB switch above
	 * defaults to 1, unlike most service switches here, which default to 0.
	 */
	public static String HORQUE_MOPUB_APP_ID_DEV = "YOUR_MOPUB_AD_UNIT_ID";
	public static String HORQUE_MOPUB_APP_ID_PROD = "YOUR_MOPUB_AD_UNIT_ID";
	public static String HORQUE_MOPUB_APP_ID_TABLET_PROD = "YOUR_MOPUB_TABLET_AD_UNIT_ID";
	public static String HORQUE_MOPUB_APP_ID_TABLET_DEV = "YOUR_MOPUB_TABLET_AD_UNIT_ID";

	//=========FLURRY========================
	public static int HORQUE_FLURRY = 0;
	public static int HORQUE_FLURRY_EVENTS = 0;
	public static int HORQUE_FLURRY_ADS = 0;
	public static int HORQUE_FLURRY_ADS_IMPLEMENTATION = 0;

	//=========KIIP========================
	public static int HORQUE_KIIP = 0;
	public static String HORQUE_KIIP_KEY = "";
	public static String HORQUE_KIIP_SECRET = "";

	//=========KOCHAVA========================
	public static int HORQUE_KOCHAVA = 0;
	public static String HORQUE_KOCHAVA_APP_ID = "";

	//=========KONTAGENT========================
	public static int HORQUE_KONTAGENT = 0;
	/**
	 * Kept apart from HORQUE_KONTAGENT, so the service switch and the server choice can be set
	 * independently.
	 */
	public static int HORQUE_KONTAGENT_USE_PROD_SERVER = 0;

	//=========SWRVE========================
	public static int HORQUE_SWRVE = 0;
	/**
	 * Sandbox and prod each get their own app id and API key field.
	 */
	public static String HORQUE_SWRVE_APPID_SANDBOX = "";
	public static String HORQUE_SWRVE_API_KEY_SANDBOX = "";
	public static String HORQUE_SWRVE_APPID_PROD = "";
	public static String HORQUE_SWRVE_API_KEY_PROD = "";

	//=========VUNGLE========================
	public static int HORQUE_VUNGLE = 0;

	//=========KAMCORD========================
	public static int HORQUE_KAMCORD = 0;
	/**
	 * Each environment has three fields: key, secret and name.
	 */
	public static String HORQUE_KAMCORD_KEY_DEV = "";
	public static String HORQUE_KAMCORD_SECRET_DEV = "";
	public static String HORQUE_KAMCORD_NAME_DEV = "";
	public static String HORQUE_KAMCORD_KEY_PROD = "";
	public static String HORQUE_KAMCORD_SECRET_PROD = "";
	public static String HORQUE_KAMCORD_NAME_PROD = "";

	//=========HYPERMX========================
	public static int HORQUE_HYPERMX = 0;

	//=========UNITYADS========================
	public static int HORQUE_UNITY_ADS = 0;

	//=========APPLOVIN========================
	public static int HORQUE_APPLOVIN = 0;
}
