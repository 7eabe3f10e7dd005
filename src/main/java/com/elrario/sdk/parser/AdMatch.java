/*
 * Holds one parsed ad match as plain string fields plus its EMatchType, filled through protected
 * setters and read through public getters. toString joins a label from decodeString with each of
 * the eight fields in turn, and decodeString rebuilds each label from the STRING_DATA table at
 * call time. The class is Serializable, so serialVersionUID must stay fixed for stored instances
 * to read back.
 */
package com.elrario.sdk.parser;

import java.io.Serializable;

public class AdMatch implements IMatchResult, Serializable
{
	private static final long serialVersionUID = -4767286195671271759L;

	private String							brand;

	private String							poster;

	private String							url;

	private String							category;

	private String							subcategory;

	private String							iabc;

	private String							iabsc;

	private EMatchType						type;

	/**
	 * Read by decodeString for each character after the first, and toString also passes some
	 * entries as arguments, so editing, reordering or trimming any entry changes the labels or
	 * pushes reads out of bounds.
	 */
	private static final byte[] 			STRING_DATA				= { 22, 61, 120, 47, 29, -29, 14, 13, -23, -1, -78, 53, 1, 10, -23, 7, -16, -45, -18, 78, -1, -15, -17, -46, -18, 74, -7, -2, -5, -21, 7, -59, -18, 61, -8, 13, -21, -4, 2, -3, 1, -66, -18, 79, -9, -12, -53, -18, 67, -14, -5, -5, -44, -18, 77, -4, -25, -5, -8, 13, -21, -4, 2, -3, 1, -66, -18, 67, -14, -5, 11, -22, -44 };

	/**
	 * Non-final static that toString feeds into two decodeString calls, so assigning a new value
	 * changes those two labels.
	 */
	private static int						STRING_SEED				= 17;

	public String getBrand()
	{
		return brand;
	}

	public String getPoster()
	{
		return poster;
	}

	public String getUrl()
	{
		return url;
	}

	public String getCategory()
	{
		return category;
	}

	public String getSubcategory()
	{
		return subcategory;
	}

	public String getIabc()
	{
		return iabc;
	}

	public String getIabsc()
	{
		return iabsc;
	}

	@Override
	public EMatchType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		StringBuilder retString = new StringBuilder();

		// Each append pairs a label with one field, and a null field prints as the text null
		// because StringBuilder.append does so.
		retString.append( decodeString( STRING_DATA[9], STRING_DATA[9] + 1, -STRING_DATA[39] ) ).append( brand );
		retString.append( decodeString( STRING_SEED + 2, STRING_DATA[15] - 1, STRING_DATA[12] - 1 ) ).append( poster );
		retString.append( decodeString( 37, -STRING_DATA[44], STRING_DATA[12] - 1 ) ).append( url );
		retString.append( decodeString( STRING_SEED | 10, -STRING_DATA[37], -STRING_DATA[37] - 4 ) ).append( category );
		retString.append( decodeString( STRING_DATA[3] + 1, STRING_DATA[12], STRING_DATA[12] - 1 ) ).append( subcategory );
		retString.append( decodeString( 42, -STRING_DATA[34], STRING_DATA[12] - 1 ) ).append( iabc );
		retString.append( decodeString( STRING_DATA[1], STRING_DATA[15], STRING_DATA[12] - 1 ) ).append( iabsc );
		retString.append( decodeString( STRING_DATA[7], -STRING_DATA[34], STRING_DATA[12] - 1 ) ).append( type );
		// Closing piece with no field after it.
		retString.append( decodeString( 37, STRING_DATA[6], STRING_DATA[15] ) );

		return retString.toString();
	}

	/**
	 * The protected setters can be called only from subclasses and from classes in this package.
	 */
	protected void setBrand( String sBrand )
	{
		this.brand = sBrand;
	}

	protected void setPoster( String sPoster )
	{
		this.poster = sPoster;
	}

	protected void setUrl( String sUrl )
	{
		this.url = sUrl;
	}

	protected void setCategory( String sCategory )
	{
		this.category = sCategory;
	}

	protected void setSubcategory( String sSubcategory )
	{
		this.subcategory = sSubcategory;
	}

	protected void setIabc( String sIabc )
	{
		this.iabc = sIabc;
	}

	protected void setIabsc( String sIabsc )
	{
		this.iabsc = sIabsc;
	}

	protected void setType( EMatchType eType )
	{
		this.type = eType;
	}

	// Decodes an obfuscated string from STRING_DATA
	private static String decodeString( int nLenOffset, int nKeyOffset, int nKeyFactor )
	{
		// nKeyOffset alone sets the output length as 15 minus it. A value of 15 leaves an empty
		// array, and the first store throws ArrayIndexOutOfBoundsException. Values above 15 make
		// the allocation throw NegativeArraySizeException.
		byte[] decodedKey = new byte[15 - nKeyOffset];
		int decodedKeyIndex = decodedKey.length - 1;
		// The first character depends only on nKeyFactor, and both this cast and the later += wrap
		// sums modulo 256.
		byte currentDecodedChar = (byte)( 44 + nKeyFactor * 7 );
		// keyIndex is raised before each read, so the first table entry used is nLenOffset + 5.
		// Example: nKeyOffset 12 gives 3 characters built with entries nLenOffset + 5 and
		// nLenOffset + 6, and any position past the table end throws.
		int keyIndex = nLenOffset + 4;
		for( int i = 0;; i++ )
		{
			decodedKey[i] = currentDecodedChar;
			if( i == decodedKeyIndex )
			{
				break;
			}
			keyIndex++;
			currentDecodedChar += STRING_DATA[keyIndex] + 6;
		}

		// The hibyte 0 constructor maps each byte to the char with the same low eight bits, so
		// negative bytes become chars 128 to 255. intern returns the pooled instance, so repeated
		// calls share one string.
		return new String( decodedKey, 0 ).intern();
	}
}
