package com.valtavel.read.assalehine;

/**
 * Details read for a track: the SHOUTcast statistics of a live stream and the song title (for a
 * file, its title tag). A failed or empty read gives the shared empty() instance, compared by
 * identity.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    TrackMetadata(final String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
