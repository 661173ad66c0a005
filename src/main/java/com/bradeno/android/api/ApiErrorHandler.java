/*
 * Base RxJava error action that turns a failure into a status code whose message resource can be
 * looked up in errorMessageIds. statusCodeOf classifies the throwable and, when the error body
 * parses, leaves its "message" text in errorMessage for subclasses.
 */
package com.bradeno.android.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bradeno.android.R;

import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

abstract public class ApiErrorHandler implements rx.functions.Action1<Throwable>
{
	// 1 stands for "no response received" (network problem)
	public static final HashMap<Integer, Integer> errorMessageIds = new HashMap<Integer, Integer>()
	{
		{
			put(1, R.string.internet_problem_try_again);
			put(403, R.string.you_have_no_permission_to_do_this);
			put(500, R.string.found_error_try_again_contact_us);
		}
	};

	protected String errorMessage = "";

	/**
	 * Returns 500 for a non-Retrofit error, 1 when no response arrived, and otherwise the HTTP
	 * status, but only if the body can be read as a TypedByteArray and parsed as JSON with a
	 * "message"; any failure there also yields 500, so a 404 with a plain-text body reports 500.
	 */
	protected final int statusCodeOf(Throwable throwable)
	{
		if (! (throwable instanceof RetrofitError))
			return 500;

		RetrofitError retrofitError = (RetrofitError) throwable;
		Response response = null;

		try
		{
			if ( (response = retrofitError.getResponse()) == null)
				return 1;

			TypedByteArray typedByteArray = (TypedByteArray) response.getBody();
			String bodyString = new String(typedByteArray.getBytes());
			errorMessage = new Gson().fromJson(bodyString, JsonObject.class).get(("message")).getAsString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return 500;
		}

		return retrofitError.getResponse().getStatus();
	}
}
