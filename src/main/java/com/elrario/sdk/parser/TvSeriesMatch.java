/*
 * Serializable holder for a series match: series and episode titles, poster, match type, elapsed
 * time, episode, season and segment. Numeric fields read 0 and strings read null until they are
 * set. Only the elapsed-time setter is public; the rest are protected. toString interleaves labels
 * built by decodeString with the field values.
 */
package com.elrario.sdk.parser;

import java.io.Serializable;

public class TvSeriesMatch implements SeriesMatchResult, Serializable {

	/**
	 * Fixed serialization id, so compatible class changes keep saved instances readable.
	 */
	private static final long serialVersionUID = -4447333370256506363L;

    private static final byte[] encodedStrings = {};

    /**
     * Mutable static; with 123, keySeed & 0xb5 is 49, which serves as the seed for three labels in
     * toString.
     */
    private static int keySeed = 123;

    private String serieTitle = null;
    private String episodeTitle = null;
    private String poster = null;
    private EMatchType type = null;

    private long elapstedTimeFromStart = 0;
    private int episode = 0;
    private int season = 0;
    private int segment = 0;

    public String getSerieTitle() {
        return serieTitle;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public String getPoster() {
        return poster;
    }

    @Override
    public EMatchType getType() {
        return type;
    }

    public long getElapstedTimeFromStart() {
        return elapstedTimeFromStart;
    }

    public int getEpisode() {
        return episode;
    }

    public int getSeason() {
        return season;
    }

    public int getSegment() {
        return segment;
    }

    /**
     * Public, unlike the other setters, so code outside the package can adjust the elapsed time.
     */
    public void setElapstedTimeFromStart(long elapstedTimeFromStart) {
        this.elapstedTimeFromStart = elapstedTimeFromStart;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null strings and a null type are appended as the text null by StringBuilder.
        sb.append(decodeString(encodedStrings[62], 85, encodedStrings[58])).append(serieTitle)
          .append(decodeString(encodedStrings[26], encodedStrings[26], keySeed & 0xb5)).append(episodeTitle)
          .append(decodeString(encodedStrings[59], encodedStrings[96] - 1, (encodedStrings[96] - 1) - 5)).append(poster)
          .append(decodeString(encodedStrings[37] - 1, encodedStrings[0], keySeed & 0xb5)).append(type)
          .append(decodeString(encodedStrings[14], encodedStrings[28], encodedStrings[28] + 3)).append(elapstedTimeFromStart)
          .append(decodeString(encodedStrings[58], encodedStrings[14], keySeed & 0xb5)).append(episode)
          .append(decodeString(encodedStrings[59], encodedStrings[15] - 1, (encodedStrings[15] - 1) | 0x31)).append(season)
          .append(decodeString(encodedStrings[15] - 1, encodedStrings[14], encodedStrings[15] - 1));
        return sb.toString();
    }
    protected void setSerieTitle(String serieTitle) {
        this.serieTitle = serieTitle;
    }

    protected void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    protected void setPoster(String poster) {
        this.poster = poster;
    }

    protected void setType(EMatchType type) {
        this.type = type;
    }

    protected void setEpisode(int episode) {
        this.episode = episode;
    }

    protected void setSeason(int season) {
        this.season = season;
    }

    protected void setSegment(int segment) {
        this.segment = segment;
    }

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int count, int offset, int seed) {
        // Yields count + 1 bytes. The first is 93 - seed, and each later byte subtracts the table
        // byte at 89 - offset onward and adds 6. Seed 10 gives 83 first, and a table byte of 4
        // then makes the next 85. Bytes map to chars in 0..255 and the result is interned.
        byte[] data = encodedStrings;
        int pos = -1;
        int index = 89 - offset;
        int value = 93 - seed;
        int length = count + 1;
        byte[] bytes = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            int delta = -data[index];
            index++;
            value = value + delta + 6;
        }
    }
}
