package com.valterio.djnofinasia.fulloffline;

/**
 * A stream server's status, as its SHOUTcast-style status page (7.html) gives it: one line
 * {@code <body>current,online,peak,max,unique,bitrate,song title</body>}, where online is 1 while a
 * source feeds the stream. The song title may itself hold commas.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one object that stands for "no status": callers compare by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * What the stream is playing now; "" when unknown.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Parses a status page. A page without the body line, with fewer than seven fields or with a
     * count that is not a number gives empty().
     */
    static StreamInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }
}
