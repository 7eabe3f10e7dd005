package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.parser.model.Topic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a {@link TvLiveMatch} from a live TV result; its keys are the names of the match's fields.
 */
public final class TvLiveMatchParser {

	// The match, or null if obj is null or a value has the wrong form.
	public static TvLiveMatch parseTvLiveMatch(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		TvLiveMatch match = new TvLiveMatch();
		try {
			if (!obj.isNull("type"))
				match.setType(EMatchType.NO_MATCH.parseString(obj.getString("type")));
			if (!obj.isNull("channel"))
				match.setChannel(obj.getString("channel"));
			if (!obj.isNull("title"))
				match.setTitle(obj.getString("title"));
			if (!obj.isNull("onAirTimeStart"))
				match.setOnAirTimeStart(obj.getString("onAirTimeStart"));
			if (!obj.isNull("onAirTimeStop"))
				match.setOnAirTimeStop(obj.getString("onAirTimeStop"));
			if (!obj.isNull("programImage"))
				match.setProgramImage(obj.getString("programImage"));
			if (!obj.isNull("genre"))
				match.setGenre(obj.getString("genre"));
			if (!obj.isNull("topics")) {
				List<Topic> topics = new ArrayList<Topic>();
				JSONArray jsonTopics = obj.getJSONArray("topics");
				for (int i = 0; i < jsonTopics.length(); i++) {
					JSONObject jsonTopic = jsonTopics.getJSONObject(i);
					Topic topic = new Topic();
					if (!jsonTopic.isNull("name"))
						topic.setName(jsonTopic.getString("name"));
					if (!jsonTopic.isNull("time"))
						topic.setTime(jsonTopic.getString("time"));
					topics.add(topic);
				}
				match.setTopics(topics);
			}
		} catch (Exception e) {
			Logger2.logException(TvLiveMatchParser.class.getSimpleName(), e);
			return null;
		}
		return match;
	}
}
