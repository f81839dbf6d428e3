package com.peldano.twice;

/**
 * A live stream's status, as its server's status page reports it: current listeners, status,
 * peak, maximum and unique listeners, bitrate and the song playing now.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int onlineStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String nowPlaying = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the comma separated body of a status page. The song title is the rest of the line
     * after the sixth comma, so it may hold commas itself. Returns null when the page does not
     * have that form.
     */
    public static StreamInfo parse(final String html) {
        final String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (final NumberFormatException e) {
            return null;
        }
        info.nowPlaying = fields[6].trim();
        return info;
    }

    public String getNowPlaying() {
        return this.nowPlaying;
    }
}
