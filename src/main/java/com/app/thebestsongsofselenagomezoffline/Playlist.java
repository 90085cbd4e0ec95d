package com.app.thebestsongsofselenagomezoffline;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the sources that a playlist file carries into its expansion, and
 * its tracks. A playlist file holds it as one JSON object.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    String filesSource;
    String titlesSource;
    String descriptionsSource;
    String trackTypesSource;
    final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id");
        name = json.optString("name");
        filesSource = json.optString("filesSource");
        titlesSource = json.optString("titlesSource");
        descriptionsSource = json.optString("descriptionsSource");
        trackTypesSource = json.optString("trackTypesSource");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", id).put("name", name).put("filesSource", filesSource)
                .put("titlesSource", titlesSource).put("descriptionsSource", descriptionsSource)
                .put("trackTypesSource", trackTypesSource).put("tracks", array);
    }

    /**
     * Loads a playlist file, or saves a playlist to one. The manager may set mode to CANCELLED
     * from another thread; a load then stops, and isCancelled() tells so.
     */
    public static class PlaylistLoader {

        enum LoadMode {
            PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
        }

        volatile LoadMode mode = LoadMode.PENDING;
        /**
         * The modification time of the loaded file, in milliseconds.
         */
        long lastModified;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True when the operation was stopped before it completed.
         */
        boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /**
         * Reads the playlist file at the given full path.
         *
         * @throws FileNotFoundException for a missing file
         * @throws IOException for a file that cannot be read or parsed
         */
        void load(Context context, String filename) throws IOException {
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            mode = LoadMode.RUNNING;
            File file = new File(filename);
            try {
                byte[] bytes = new AtomicFile(file).readFully();
                lastModified = file.lastModified();
                if (mode == LoadMode.CANCELLED) {
                    return;
                }
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                mode = LoadMode.FAILED;
                throw e;
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            if (mode == LoadMode.RUNNING) {
                mode = LoadMode.COMPLETED;
            }
        }

        /**
         * Writes the playlist to the file at the given full path, so that load reads it back.
         */
        void save(Context context, String filename) throws IOException {
            mode = LoadMode.RUNNING;
            try {
                OutputStream out = new FileOutputStream(filename);
                try {
                    out.write(playlist.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                mode = LoadMode.FAILED;
                throw e;
            } catch (JSONException e) {
                mode = LoadMode.FAILED;
                throw new IOException(e);
            }
            mode = LoadMode.COMPLETED;
        }
    }

    /**
     * Builds a playlist with one track per index of the given arrays. cancel() may be called from
     * another thread; build() then stops.
     */
    public static class PlaylistExpander {

        enum ExpandMode {
            PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
        }

        volatile ExpandMode mode = ExpandMode.PENDING;
        String filesSource;
        String titlesSource;
        String descriptionsSource;
        String trackTypesSource;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander withArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the expanded playlist, or null when the arrays do not line up or the
         * expansion was cancelled
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            mode = ExpandMode.RUNNING;
            if (files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                mode = ExpandMode.FAILED;
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.filesSource = filesSource;
            playlist.titlesSource = titlesSource;
            playlist.descriptionsSource = descriptionsSource;
            playlist.trackTypesSource = trackTypesSource;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            mode = ExpandMode.COMPLETED;
            return playlist;
        }

        void cancel() {
            mode = ExpandMode.CANCELLED;
        }

        boolean isCancelled() {
            return mode == ExpandMode.CANCELLED;
        }
    }
}
