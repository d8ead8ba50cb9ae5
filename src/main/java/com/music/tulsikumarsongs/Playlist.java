/*
 * Holds a playlist's tracks, its current index and the rules for moving through them: a stored
 * sequential order, an optional shuffle order and a repeat mode, which advance and previous read
 * through playOrder. Builder creates a fresh playlist from resource arrays, and PlaylistBuilder
 * merges resource tracks after existing items. PlaylistFile writes the fields toJson covers to a
 * JSON file in private storage and reads them back through the JSON constructor. currentIndex is
 * -1 for no track and setCurrentIndex does not range-check it, so readers go through itemAt, which
 * returns null out of range.
 */
package com.music.tulsikumarsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order and repeat and shuffle modes. Its id is its
 * path, which also names the asset folder of its local tracks.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * Why the playlist moves on: a skip by the user, or the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String playlistId;
    public String name;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * The sequential play order, as indices into items.
     */
    public ArrayList<Integer> order = new ArrayList<>();
    public ArrayList<String> groups = new ArrayList<>();
    public int options;
    public String folder;
    public String playlistPath;
    public String ownerClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public Builder.ExpanderState expanderState;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Indices into items in random order; null until shuffle() or a loaded file sets it, and
     * playOrder ignores it when its size differs from the item count.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    /**
     * Every path-like field starts as the id; order is the identity 0..n-1, and the first track is
     * current, or -1 for an empty list.
     */
    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.playlistId = id;
        this.name = name;
        this.playlistPath = id;
        this.folder = id;
        this.items.addAll(items);

        for ( int i = 0; i < items.size(); i++ ) order.add(i);

        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Rebuilds the playlist that file holds.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        final JSONObject json = file.json;

        // Missing keys fall back to null for strings and to defaults for modes; an unknown enum
        // name makes valueOf throw IllegalArgumentException, which PlaylistFile.load turns into an
        // unreadable-file IOException.
        id = playlistId = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        playlistPath = json.optString("playlistPath", null);
        ownerClassName = json.optString("ownerClassName", null);
        expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", ExpansionMode.AUTOMATIC.name()));
        expanderState = json.has("expanderState") ? Builder.ExpanderState.valueOf(json.optString("expanderState")) : null;
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // The fallback is the field's initial Stopped, because field initializers run before this
        // body.
        playbackState = AudioService.PlaybackState.valueOf(json.optString("playbackState", playbackState.name()));
        options = json.optInt("options");
        // A missing order array gives an empty list, which playOrder then passes over in favour of
        // the natural order.
        order = toList(json.optJSONArray("order"));
        shuffleOrder = json.has("shuffleOrder") ? toList(json.optJSONArray("shuffleOrder")) : null;

        final JSONArray groupArray = json.optJSONArray("groups");

        for ( int i = 0; groupArray != null && i < groupArray.length(); i++ ) groups.add(groupArray.optString(i));

        final JSONArray itemArray = json.optJSONArray("items");

        for ( int i = 0; itemArray != null && i < itemArray.length(); i++ )
        {
            final JSONObject o = itemArray.optJSONObject(i);
            // An item whose source is missing or unknown makes valueOf throw, and a non-object
            // entry leaves o null and throws NullPointerException; load catches both.
            final AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Source.valueOf(o.optString("source")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }

        currentIndex = json.optInt("currentIndex", -1);
    }

    private static ArrayList<Integer> toList(JSONArray array)
    {
        final ArrayList<Integer> list = new ArrayList<>();

        // optInt turns a non-numeric entry into 0.
        for ( int i = 0; array != null && i < array.length(); i++ ) list.add(array.optInt(i));

        return list;
    }

    /**
     * Nothing is set up lazily: loading the class is all it takes.
     */
    public static void ensureInitialized()
    {
    }

    /**
     * Whether this app's playlist is kept in a file (loaded, expanded and saved by the playlist
     * manager) rather than built from the resources on every start.
     */
    public static boolean hasSavedPlaylist(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_is_saved);
    }

    public int size()
    {
        // items is public and can be replaced with null, which counts as an empty playlist.
        return items == null ? 0 : items.size();
    }

    public boolean canPlayItem(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index)
    {
        return canPlayItem(index) ? items.get(index) : null;
    }

    public String getUrlAt(int index)
    {
        final AudioItem item = itemAt(index);

        return item != null ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public AudioItem currentItem()
    {
        return itemAt(currentIndex);
    }

    /**
     * The same playlist, whatever its tracks and modes now: the ids match.
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order of all tracks.
     */
    public void shuffle()
    {
        shuffleOrder = new ArrayList<>();

        for ( int i = 0; i < size(); i++ ) shuffleOrder.add(i);

        Collections.shuffle(shuffleOrder);
    }

    /**
     * Chooses the shuffle order only in SHUFFLE mode when its size matches the item count, then
     * the stored order when its size matches, and otherwise builds 0..n-1 on the spot.
     */
    private List<Integer> playOrder()
    {
        if ( shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size() )
        {
            return shuffleOrder;
        }

        if ( order != null && order.size() == size() ) return order;

        final ArrayList<Integer> natural = new ArrayList<>();

        for ( int i = 0; i < size(); i++ ) natural.add(i);

        return natural;
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK; past
     * the last track the order starts again for a manual skip or under ALL_TRACKS, and otherwise
     * the playlist has ended: false, the index unchanged.
     */
    public boolean advance(AdvanceReason reason)
    {
        if ( size() == 0 ) return false;

        // canPlayItem ensures a repeat keeps only an index that points at a real track; without
        // one, the code falls through to a normal advance.
        if ( reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && canPlayItem(currentIndex) )
        {
            return true;
        }

        final List<Integer> sequence = playOrder();
        // indexOf gives -1 when the current index is not in the order (such as -1 before any
        // track), so position becomes 0 and the first track is chosen. With order [2,0,1] and
        // current 0, position is 2 and the current index becomes 1.
        int position = sequence.indexOf(currentIndex) + 1;

        if ( position >= sequence.size() )
        {
            // Under OFF, and under ONE_TRACK with no playable current track, a completed last
            // track ends the playlist; from current 1 in [2,0,1] a manual skip wraps to 2.
            if ( reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS ) return false;

            position = 0;
        }

        currentIndex = sequence.get(position);

        return true;
    }

    /**
     * Moves to the previous track of the play order, from the first to the last.
     */
    public boolean previous()
    {
        if ( size() == 0 ) return false;

        final List<Integer> sequence = playOrder();
        // From the first entry, or from an index not in the order (-1 gives -2), position falls
        // below 0 and wraps to the last entry.
        int position = sequence.indexOf(currentIndex) - 1;

        if ( position < 0 ) position = sequence.size() - 1;

        currentIndex = sequence.get(position);

        return true;
    }

    /**
     * Builds a playlist from the screen's settings and, with setTracks, the resource arrays.
     */
    public static class Builder
    {
        public enum ExpanderState { RESOURCE }

        public String playlistPath;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpanderState expanderState;
        private final String name;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context)
        {
            name = context.getString(R.string.app_name);
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks.addAll(makeItems(files, titles, descriptions, types));

            return this;
        }

        public Playlist build()
        {
            // Shuffling runs after the modes are copied, so a SHUFFLE builder always yields a
            // playlist with a fresh random order that matches its size.
            final Playlist playlist = new Playlist(playlistPath, name, tracks);
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.expanderState = expanderState;

            if ( shuffleMode == ShuffleMode.SHUFFLE ) playlist.shuffle();

            return playlist;
        }
    }

    /**
     * The tracks of the four resource arrays, one item per file.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        final ArrayList<AudioItem> list = new ArrayList<>();

        // The files array sets the count; shorter title, description or type arrays give "" for
        // their missing entries, so 3 files and 2 titles leave the third title empty.
        for ( int i = 0; i < files.length; i++ )
        {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : "")));
        }

        return list;
    }

    /**
     * Expands a playlist's tracks from the resource arrays, off the main thread; cancel() stops it.
     */
    public static class PlaylistBuilder
    {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, because cancel() may be called on another thread while expand runs and polls
         * it.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ArrayList<AudioItem> items;
        public ArrayList<Integer> order;
        public ArrayList<String> groups;
        public int options;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> expanded = new ArrayList<>();

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the arrays' tracks that the template's items lack (by url) after them.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if ( isCancelled() ) return this;

            state = ExpanderState.RUNNING;

            // Template items keep their place and come first; new tracks from the arrays follow in
            // array order.
            if ( items != null ) expanded.addAll(items);

            for ( AudioItem item : makeItems(files, titles, descriptions, types) )
            {
                if ( isCancelled() ) return this;

                boolean present = false;

                // Compared against everything added so far, so a url repeated within the arrays is
                // also added only once.
                for ( AudioItem old : expanded ) present |= ObjectUtils.equal(old.url, item.url);

                if ( !present ) expanded.add(item);
            }

            state = ExpanderState.DONE;

            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build()
        {
            if ( isCancelled() ) return null;

            // The Playlist constructor gives the merged list an identity order and makes its first
            // track current.
            final Playlist playlist = new Playlist(id, name, expanded);
            playlist.expanderState = Builder.ExpanderState.RESOURCE;
            playlist.options = options;

            if ( groups != null ) playlist.groups.addAll(groups);

            // The template's order is kept only when it still covers exactly the merged item
            // count; otherwise the identity order stays.
            if ( order != null && order.size() == expanded.size() ) playlist.order = new ArrayList<>(order);

            return playlist;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files, stamped with the time it was saved.
     * Setting state to CANCELLED stops a running load.
     */
    public static class PlaylistFile
    {
        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        JSONObject json;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            try
            {
                json = toJson(playlist);
            }
            catch (JSONException e)
            {
                // The checked JSONException is rethrown unchecked, with the original as its cause.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * org.json's put removes a key when the value is null, so null strings are left out of the
         * file and read back as null through optString's null default.
         */
        private static JSONObject toJson(Playlist p) throws JSONException
        {
            final JSONArray itemArray = new JSONArray();

            for ( AudioItem item : p.items )
            {
                itemArray.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }

            final JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("playlistPath", p.playlistPath).put("ownerClassName", p.ownerClassName)
                    .put("expansionMode", p.expansionMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("playbackState", p.playbackState.name())
                    .put("options", p.options).put("currentIndex", p.currentIndex).put("items", itemArray)
                    .put("order", new JSONArray(p.order)).put("groups", new JSONArray(p.groups));

            if ( p.expanderState != null ) json.put("expanderState", p.expanderState.name());
            if ( p.shuffleOrder != null ) json.put("shuffleOrder", new JSONArray(p.shuffleOrder));

            return json;
        }

        public void save(Context context, String filename) throws IOException
        {
            try
            {
                // The save time is put into the json and kept in timestamp in one step, before the
                // file is opened.
                json.put("timestamp", timestamp = System.currentTimeMillis());
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }

            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that can't be
         * read as a playlist (state FAILED).
         */
        public void load(Context context, String filename) throws IOException
        {
            // A load cancelled before it starts leaves state CANCELLED and json unchanged.
            if ( isCancelled() ) return;

            state = FileState.RUNNING;

            final StringBuilder text = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
            {
                String line;

                while ( (line = reader.readLine()) != null && !isCancelled() ) text.append(line);
            }

            if ( isCancelled() ) return;

            try
            {
                // A missing timestamp makes getLong throw JSONException, which marks the file
                // FAILED.
                final JSONObject parsed = new JSONObject(text.toString());
                timestamp = parsed.getLong("timestamp");
                // The playlist built here is discarded; constructing it only checks that every
                // field parses, and json is assigned only after it succeeds, so a failed load
                // keeps the previous content.
                new Playlist(withJson(parsed), context);
                json = parsed;
                state = FileState.DONE;
            }
            catch (JSONException | IllegalArgumentException | NullPointerException e)
            {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        private static PlaylistFile withJson(JSONObject json)
        {
            final PlaylistFile file = new PlaylistFile();
            file.json = json;

            return file;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }
    }
}
