/*
 * Holds an ordered list of audio items with a cursor, currentIndex, and moves that cursor by the
 * shuffle and repeat modes, drawing a shuffle order only when one is needed. Three nested classes
 * make playlists: Builder from the track arrays, Expander from the same arrays with each podcast
 * feed entry fetched over HTTP and replaced by its episodes, and FileStore, which saves a playlist
 * as JSON with a save time and loads it back. The public constructor copies a FileStore's loaded
 * playlist, so a load must have completed first. That constructor, Expander.build and the playlist
 * a FileStore holds share their lists and maps instead of copying them.
 */
package com.valtavel.read.assalehine;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the play modes and a shuffle order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC: the track completed by itself; MANUAL: the user asked to move.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One source shared by all playlists; ensureInitialized creates it, and shuffle calls that
     * first.
     */
    private static Random random;

    public String id;
    public String title;
    public String sourceUrl;
    public String audioFolder;
    public String ownerClassName;
    public Builder.SourceType sourceType;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes; null until a shuffle, and redrawn by playOrder when its
     * size no longer matches items.
     */
    public List<Integer> shuffleOrder;
    /**
     * Neither saved to JSON nor taken by the copying constructor, so a loaded playlist always
     * starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public Map<String, String> properties = new HashMap<>();
    public Map<String, String> options = new HashMap<>();
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();

    /**
     * -1 means no current track; step treats any index missing from the play order, -1 included,
     * as a start from the first position.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A playlist from the one that the given store loaded.
     */
    public Playlist(final FileStore loaded, final Context context) {
        // loaded.playlist must be set, by a completed load or the store's own constructor; a null
        // one throws NullPointerException here.
        final Playlist source = loaded.playlist;
        this.id = source.id;
        this.title = source.title;
        this.sourceUrl = source.sourceUrl;
        this.audioFolder = source.audioFolder;
        this.ownerClassName = source.ownerClassName;
        this.sourceType = source.sourceType;
        this.updateMode = source.updateMode;
        this.shuffleMode = source.shuffleMode;
        this.repeatMode = source.repeatMode;
        // The items list, the shuffle order and the maps below are shared with the source, so a
        // change through either playlist shows in both.
        this.items = source.items;
        this.shuffleOrder = source.shuffleOrder;
        this.properties = source.properties;
        this.options = source.options;
        this.metadata = source.metadata;
        this.extras = source.extras;
        this.currentIndex = source.currentIndex;
    }

    /**
     * Sets up the shared state (the random source of shuffle orders).
     */
    public static synchronized void ensureInitialized() {
        // The method is synchronized so that two threads arriving together still create only one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the shipped track list holds a podcast feed, so the list is expanded from it.
     */
    public static boolean isExpandable(final Context context) {
        // One type name per shipped track; fromName turns each into an AudioItem.Type, and one
        // FEED entry is enough.
        final String[] types = context.getResources().getStringArray(R.array.Audio222084_track_types);
        for (final String type : types) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null items list counts as empty, so getItem and the cursor moves never touch it.
        return this.items == null ? 0 : this.items.size();
    }

    public AudioItem getItem(final int index) {
        // Any index out of range, -1 included, gives null instead of throwing.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.size();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even while the cursor itself is -1.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public String getSource(final int index) {
        final AudioItem item = this.getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * True when the other playlist is the same list (same id).
     */
    public boolean matches(final Playlist other) {
        // Two playlists with null ids also match, since ObjectsUtil.equal counts two nulls as
        // equal.
        return other != null && ObjectsUtil.equal(this.id, other.id);
    }

    /**
     * Draws a new random play order over all items.
     */
    public void shuffle() {
        ensureInitialized();
        // Shuffles a fresh 0..size-1 list, so the previous order is replaced, not changed in
        // place; three items might give [2, 0, 1].
        final List<Integer> order = this.sequentialOrder();
        Collections.shuffle(order, random);
        this.shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track of the play order and returns it. A completed track
     * (AUTOMATIC) repeats under ONE_TRACK. Past the end, ALL_TRACKS and a MANUAL move wrap to
     * the start; an AUTOMATIC move under OFF or ONE_TRACK returns -1 and keeps the cursor.
     */
    public int next(final AdvanceType advanceType) {
        if (this.size() == 0) {
            return -1;
        }
        // Only a completed track repeats: a MANUAL next under ONE_TRACK still moves on, and with
        // no current track the call falls through to step and starts at the first.
        if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
                && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        return this.step(1, advanceType);
    }

    /**
     * Moves the cursor to the previous track of the play order (a MANUAL move) and returns it.
     */
    public int previous() {
        if (this.size() == 0) {
            return -1;
        }
        return this.step(-1, AdvanceType.MANUAL);
    }

    /**
     * Moves by position in the play order, not by index: with the order [2, 0, 1] and current
     * track 0, a step of 1 goes to position 2, which is track 1.
     */
    private int step(final int direction, final AdvanceType advanceType) {
        final List<Integer> order = this.playOrder();
        final int position = order.indexOf(this.currentIndex);
        int target;
        // A cursor missing from the order, such as -1 or an index past a shrunken list, starts at
        // the order's first entry, for previous as well as next.
        if (position == -1) {
            target = 0;
        } else {
            target = position + direction;
            if (target < 0 || target >= order.size()) {
                // Three tracks in order, current 2, repeat OFF: an AUTOMATIC next gives target 3,
                // so -1 is returned and the cursor stays at 2, while a MANUAL next wraps to 0. A
                // previous from position 0 wraps to the last position.
                if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                target = target < 0 ? order.size() - 1 : 0;
            }
        }
        this.currentIndex = order.get(target);
        return this.currentIndex;
    }

    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // Redraws when the stored order does not fit the items, for example after the list
            // changed or when the file loaded had no order.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
                this.shuffle();
            }
            return this.shuffleOrder;
        }
        // Built anew on each call; sequential mode never stores an order.
        return this.sequentialOrder();
    }

    private List<Integer> sequentialOrder() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    private static String at(final String[] values, final int index) {
        // A missing or short array gives null for that track, so titles, descriptions and types
        // may be shorter than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types).
     */
    public static class Builder {

        public enum SourceType { RESOURCE_ARRAYS }

        public String id;
        public SourceType sourceType;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
        }

        public Builder setTracks(final String[] files, final String[] titles,
                                 final String[] descriptions, final String[] types) {
            // Each call replaces the tracks of any earlier call.
            this.items.clear();
            // files alone sets the track count: three files with one title give a title only to
            // the first track.
            for (int i = 0; i < files.length; ++i) {
                this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.sourceType = this.sourceType;
            playlist.updateMode = this.updateMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.ownerClassName;
            // A copy, so a later setTracks on this builder leaves the built playlist unchanged.
            playlist.items = new ArrayList<>(this.items);
            // Only shuffle mode gets an order at build time; a sequential playlist keeps a null
            // shuffleOrder.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves and loads a playlist as JSON in the app's private files.
     */
    public static class FileStore {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written from another thread is seen by the thread running
         * load or save.
         */
        public volatile State state = State.PENDING;
        public long savedAtMillis;
        Playlist playlist;

        public FileStore() {
        }

        public FileStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the playlist and its save time. A missing file throws FileNotFoundException, bad
         * data an IOException; a cancel during the read leaves nothing loaded.
         */
        public void load(final Context context, final String filename) throws IOException {
            // Set before reading, so a cancel that arrives from here on is noticed at the checks
            // below.
            this.state = State.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The read stops early on a cancel; the check after the loop then returns,
                    // leaving savedAtMillis and playlist as they were.
                    while ((count = in.read(buffer)) != -1 && !this.isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (this.isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, which leaves the store
                // FAILED.
                final long savedAt = json.getLong("savedAtMillis");
                final Playlist loaded = fromJson(json);
                // Checked again after parsing, so a cancel that arrives during fromJson also
                // leaves nothing loaded.
                if (this.isCancelled()) {
                    return;
                }
                this.savedAtMillis = savedAt;
                this.playlist = loaded;
                this.state = State.DONE;
            } catch (final JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (final IOException e) {
                this.state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(final Context context, final String filename) throws IOException {
            this.state = State.RUNNING;
            try {
                // The stamp changes before the write, so it stays changed even when the write
                // fails.
                this.savedAtMillis = System.currentTimeMillis();
                final JSONObject json = toJson(this.playlist);
                json.put("savedAtMillis", this.savedAtMillis);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = State.DONE;
            } catch (final JSONException e) {
                this.state = State.FAILED;
                throw new IOException(e);
            } catch (final IOException e) {
                this.state = State.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are written as absent keys
            // and read back as null by text.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("sourceUrl", playlist.sourceUrl);
            json.put("audioFolder", playlist.audioFolder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("sourceType", playlist.sourceType == null ? null : playlist.sourceType.name());
            json.put("updateMode", playlist.updateMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The cursor is saved, so a loaded playlist resumes at the same track.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            if (playlist.shuffleOrder != null) {
                // No key is written without an order; fromJson then leaves shuffleOrder null.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            json.put("properties", new JSONObject(playlist.properties));
            json.put("options", new JSONObject(playlist.options));
            json.put("metadata", new JSONObject(playlist.metadata));
            json.put("extras", new JSONObject(playlist.extras));
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.sourceUrl = text(json, "sourceUrl");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.ownerClassName = text(json, "ownerClassName");
            final String sourceType = text(json, "sourceType");
            // valueOf throws IllegalArgumentException on a name no constant has, which load turns
            // into an IOException.
            playlist.sourceType = sourceType == null ? null : Builder.SourceType.valueOf(sourceType);
            // These modes and currentIndex are required: getString and getInt throw JSONException
            // when a key is missing.
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                final JSONObject itemJson = items.getJSONObject(i);
                final AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                        text(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                playlist.items.add(item);
            }
            // optJSONArray returns null when the key is missing, and playOrder draws an order
            // later if shuffle needs one.
            final JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); ++i) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.properties = map(json.getJSONObject("properties"));
            playlist.options = map(json.getJSONObject("options"));
            playlist.metadata = map(json.getJSONObject("metadata"));
            playlist.extras = map(json.getJSONObject("extras"));
            return playlist;
        }

        private static String text(final JSONObject json, final String key) throws JSONException {
            // A missing key and an explicit JSON null both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static Map<String, String> map(final JSONObject json) throws JSONException {
            final Map<String, String> result = new HashMap<>();
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // getString turns numbers and booleans into their text form instead of failing.
                result.put(key, json.getString(key));
            }
            return result;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each "feed" entry by the enclosures of
     * the RSS items that its URL serves. A feed that cannot be read fails the whole expansion.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that cancel, called from another thread, is seen while addTracks waits on
         * the network.
         */
        public volatile State state = State.PENDING;
        public Map<String, String> properties = new HashMap<>();
        public Map<String, String> options = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public Expander addTracks(final String[] files, final String[] titles,
                                  final String[] descriptions, final String[] types) {
            // Only a PENDING expander starts RUNNING; a FAILED, CANCELLED or DONE one keeps its
            // state, and the loop below then adds nothing. Further calls while RUNNING append
            // after the earlier tracks.
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            // The loop ends at the first failed feed or at a cancel, leaving the later entries
            // unread.
            for (int i = 0; i < files.length && this.state == State.RUNNING; ++i) {
                final AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                if (type != AudioItem.Type.FEED) {
                    this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // Opens an HTTP connection on the calling thread, which on Android must not be
                    // the main thread.
                    final List<AudioItem> feedItems = fetchFeed(files[i]);
                    // Episodes fetched while a cancel arrived are dropped instead of added.
                    if (this.state == State.RUNNING) {
                        this.items.addAll(feedItems);
                    }
                } catch (final IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // A cancel that came during a failing fetch stays CANCELLED instead of
                    // becoming FAILED.
                    if (this.state == State.RUNNING) {
                        this.state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion failed or was cancelled
         */
        public Playlist build() {
            if (this.state == State.FAILED || this.state == State.CANCELLED) {
                return null;
            }
            // A build with no addTracks call moves from PENDING to DONE and gives a playlist with
            // no items.
            this.state = State.DONE;
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.sourceType = Builder.SourceType.RESOURCE_ARRAYS;
            playlist.items = new ArrayList<>(this.items);
            // The maps are handed over, not copied, so later changes to this expander's maps show
            // in the built playlist.
            playlist.properties = this.properties;
            playlist.options = this.options;
            playlist.metadata = this.metadata;
            playlist.extras = this.extras;
            return playlist;
        }

        private static List<AudioItem> fetchFeed(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any final status other than 200, 204 included, fails the feed and with it the
                // whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                final InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Each RSS item with an enclosure becomes a URL track titled and described by the item.
         */
        private static List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
            final List<AudioItem> result = new ArrayList<>();
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so none of the name tests below match them.
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.URL);
                    } else if (item != null && "title".equals(name)) {
                        // A channel title or description comes before any item, while item is
                        // null, and is skipped; a repeated tag inside one item overwrites the
                        // earlier one.
                        item.title = parser.nextText().trim();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && "enclosure".equals(name)) {
                        // Null when the enclosure has no url attribute; with several enclosures
                        // the last one wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item with no enclosure URL is dropped, so a feed of text-only posts adds
                    // no tracks.
                    if (item != null && item.uri != null) {
                        result.add(item);
                    }
                    item = null;
                }
            }
            return result;
        }
    }
}
