/*
 * Parses a JSON reply once, in the constructor, into at most one IMatchResult kept in matchResult,
 * along with lastResultType and the raw text. parse picks one of three layouts. In the first, an
 * array's entries each go to parseJsonObject, so a later entry overwrites an earlier one. In the
 * second, a top-level field is handled by the DVR, live TV and ad parsers. In the third, a single
 * top-level object goes to parseJsonObject for music, movie and series. The typed getters return
 * the stored result only when it is of the requested class, and modifyResult can swap it later.
 * JSON keys and log texts come from decodeString over STRING_DATA.
 */
package com.elrario.sdk.parser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elrario.sdk.log.Logger2;

public class MatchProvider implements Serializable
{
	private static final long serialVersionUID = -6744497791364899425L;

	private IMatchResult					matchResult;

	/**
	 * Set only together with matchResult during parsing, and modifyResult leaves it unchanged.
	 */
	private EMatchType						lastResultType		= EMatchType.NO_MATCH;

	/**
	 * Keeps the input exactly as received, null included, even when parsing fails.
	 */
	private String							rawJson;

	/**
	 * Holds the bytes decodeString turns into JSON keys and log texts, so changing an entry makes
	 * parsing look up different fields.
	 */
	private static final byte[]				STRING_DATA			= { 23, -93, 84, -21, 35, 12, -17, 11, -84, 78, -17, 15, -1, -12, 3, -9, -59, -16, 48, 17, 12, 0, -11, 6, -57, 28, 49, -23, 0, 9, 2, -13, 4, -3, -80, 85, -17, -1, 1, -9, -71, 78, -17, 15, -1, -12, 3, -9, -47, -28, 3, -11, -13, 18, 17, -19, 3, -26, 32, -5, 5, -15, -7, -1, 11, -84, 57, 21, -15, 12, 0, -11, 6, -34, 35, -11, -13, -42, -14, 80, -15, 12, 0, -11, 6, -57, 18, 17, -19, 3, -24, 17, 12, 0, -11, 6, -38, 15, 15, -1, -16, 11, 32, -13, 3, -5, 1, 3, -9, -73, 80, -15, 12, 0, -11, 6, -60, -28, 5, -11, -2, 28, 5, -18, 3, -9, -73, 82, -7, -81, 78, -17, 15, -1, -16, -71, 75, -14, 17, -19, 3, -74, 80, -15, 12, -5, -3, -3, 3, -16, -45, -28 };

	/**
	 * Errors are caught and logged inside parse, so construction succeeds for null or malformed
	 * input. It keeps whatever result was stored before a failure.
	 */
	public MatchProvider(String sJson)
	{
		parse(sJson);
	}

