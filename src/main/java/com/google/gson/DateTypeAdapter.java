/*
 * Serializes Dates as strings and deserializes JSON string primitives into java.util.Date,
 * java.sql.Timestamp or java.sql.Date. Output always uses the US-locale format, while input is
 * tried against the default-locale format, then the US format, then a fixed UTC ISO pattern. The
 * first three constructors only choose the two locale formats and hand them to the private one,
 * which adds the ISO format. Parsing and formatting both synchronize on localFormat, so one
 * instance can be shared across threads.
 */
package com.google.gson;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DateTypeAdapter implements JsonSerializer, JsonDeserializer
{
	private final DateFormat usFormat;
	private final DateFormat localFormat;
	private final DateFormat isoFormat;

	/**
	 * Both locale formats use MEDIUM date and time style; only their locales differ.
	 */
	DateTypeAdapter()
	{
		this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
	}

	/**
	 * Same pattern twice: once with the US locale, once with the default locale.
	 */
	DateTypeAdapter(String datePattern)
	{
		this(new SimpleDateFormat(datePattern, Locale.US), new SimpleDateFormat(datePattern));
	}

	public DateTypeAdapter(int dateStyle, int timeStyle)
	{
		this(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US), DateFormat.getDateTimeInstance(dateStyle, timeStyle));
	}

	private DateTypeAdapter(DateFormat usFormat, DateFormat localFormat)
	{
		this.usFormat = usFormat;
		this.localFormat = localFormat;
		// The 'Z' is a quoted literal, not a zone, so the UTC zone set next decides how values are
		// read.
		this.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
	{
		return formatDate((Date) src);
	}

	@Override
	public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
	{
		// Anything but a primitive (an object, an array or JSON null) is rejected before parsing.
		if(!(json instanceof JsonPrimitive)) throw new JsonParseException("The date should be a string value");

		Date date = parseDate(json);
		// Types are compared by identity, so a subclass of one of these three falls to the
		// exception branch.
		if(typeOfT == Date.class)
			return date;
		else if(typeOfT == Timestamp.class)
			return new Timestamp(date.getTime());
		else if(typeOfT == java.sql.Date.class)
			return new java.sql.Date(date.getTime());
		else
			throw new IllegalArgumentException(getClass()+" cannot deserialize to "+typeOfT);
	}

	private JsonElement formatDate(Date src)
	{
		// DateFormat is not thread-safe. All three formats are used only while holding this one
		// lock on localFormat.
		synchronized(localFormat)
		{
			String dateFormatAsString = usFormat.format(src);
			return new JsonPrimitive(dateFormatAsString);
		}
	}

	private Date parseDate(JsonElement json)
	{
		synchronized(localFormat)
		{
			try
			{
				// A ParseException from one format is swallowed so the next format gets a try;
				// only the ISO failure is reported.
				return localFormat.parse(json.getAsString());
			}
			catch(ParseException ignored) {}

			try
			{
				return usFormat.parse(json.getAsString());
			}
			catch(ParseException ignored) {}

			try
			{
				return isoFormat.parse(json.getAsString());
			}
			catch(ParseException e)
			{
				throw new JsonSyntaxException(json.getAsString(), e);
			}
		}
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(DateTypeAdapter.class.getSimpleName());
		// Reports the local format's class, e.g. "DateTypeAdapter(SimpleDateFormat)".
		sb.append('(').append(localFormat.getClass().getSimpleName()).append(')');
		return sb.toString();
	}
}
