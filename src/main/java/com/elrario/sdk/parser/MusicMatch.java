/*
 * Holds one parsed music match with track text fields, poster, match type, segment and an elapsed
 * time. Callers may change the elapsed time through the only public setter, and classes in this
 * package fill the rest through protected setters. toString interleaves labels built by
 * decodeString from STRING_DATA with every field except segment. STRING_SEED feeds several of
 * those calls, some of them through bit masks.
 */
package com.elrario.sdk.parser;

import java.io.Serializable;

public class MusicMatch implements SeriesMatchResult, Serializable
{
	private static final long serialVersionUID = -1984680338340703037L;

	private String							title;

	private String							artist;

	private String							year;

	private String							version;

	private String							albumTags;

	private String							album;

	private String							musicType;

	private String							poster;

	private EMatchType						type;

	private long							elapstedTimeFromStart;

	private int								segment;

	/**
	 * Non-final static read by toString. At 75, STRING_SEED & 60 is 8 and STRING_SEED & 496 is 64,
	 * and the final call passes it unmasked, so assigning a new value changes or breaks the labels
	 * of four calls.
	 */
	private static int						STRING_SEED			= 75;

	/**
	 * Read by decodeString for each character after the first, and toString also passes some
	 * entries as arguments.
	 */
	private static final byte[] 			STRING_DATA			= { 125, 65, 70, -84, -20, 78, -25, 5, -7, -18, -2, -9, -57, -20, 57, 3, -18, 11, -16, -33, 5, -2, 4, -62, -20, 57, 3, -18, 11, -16, -56, -20, 76, -3, -17, -19, -48, -20, 72, -9, -4, -7, -23, 5, -61, -20, 61, -1, -19, 7, -5, -7, -23, -9, -24, 13, -4, -16, -39, 36, -11, -10, -34, 25, -27, 9, -6, -63, -20, 69, 0, -10, -18, -14, -23, 29, -17, -19, -48, -20, 57, 9, -6, -19, 2, -7, -63, 32, -10, -18, -14, -30, 12, 11, -25, -3, -80, 51, 17, -19, 3, -16, -15, -48, -20, 81, -28, -12, 9, -61 };

	public String getTitle()
	{
		return title;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getYear()
	{
		return year;
	}

	public String getVersion()
	{
		return version;
	}

	public String getAlbumTags()
	{
		return albumTags;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getMusicType()
	{
		return musicType;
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

		// Most calls pass 49 as charBase, so those labels share their first byte. The second
		// argument fixes each label's length, and the third sets where reading starts.
		retString.append(decodeString(-STRING_DATA[18], STRING_DATA[98], STRING_DATA[98] | 66)).append(title);
		retString.append(decodeString(49, STRING_SEED & 60, STRING_SEED)).append(artist);
		retString.append(decodeString(49, -STRING_DATA[66], 100)).append(year);
		retString.append(decodeString(49, STRING_DATA[65], STRING_DATA[70])).append(version);
		retString.append(decodeString(49, STRING_DATA[17], STRING_DATA[65])).append(albumTags);
		retString.append(decodeString(49, STRING_DATA[49], -STRING_DATA[4])).append(album);
		retString.append(decodeString(49, STRING_DATA[17], STRING_SEED & 496)).append(musicType);
		retString.append(decodeString(49, STRING_SEED & 60, -STRING_DATA[19])).append(poster);
		retString.append(decodeString(49, -STRING_DATA[66], -STRING_DATA[64])).append(type);
		// elapstedTimeFromStart is appended as a decimal long, and segment is never printed.
		retString.append(decodeString(49, -STRING_DATA[42], 41)).append(elapstedTimeFromStart);
		retString.append(decodeString(STRING_DATA[70], STRING_DATA[70], STRING_SEED));

		return retString.toString();
	}

	protected void setTitle(String nTitle)
	{
		this.title = nTitle;
	}

	protected void setArtist(String nArtist)
	{
		this.artist = nArtist;
	}

	protected void setYear(String nYear)
	{
		this.year = nYear;
	}

	protected void setVersion(String nVersion)
	{
		this.version = nVersion;
	}

	protected void setAlbumTags(String nAlbumTags)
	{
		this.albumTags = nAlbumTags;
	}

	protected void setAlbum(String nAlbum)
	{
		this.album = nAlbum;
	}

	protected void setMusicType(String nMusicType)
	{
		this.musicType = nMusicType;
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
	private static String decodeString(int charBase, int lastIndex, int indexBase)
	{
		// lastIndex is the last array index, so the label has lastIndex + 1 characters. A value of
		// -1 gives an empty array that fails on the first store, and lower values throw
		// NegativeArraySizeException.
		byte[] decodedKey = new byte[lastIndex + 1];
		// The first read is at indexBase + 4. Example: lastIndex 3 gives 4 characters, adding
		// entries indexBase + 4 through indexBase + 6 in turn, and any index past the table end
		// throws.
		int datastreamIndex = indexBase + 4;

		int valueDiff = 93 - charBase;
		byte currentChar = (byte)valueDiff;
		int i = decodedKey.length - 1;
		for(int currentIndex = 0; ; ++currentIndex)
		{
			decodedKey[currentIndex] = currentChar;
			if(currentIndex == i)
				break;

			// Each step adds the entry plus 8, and the byte += wraps the sum modulo 256.
			valueDiff = STRING_DATA[datastreamIndex++] + 8;
			currentChar += valueDiff;
		}

		// hibyte 0 maps each byte to a char from 0 to 255, and intern returns the pooled instance.
		return new String(decodedKey, 0).intern();
	}
}
