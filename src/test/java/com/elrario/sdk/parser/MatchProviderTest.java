package com.elrario.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MatchProviderTest {

    @Test
    public void resultKeepsRawJsonAndItsKind() {
        String json = "{\"id\":7}";
        MatchProvider provider = new MatchProvider(json);
        assertEquals(json, provider.getRawJson());
        assertEquals(EMatchType.NO_MATCH, provider.getLastResultType());
        assertNull(provider.getMusicMatch());
        assertNull(provider.getTvLiveMatch());
    }

    @Test
    public void malformedOrMissingJsonIsCaught() {
        MatchProvider provider = new MatchProvider("[not json");
        assertEquals("[not json", provider.getRawJson());
        assertEquals(EMatchType.NO_MATCH, provider.getLastResultType());
        assertNull(new MatchProvider(null).getRawJson());
    }

    @Test
    public void typeValuesParseWhateverTheirCase() {
        assertEquals(EMatchType.TVLIVE, EMatchType.NO_MATCH.parseString("tvlive"));
        assertEquals(EMatchType.NO_MATCH, EMatchType.NO_MATCH.parseString("radio"));
        assertEquals(EMatchType.NO_MATCH, EMatchType.NO_MATCH.parseString(null));
    }

    @Test
    public void liveTvResultGivesChannelAndTopics() throws Exception {
        TvLiveMatch match = TvLiveMatchParser.parseTvLiveMatch(new JSONObject(
                "{\"type\":\"TVLIVE\",\"channel\":\"5\",\"title\":\"News\",\"topics\":[{\"name\":\"Weather\",\"time\":\"20:10\"},{}]}"));
        assertEquals(EMatchType.TVLIVE, match.getType());
        assertEquals("5", match.getChannel());
        assertEquals("News", match.getTitle());
        assertNull(match.getGenre());
        assertEquals(2, match.getTopics().size());
        assertEquals("Weather", match.getTopics().get(0).getName());
        assertNull(match.getTopics().get(1).getTime());
    }

    @Test
    public void badValuesInAResult() throws Exception {
        TvSeriesMatch series = TvSeriesMatchParser.parseTvSeriesMatch(new JSONObject(
                "{\"type\":\"TVSERIES\",\"serieTitle\":\"S\",\"episode\":\"3\",\"season\":\"two\",\"elapstedTimeFromStart\":\"90000\"}"));
        assertEquals(3, series.getEpisode());
        assertEquals(-1, series.getSeason());
        assertEquals(90000L, series.getElapstedTimeFromStart());
        assertNull(TvLiveMatchParser.parseTvLiveMatch(new JSONObject("{\"topics\":\"none\"}")));
        assertNull(TvSeriesMatchParser.parseTvSeriesMatch(null));
    }
}
