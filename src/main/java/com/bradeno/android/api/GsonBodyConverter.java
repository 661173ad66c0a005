/*
 * Retrofit converter that reads responses as JSON through Gson but writes requests as multipart
 * form bodies. Responses are decoded in the charset named by their MIME type, or UTF-8 when there
 * is none. Requests are built by reflecting over the object's declared fields and making each
 * @SerializedName field a named part.
 */
package com.bradeno.android.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public final class GsonBodyConverter implements Converter
{
	private final Gson gson;

	public GsonBodyConverter(Gson gsonInstance)
	{
		gson = gsonInstance;
	}

	@Override
	 public final Object fromBody(TypedInput typedInput, Type type) throws ConversionException
	 {
		 // UTF-8 applies only when the input has no MIME type; otherwise MimeUtil's parse of it
		 // decides.
		 String charset = "UTF-8";
		 if (typedInput.mimeType() != null) {
			 charset = MimeUtil.parseCharset(typedInput.mimeType());
		 }
		 InputStreamReader isr = null;
		 try {
			 isr = new InputStreamReader(typedInput.in(), charset);
			 return gson.fromJson(isr, type);
		 } catch (IOException e) {
			 throw new ConversionException(e);
		 } catch (JsonParseException e) {
			 throw new ConversionException(e);
		 } finally {
			 // The reader is closed whether parsing succeeded or threw; a failure to close is
			 // ignored so it cannot replace the result or the conversion error.
			 if (isr != null) {
				 try {
					 isr.close();
				 } catch (IOException ignored) {
				 }
			 }
		 }
	 }

	@Override
	public final TypedOutput toBody(Object object)
	{
		try
		{
			MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();

			// Only the object's own class is scanned, not inherited fields, and field.get needs
			// each annotated field to be accessible from here; for example, a field
			// @SerializedName("msg_id") holding "abc" becomes a part msg_id with text abc, and an
			// Integer 5 becomes the text 5.
			for (Field field: object.getClass().getDeclaredFields())
			{
				if (field.getAnnotation(SerializedName.class) != null)
				{
					TypedOutput part = null;
					Object value = field.get(object);

					// String, number and TypedOutput values become parts, named by the annotation
					// value. Null and other types are left out.
					if (String.class.isInstance(value))
					{
						part = new TypedString((String) value);
					}

					else if (Number.class.isInstance(value))
					{
						part = new TypedString(String.valueOf(value));
					}

					else if (TypedOutput.class.isInstance(value))
					{
						part = (TypedOutput) field.get(object);
					}

					if (part != null)
						multipartTypedOutput.addPart(field.getAnnotation(SerializedName.class).value(), part);
				}
			}

			return multipartTypedOutput;
		}
		catch (Exception ex)
		{
			// toBody declares no checked exceptions, so reflection failures are rethrown
			// unchecked.
			throw new AssertionError(ex);
		}
	}

}
