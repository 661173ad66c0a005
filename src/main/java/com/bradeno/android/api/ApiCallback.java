/*
 * Base Retrofit callback whose failure handler keeps the server's error body for subclasses,
 * reading it first as JSON with a "message" field and otherwise as a plain string.
 */
package com.bradeno.android.api;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class ApiCallback<T> implements Callback<T>
{
	protected JsonObject	errorJson	= null;
	protected String	errorMessage	= null;
	protected String	errorString	= null;

	@Override
	public void failure(RetrofitError error)
	{
		try
		{
			errorJson = (JsonObject) error.getBodyAs(JsonObject.class);
			errorMessage = errorJson.get(("message")).getAsString();
		}
		catch (RuntimeException e)
		{
			try
			{
				// Reached when the body isn't a JSON object or has no "message", so errorJson may
				// be set while errorMessage stays null.
				errorString = (String) error.getBodyAs(String.class);
			}

			catch (RuntimeException e2)
			{

			}
		}
	}
}
