/*
 * Immutable row of the track history, holding title, artist and album. The constructor takes them
 * in that order, so callers pass the title first, as TestData does.
 */
package com.jalrevex.profusionio;

public class ListModelTrackHistory {

    private final String title;
    private final String artist;
    private final String album;

    public ListModelTrackHistory(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
