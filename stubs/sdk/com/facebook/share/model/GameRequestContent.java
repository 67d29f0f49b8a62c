// Stand-in for the Facebook Android SDK's GameRequestContent: what a game request dialog shows.
package com.facebook.share.model;

/**
 * Holds only title, message and filters; the SDK's class also has recipients, data and action
 * type.
 */
public final class GameRequestContent
{
	public enum Filters
	{
		APP_NON_USERS
	}

	private final String mTitle;
	private final String mMessage;
	private final Filters mFilters;

	private GameRequestContent(Builder builder)
	{
		mTitle = builder.mTitle;
		mMessage = builder.mMessage;
		mFilters = builder.mFilters;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public Filters getFilters()
	{
		return mFilters;
	}

	public static class Builder
	{
		private String mTitle;
		private String mMessage;
		private Filters mFilters;

		public Builder setTitle(String title)
		{
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message)
		{
			mMessage = message;
			return this;
		}

		public Builder setFilters(Filters filters)
		{
			mFilters = filters;
			return this;
		}

		public GameRequestContent build()
		{
			return new GameRequestContent(this);
		}
	}
}
