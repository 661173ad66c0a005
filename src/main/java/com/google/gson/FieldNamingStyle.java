/*
 * Maps a Java field to its JSON name, one constant per naming style. The styles build on two
 * helpers: separateWords splits camel case at uppercase letters, and capitalizeFirst uppercases
 * the first letter. Lowercasing happens after splitting, so that the split still sees the original
 * capitals.
 */
package com.google.gson;

import java.lang.reflect.Field;

public enum FieldNamingStyle implements FieldNamingStrategy
{
	IDENTITY
	{
		@Override
		public final String translateName(Field f)
		{
			return f.getName();
		}
	},
	UPPER_CAMEL_CASE
	{
		@Override
		public final String translateName(Field f)
		{
			return capitalizeFirst(f.getName());
		}
	},
	UPPER_CAMEL_CASE_WITH_SPACES
	{
		@Override
		public final String translateName(Field f)
		{
			return capitalizeFirst(separateWords(f.getName(), " "));
		}
	},
	LOWER_CASE_WITH_UNDERSCORES
	{
		@Override
		public final String translateName(Field f)
		{
			return separateWords(f.getName(), "_").toLowerCase();
		}
	},
	LOWER_CASE_WITH_DASHES
	{
		@Override
		public final String translateName(Field f)
		{
			return separateWords(f.getName(), "-").toLowerCase();
		}
	};

	/**
	 * Adds the separator before each uppercase char except a leading one, e.g. "someFieldName"
	 * with "_" gives "some_Field_Name".
	 */
	static String separateWords(String fieldName, String separatorString)
	{
		StringBuilder newName = new StringBuilder();
		for (int i = 0; i < fieldName.length(); ++i)
		{
			char ch = fieldName.charAt(i);
			if(Character.isUpperCase(ch) && newName.length() != 0)
				newName.append(separatorString);
			newName.append(ch);
		}
		return newName.toString();
	}

	/**
	 * Leading non-letters are kept and the first letter is uppercased, e.g. "_foo" gives "_Foo".
	 * An empty string makes charAt(0) throw.
	 */
	static String capitalizeFirst(String s)
	{
		int i = 0;
		StringBuilder adjustmentBuilder = new StringBuilder();
		char ch = s.charAt(0);
		while(i < s.length() - 1)
		{
			if(Character.isLetter(ch))
				break;
			adjustmentBuilder.append(ch);
			ch = s.charAt(++i);
		}
		if(i == s.length())
			return adjustmentBuilder.toString();

		if(!Character.isUpperCase(ch))
		{
			char uc = Character.toUpperCase(ch);
			return adjustmentBuilder.append(i+1 < s.length() ? uc+s.substring(i+1) : String.valueOf(uc)).toString();
		}
		// The first letter is already uppercase, so the input is returned as it is.
		return s;
	}
}
