/*
 * Holds one parsed movie match with title, poster, match type, segment number and an elapsed time.
 * Classes in this package set the first four through protected setters, while the elapsed time has
 * a public setter. toString rebuilds its labels with decodeString over STRING_DATA and prints
 * every field except segment.
 */
package com.elrario.sdk.parser;

import java.io.Serializable;

public class MovieMatch implements SeriesMatchResult, Serializable
{
	private static final long serialVersionUID = -4682650162018593482L;

	private String							title;

	private String							poster;

	private EMatchType						type;

	/**
	 * The only field with a public setter, so code outside the package can change it after
	 * parsing.
	 */
	private long							elapstedTimeFromStart;

	private int								segment;

	private static final byte[]				STRING_DATA				= { 28, -20, 110, -36, 18, -78, 1, 15, 17, 46, -28, -1, 19, 10, 30, -14, -13, 23, 1, 78, -53, -19, 17, -5, 14, 13, 46, 18, -74, 7, 2, 5, 21, -7, 59, 18, -63, -1, 17, -9, 3, 5, 21, 7, 22, -15, 2, 14, 37, -38, 9, 8, 32, -27, 25, -11, 4, 61 };

	public String getTitle()
	{
		return title;
	}

	public String getPoster()
	{
		return poster;
	}

	@Override
	public EMatchType getType()
	{
		return type;
	}

	public long getElapstedTimeFromStart()
	{
		return elapstedTimeFromStart;
	}

	public int getSegment()
	{
		return segment;
	}

	public void setElapstedTimeFromStart(long nElapstedTimeFromStart)
	{
		this.elapstedTimeFromStart = nElapstedTimeFromStart;
	}

	@Override
	public String toString()
	{
		StringBuilder retString = new StringBuilder();

		// Label arguments mix table entries with literal sums such as 22 * 2 + 10, which is 54.
		// The last call adds a closing piece with no field.
		retString.append( decodeString(48, 16, STRING_DATA[29] - 1) ).append(title);
		retString.append( decodeString(STRING_DATA[52] - 1, 49, STRING_DATA[7]) ).append(poster);
		retString.append( decodeString(22 * 2 + 10, 39 + 10, STRING_DATA[8]) ).append(type);
		retString.append( decodeString(STRING_DATA[17], 2 * 24 + 1, STRING_DATA[6] - 1) ).append(elapstedTimeFromStart);
		retString.append( decodeString(STRING_DATA[6] - 1, STRING_DATA[6] - 1, STRING_DATA[17]) );

		return retString.toString();
	}

	protected void setTitle(String nTitle)
	{
		this.title = nTitle;
	}

	protected void setPoster(String nPoster)
	{
		this.poster = nPoster;
	}

	protected void setType(EMatchType nType)
	{
		this.type = nType;
	}

	protected void setSegment(int nSegment)
	{
		this.segment = nSegment;
	}

	// Decodes an obfuscated string from STRING_DATA
	private static String decodeString(int indexBase, int charBase, int lengthBase)
	{
		// Length is 24 - lengthBase. A value of 24 leaves an empty array and the first store
		// throws, and larger values throw NegativeArraySizeException.
		byte[] decodedKey = new byte[24 - lengthBase];
		// Each entry is read and then the index advances, so entries from 58 - indexBase onward
		// are used. Example: lengthBase 21 gives 3 characters built with entries 58 - indexBase
		// and 59 - indexBase.
		int datastreamIndex = 58 - indexBase;

		int valueDiff = 93 - charBase;
		byte currentChar = (byte)valueDiff;
		int i = decodedKey.length - 1;
		for(int j = 0; ; ++j)
		{
			decodedKey[j] = currentChar;
			if(j == i)
				break;

			// Each step subtracts the entry and adds 6, and the byte += wraps modulo 256.
			valueDiff = -STRING_DATA[datastreamIndex++] + 6;
			currentChar += valueDiff;
		}

		// hibyte 0 maps each byte to a char from 0 to 255, and intern returns the pooled instance.
		return new String(decodedKey, 0).intern();
	}
}
