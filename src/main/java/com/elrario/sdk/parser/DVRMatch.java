/*
 * Holds one parsed DVR programme match, with channel, title, on-air start and stop, image, genre,
 * match type and an optional list of Topic objects. Classes in this package fill it through
 * protected setters after construction. The getters return the stored references directly, so the
 * list given to setTopics is the same object getTopics returns. toString pairs each of the eight
 * fields with a label that decodeString rebuilds from STRING_DATA.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.parser.model.Topic;

import java.io.Serializable;
import java.util.List;

public class DVRMatch implements IMatchResult, Serializable
{
	private static final long serialVersionUID = -5203145581424567754L;

	private String							channel;

	private String							title;

	private String							onAirTimeStart;

	private String							onAirTimeStop;

	private String							programImage;

	private String							genre;

	private EMatchType						type;

	/**
	 * Starts null and stays so until setTopics is called, so getTopics may return null and
	 * toString then prints null.
	 */
	private List< Topic >					topics				= null;

	/**
	 * Read by decodeString for each character after the first, and toString also draws its
	 * arguments from it, so any edit changes the labels or moves reads out of bounds.
	 */
	private static final byte[]				STRING_DATA			= { 2, -120, -113, -100, 18, -78, 1, 15, 17, 46, -12, 10, 11, -14, -13, 23, 1, 78, -53, -2, 1, 13, -7, 6, 15, -1, 53, 18, -65, 8, -3, 2, 19, 46, 18, -74, 4, 9, 14, -5, 23, -6, 42, -30, 18, 0, 8, 46, 18, -78, 11, 5, 13, 12, -10, 60, 18, -78, 17, -5, 14, 13, 46, 18, -73, 7, 51, -34, -3, 36, -15, 2, 14, 24, -27, 25, -11, 4, 61, 18, -73, 7, 51, -34, -3, 36, -15, 2, 14, 24, -27, 11, 5, 57 };

	public String getChannel()
	{
		return channel;
	}

	public String getTitle()
	{
		return title;
	}

	public String getOnAirTimeStart()
	{
		return onAirTimeStart;
	}

	public String getOnAirTimeStop()
	{
		return onAirTimeStop;
	}

	public String getProgramImage()
	{
		return programImage;
	}

	public String getGenre()
	{
		return genre;
	}

	@Override
	public EMatchType getType()
	{
		return type;
	}

	public List< Topic > getTopics()
	{
		return topics;
	}

	@Override
	public String toString()
	{
		StringBuilder retString = new StringBuilder();

		// The arguments of each label call are mostly table entries. The final call adds a closing
		// piece with no field.
		retString.append( decodeString( STRING_DATA[45], STRING_DATA[45] | 69, STRING_DATA[73] ) ).append( channel );
		retString.append( decodeString( STRING_DATA[11], STRING_DATA[15], STRING_DATA[45] ) ).append( title );
		retString.append( decodeString( STRING_DATA[6], STRING_DATA[8] - 1, STRING_DATA[45] ) ).append( onAirTimeStart );
		retString.append( decodeString( STRING_DATA[0], STRING_DATA[45], STRING_DATA[45] ) ).append( onAirTimeStop );
		retString.append( decodeString( -STRING_DATA[30], STRING_DATA[9] - 1, STRING_DATA[45] ) ).append( programImage );
		retString.append( decodeString( STRING_DATA[11], STRING_DATA[26] - 1, STRING_DATA[45] ) ).append( genre );
		retString.append( decodeString( STRING_DATA[12], STRING_DATA[12] | 64, STRING_DATA[45] ) ).append( type );
		// When topics is set, the list is rendered by its own toString.
		retString.append( decodeString( STRING_DATA[37], STRING_DATA[37] | 22, STRING_DATA[45] ) ).append( topics );
		retString.append( decodeString( STRING_DATA[8], STRING_DATA[8] | 14, 49 ) );

		return retString.toString();
	}

	protected void setChannel( String sChannel )
	{
		this.channel = sChannel;
	}

	protected void setTitle( String sTitle )
	{
		this.title = sTitle;
	}

	protected void setOnAirTimeStart( String sOnAirTimeStart )
	{
		this.onAirTimeStart = sOnAirTimeStart;
	}

	protected void setOnAirTimeStop( String sOnAirTimeStop )
	{
		this.onAirTimeStop = sOnAirTimeStop;
	}

	protected void setProgramImage( String sProgramImage )
	{
		this.programImage = sProgramImage;
	}

	protected void setGenre( String sGenre )
	{
		this.genre = sGenre;
	}

	protected void setType( EMatchType eType )
	{
		this.type = eType;
	}

	protected void setTopics( List< Topic > eTopics )
	{
		this.topics = eTopics;
	}

	// Decodes an obfuscated string from STRING_DATA
	private static String decodeString( int nLenOffset, int nKeyOffset, int nKeyFactor )
	{
		// Starts at -1 because it is raised before each store, so the first store lands at index
		// 0.
		int currentIndex = -1;
		// Length is 18 minus nLenOffset. A value of 18 yields an empty array and an out-of-bounds
		// store, and larger values throw NegativeArraySizeException.
		byte[] decodedKey = new byte[18 - nLenOffset];
		// Reads start at 79 - nKeyOffset and move one entry per extra character. Example:
		// nLenOffset 15 gives 3 characters built with entries 79 - nKeyOffset and 80 - nKeyOffset.
		int datastreamIndex = 79 - nKeyOffset;
		int valueDiff = 44 + nKeyFactor;
		int i = decodedKey.length - 1;
		byte currentChar = (byte)valueDiff;
		while( true )
		{
			currentIndex++;
			decodedKey[currentIndex] = currentChar;
			if( currentIndex == i )
			{
				break;
			}
			// Each step subtracts the table entry and then adds 6, and both narrowings to byte
			// wrap the result modulo 256.
			currentChar += -STRING_DATA[datastreamIndex++];
			valueDiff = currentChar + 6;
			currentChar = (byte)valueDiff;
		}

		// hibyte 0 maps each byte to a char from 0 to 255, and intern returns the shared pooled
		// instance.
		return new String( decodedKey, 0 ).intern();
	}

}
