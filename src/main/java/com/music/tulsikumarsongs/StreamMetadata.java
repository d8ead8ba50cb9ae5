package com.music.tulsikumarsongs;

/**
 * A live stream's status, as its SHOUTcast-style status page (7.html) gives it in one
 * comma-separated line: current listeners, status (1 online), peak listeners, max listeners,
 * unique listeners, bitrate, song title.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int onlineFlag;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getStreamTitle()
    {
        return streamTitle;
    }

    /**
     * Parses a status page; IllegalArgumentException when it doesn't hold the line.
     */
    public static StreamMetadata parse(String html)
    {
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if ( fields.length < 7 ) throw new IllegalArgumentException("Not a status line: " + html);

        final StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.onlineFlag = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.streamTitle = fields[6].trim();

        return metadata;
    }
}
