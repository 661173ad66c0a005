/*
 * Builds and caches two Retrofit adapters that share an endpoint, a snake_case Gson setup and a
 * request interceptor, and hands out service proxies from them. One uses the stock Gson converter
 * for JSON bodies; the other writes request bodies as multipart parts through GsonBodyConverter.
 * Each adapter is built lazily on its first create call and reused for every later call.
 */
package com.bradeno.android.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valravio.core.CoreApplication;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public final class ApiClient
{
	/**
	 * Created on the first createService call and shared by every service made afterwards.
	 */
	protected static RestAdapter	restAdapter			= null;
	protected static RestAdapter	multipartRestAdapter	= null;

	public static <T> T createService(final Class<T> service)
	{
		if (restAdapter == null)
		{
			final CoreApplication app = CoreApplication.getInstance();

			// Maps Java field names to lower-case underscored JSON keys, so a field onlineCount is
			// read from online_count.
			final Gson gson = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.create();

			restAdapter = new RestAdapter.Builder()
				.setRequestInterceptor(new RequestInterceptor()
				{
					@Override
					public void intercept(RequestFacade request)
					{
						// The session id is read on each request rather than when the adapter is
						// built, so a session started later still reaches later requests; with no
						// session the pass_key parameter is left off.
						if (app.getSessionId() != null)
							request.addQueryParam("pass_key", app.getSessionId());

						// Added to every request, whether or not a session exists.
						request.addQueryParam("with_envelope", "false");
					}
				})
				.setConverter(new GsonConverter(gson))
				.setEndpoint("https://api.chatservice.example")
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.build();
		}

		return restAdapter.create(service);
	}

	public static <T> T createMultipartService(final Class<T> service)
	{
		if (multipartRestAdapter == null)
		{
			final CoreApplication app = CoreApplication.getInstance();

			final Gson gson = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.create();

			// Same setup as the plain adapter except the converter, which turns @SerializedName
			// fields of the request object into named multipart parts.
			multipartRestAdapter = new RestAdapter.Builder()
				.setRequestInterceptor(new RequestInterceptor()
				{
					@Override
					public void intercept(RequestFacade request)
					{
						if (app.getSessionId() != null)
							request.addQueryParam("pass_key", app.getSessionId());

						request.addQueryParam("with_envelope", "false");
					}
				})
				.setConverter(new GsonBodyConverter(gson))
				.setEndpoint("https://api.chatservice.example")
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.build();
		}

		return multipartRestAdapter.create(service);
	}
}
