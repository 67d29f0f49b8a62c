// Stand-in for Helpshift's Core: keeps the provider and the install keys and config it was given.
package com.helpshift;

import android.app.Application;

import com.helpshift.support.Support;

import java.util.Map;

public class Core
{
	public static Support provider;
	public static Application application;
	public static String apiKey;
	public static String domain;
	public static String appId;
	public static Map<String, Object> config;

	public static void init(Support apiProvider)
	{
		provider = apiProvider;
	}

	public static void install(Application app, String key, String domainName, String id, Map<String, Object> installConfig)
	{
		application = app;
		apiKey = key;
		domain = domainName;
		appId = id;
		config = installConfig;
	}
}