	/**
	 * This getter and the five below return matchResult only when it is an instance of their
	 * class, and null otherwise.
	 */
	public MusicMatch getMusicMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof MusicMatch)
			return (MusicMatch)this.matchResult;

		return null;
	}

	public MovieMatch getMovieMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof MovieMatch)
			return (MovieMatch)this.matchResult;

		return null;
	}

	public TvSeriesMatch getTvSeriesMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof TvSeriesMatch)
			return (TvSeriesMatch)this.matchResult;

		return null;
	}

	public DVRMatch getDvrMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof DVRMatch)
			return (DVRMatch)this.matchResult;

		return null;
	}

	public TvLiveMatch getTvLiveMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof TvLiveMatch)
			return (TvLiveMatch)this.matchResult;

		return null;
	}

	public AdMatch getAdMatch()
	{
		if(this.matchResult != null && this.matchResult instanceof AdMatch)
			return (AdMatch)this.matchResult;

		return null;
	}

	/**
	 * Reports NO_MATCH whenever matchResult is null. This also covers a parser that returned null
	 * after lastResultType was already set.
	 */
	public EMatchType getLastResultType()
	{
		if(this.matchResult == null)
			return EMatchType.NO_MATCH;

		return lastResultType;
	}

	public String getRawJson()
	{
		return this.rawJson;
	}

	/**
	 * Replaces only matchResult, and lastResultType keeps its parsed value. mResult must not be
	 * null, because its toString is called for the debug log before the assignment.
	 */
	public void modifyResult( IMatchResult mResult )
	{
		Logger2.debug( decodeString( STRING_DATA[4], 41, STRING_DATA[11] ), decodeString( -STRING_DATA[55], 41, STRING_DATA[11] ) + mResult.toString() );

		this.matchResult = mResult;
	}

	@Override
	public String toString()
	{
		return decodeString(68, 41, STRING_DATA[23]) + lastResultType + decodeString(43, -STRING_DATA[141], STRING_DATA[0]) + matchResult + decodeString(43, 25, 31);
	}

	private void parse( String sJson )
	{
		// Stored before the null check, so getRawJson returns the input even when nothing parses.
		rawJson = sJson;

		Logger2.debug( decodeString( STRING_DATA[4], 41, STRING_DATA[11] ), decodeString( STRING_DATA[21], -STRING_DATA[73], STRING_DATA[21] ) + sJson );
		if( sJson != null )
		{
			try
			{
				JSONObject jsonObj = new JSONObject(sJson);

				// The same decoded key is tested with isNull, fetched with get and read with
				// getJSONArray. resultsArray is null when that key is absent, JSON null or not an
				// array, and control then falls to the next branches.
				JSONArray resultsArray = (JSONArray) (jsonObj.isNull(decodeString(STRING_DATA[21], STRING_DATA[21], STRING_DATA[21] | 31)) ? null: jsonObj.get(decodeString(STRING_DATA[21], STRING_DATA[21], STRING_DATA[21] | 31)) instanceof JSONArray ? jsonObj.getJSONArray(decodeString(STRING_DATA[21], STRING_DATA[21], STRING_DATA[21] | 31)): null);

				if(resultsArray != null)
				{
					// A non-object entry makes getJSONObject throw and ends the loop in the catch
					// block, with any earlier result kept.
					for(int i = 0; i < resultsArray.length(); ++i)
					{
						JSONObject jObj2 = resultsArray.getJSONObject(i);
						// This is the same key parseJsonObject reads, so entries where it is
						// missing or JSON null are skipped rather than failing in getString.
						if(!jObj2.isNull(decodeString(STRING_DATA[4], STRING_DATA[11], STRING_DATA[11] | 16)))
							parseJsonObject(jObj2);
					}
				}
				else if(!jsonObj.isNull(decodeString(-STRING_DATA[40], STRING_DATA[30], STRING_DATA[25])))
				{
					EMatchType currentType = EMatchType.NO_MATCH.parseString(jsonObj.getString(decodeString(-STRING_DATA[40], STRING_DATA[30], STRING_DATA[25])));
					switch(currentType)
					{
						case MUSIC:			break;
						case MOVIES:		break;
						case TVSERIES:		break;
						case DVR:			DvrMatchParser dvrMatchParser = new DvrMatchParser(); matchResult = dvrMatchParser.parseDvrMatch(jsonObj); lastResultType = EMatchType.DVR; break;
						case TVLIVE:		TvLiveMatchParser tvLiveMatchParser = new TvLiveMatchParser(); matchResult = tvLiveMatchParser.parseTvLiveMatch(jsonObj); lastResultType = EMatchType.TVLIVE; break;
						case AD:			AdMatchParser adMatchParser = new AdMatchParser(); matchResult = adMatchParser.parseAdMatch(jsonObj); lastResultType = EMatchType.AD; break;
						default:			break;
					}
				}
				else if(!jsonObj.isNull(decodeString(STRING_DATA[4], STRING_DATA[11], STRING_DATA[11] | 16)))
					parseJsonObject(jsonObj);

				// When nothing was stored, the fallback text is logged in place of a result.
				Logger2.debug( decodeString( STRING_DATA[4], 41, STRING_DATA[11] ), decodeString( 117, 53, STRING_DATA[29] ) + ((matchResult != null) ? matchResult.toString() : decodeString( STRING_DATA[14], STRING_DATA[14] + 5, STRING_DATA[25] )) + decodeString( 43, 25, 31 ));
			}
			catch(Exception e)
			{
				// The stack trace is written into a string so the whole trace goes out in one
				// Logger2.error message.
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Logger2.error( decodeString( STRING_DATA[4], 41, STRING_DATA[11] ), decodeString( 95, STRING_DATA[26], -STRING_DATA[62] ) + writer.toString() );
			}
		}
	}

	private void parseJsonObject(JSONObject jsonObj) throws JSONException
	{
		// Only MUSIC, MOVIES and TVSERIES produce a result here. DVR, TVLIVE and AD are ignored
		// because parse maps them from the other key.
		EMatchType currentType = EMatchType.NO_MATCH.parseString(jsonObj.getString(decodeString(STRING_DATA[4], STRING_DATA[11], STRING_DATA[11] | 16)));
		switch(currentType)
		{
			case MUSIC:			MusicMatchParser musicMatchParser = new MusicMatchParser(); matchResult = musicMatchParser.parseMusicMatch(jsonObj); lastResultType = EMatchType.MUSIC; break;
			case MOVIES:		MovieMatchParser movieMatchParser = new MovieMatchParser(); matchResult = movieMatchParser.parseMovieMatch(jsonObj); lastResultType = EMatchType.MOVIES; break;
			case TVSERIES:		TvSeriesMatchParser tvSeriesMatchParser = new TvSeriesMatchParser(); matchResult = tvSeriesMatchParser.parseTvSeriesMatch(jsonObj); lastResultType = EMatchType.TVSERIES; break;
			case DVR:			break;
			case TVLIVE:		break;
			case AD:			break;
			default:			break;
		}
	}

	// Decodes an obfuscated string from STRING_DATA
	private static String decodeString( int indexBase, int charBase, int lengthBase )
	{
		// Length is 32 - lengthBase. A value of 32 gives an empty array whose first store throws,
		// and values above 32 throw NegativeArraySizeException.
		byte[] decodedKey = new byte[32 - lengthBase];
		// The index is raised before each read, so the first entry used is 121 - indexBase.
		// Example: lengthBase 29 gives 3 characters built with entries 121 - indexBase and 122 -
		// indexBase.
		int datastreamIndex = 120 - indexBase;

		int valueDiff = 118 - charBase;
		byte currentChar = (byte)valueDiff;
		int i = decodedKey.length - 1;
		for(int j = 0; ; ++j)
		{
			decodedKey[j] = currentChar;
			if(j == i)
				break;

			// Each step adds the table entry plus 2, and the byte += wraps the sum modulo 256.
			valueDiff = STRING_DATA[++datastreamIndex] + 2;
			currentChar += valueDiff;
		}

		// hibyte 0 maps each byte to a char from 0 to 255. intern makes repeated decodes of the
		// same key return one pooled instance.
		return new String(decodedKey, 0).intern();
	}
}
