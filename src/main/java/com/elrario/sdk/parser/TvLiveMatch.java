/*
 * Serializable holder for match data: channel, title, air start and stop, program image, genre,
 * match type and a topic list. Getters are public while setters are protected, so values are
 * written from this package or subclasses and read anywhere. toString interleaves labels built by
 * decodeString with each field value.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.parser.model.Topic;

import java.io.Serializable;
import java.util.List;

public class TvLiveMatch implements IMatchResult, Serializable {

    /**
     * Fixed serialization id, so serialized instances stay readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = 465403711389369301L;

    private static final byte[] encodedStrings = {};

    /**
     * Mutable static; toString derives one label length from it, so changing it changes that
     * label.
     */
    private static int keySeed = 220;

    private String channel = null;
    private String title = null;
    private String onAirTimeStart = null;
    private String onAirTimeStop = null;
    private String programImage = null;
    private String genre = null;

    private EMatchType type = null;

    private List<Topic> topics = null;

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getOnAirTimeStart() {
        return onAirTimeStart;
    }

    public String getOnAirTimeStop() {
        return onAirTimeStop;
    }

    public String getProgramImage() {
        return programImage;
    }

    public String getGenre() {
        return genre;
    }

    @Override
    public EMatchType getType() {
        return type;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With keySeed 220, keySeed & 0x37 is 20, so the first label has 21 bytes. Null fields are
        // appended as the text null by StringBuilder.
        sb.append(decodeString(encodedStrings[96] + 1, keySeed & 0x37, encodedStrings[20])).append(channel)
        .append(decodeString(encodedStrings[52] - 1, encodedStrings[48], encodedStrings[63] + 1)).append(title)
        .append(decodeString(encodedStrings[25], -encodedStrings[1], -encodedStrings[1] | 0x21)).append(onAirTimeStart)
        .append(decodeString(encodedStrings[72], encodedStrings[7], encodedStrings[63] + 1)).append(onAirTimeStop)
        .append(decodeString(encodedStrings[35], encodedStrings[21], encodedStrings[63] + 1)).append(programImage)
        .append(decodeString(encodedStrings[78], encodedStrings[48], encodedStrings[63] + 1)).append(genre)
        .append(decodeString(encodedStrings[28], encodedStrings[78], encodedStrings[63] + 1)).append(type)
        .append(decodeString(-encodedStrings[57], encodedStrings[12], encodedStrings[63] + 1)).append(topics)
        .append(decodeString(-encodedStrings[57], encodedStrings[28], encodedStrings[28]));

        return sb.toString();
    }
    protected void setChannel(String channel) {
        this.channel = channel;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected void setOnAirTimeStart(String onAirTimeStart) {
        this.onAirTimeStart = onAirTimeStart;
    }

    protected void setOnAirTimeStop(String onAirTimeStop) {
        this.onAirTimeStop = onAirTimeStop;
    }

    protected void setProgramImage(String programImage) {
        this.programImage = programImage;
    }

    protected void setGenre(String genre) {
        this.genre = genre;
    }

    protected void setType(EMatchType type) {
        this.type = type;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getTopics.
     */
    protected void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int offset, int count, int seed) {
        // Yields count + 1 bytes. The first is 93 - seed, and each later byte subtracts the table
        // byte at offset + 4 onward and adds 6. Seed 10 gives 83 first, and a table byte of 2 then
        // makes the next 87. A count below 0 throws.
        byte[] data = encodedStrings;
        int length = count + 1;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int index = offset + 4;
        int value = 93 - seed;
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            pos++;
            value = value - data[index] + 6;
            index++;
        }
    }
}
