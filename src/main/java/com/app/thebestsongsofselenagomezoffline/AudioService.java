package com.app.thebestsongsofselenagomezoffline;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist that the playlist manager tells it of.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
