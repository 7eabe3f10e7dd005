package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import org.json.JSONObject;

/**
 * Parses a {@link TvSeriesMatch} from a TV series result; its keys are the names of the match's fields.
 */
public final class TvSeriesMatchParser {

	// The match, or null if obj is null or a value has the wrong form; a number that doesn't parse is -1.
	public static TvSeriesMatch parseTvSeriesMatch(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		TvSeriesMatch match = new TvSeriesMatch();
		try {
			if (!obj.isNull("type"))
				match.setType(EMatchType.NO_MATCH.parseString(obj.getString("type")));
			if (!obj.isNull("serieTitle"))
				match.setSerieTitle(obj.getString("serieTitle"));
			if (!obj.isNull("episodeTitle"))
				match.setEpisodeTitle(obj.getString("episodeTitle"));
			if (!obj.isNull("poster"))
				match.setPoster(obj.getString("poster"));
			if (!obj.isNull("elapstedTimeFromStart"))
				match.setElapstedTimeFromStart(SdkUtils.parseLongOrDefault(obj.getString("elapstedTimeFromStart")));
			if (!obj.isNull("episode"))
				match.setEpisode(SdkUtils.parseIntOrDefault(obj.getString("episode")));
			if (!obj.isNull("season"))
				match.setSeason(SdkUtils.parseIntOrDefault(obj.getString("season")));
			if (!obj.isNull("segment"))
				match.setSegment(SdkUtils.parseIntOrDefault(obj.getString("segment")));
		} catch (Exception e) {
			Logger2.logException(TvSeriesMatchParser.class.getSimpleName(), e);
			return null;
		}
		return match;
	}
}
