/*
 * Describes one playable track by its address, display text and type, with helpers that classify
 * the address. There are two notions of sameness: equals and hashCode compare every field exactly,
 * while areSame compares only normalized addresses and ignores case. Items are written to and read
 * from a Parcel field by field, in one fixed order.
 */
package com.valtavel.read.assalehine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and Intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types, named as in R.array.Audio222084_track_types.
     */
    public enum Type {
        ASSET, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "url", "stream" or "feed" (any case); anything else reads as URL.
         */
        static Type fromName(final String name) {
            // The name is trimmed before comparing, e.g. " Stream " gives STREAM, while null, ""
            // or "podcast" give URL.
            if (name != null) {
                for (final Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return URL;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * artist, album and year are left null here and are set directly on the fields.
     */
    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.URL);
    }

    /**
     * Trims the address and drops a trailing slash; null gives "".
     */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items name the same track address (normalized, ignoring case).
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        final String lower = normalizeUri(this.uri).toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * A remote track has an address worth showing and sharing.
     */
    public boolean hasLink() {
        return this.isRemote();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        // This is an exact comparison of all fields, unlike areSame, so two items with the same
        // address but different titles are not equal.
        return ObjectsUtil.equal(this.uri, item.uri) && ObjectsUtil.equal(this.title, item.title)
                && ObjectsUtil.equal(this.description, item.description)
                && ObjectsUtil.equal(this.artist, item.artist)
                && ObjectsUtil.equal(this.album, item.album) && ObjectsUtil.equal(this.year, item.year)
                && this.type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return java.util.Arrays.hashCode(new Object[]{
                this.uri, this.title, this.description, this.artist, this.album, this.year, this.type
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // A null type is written as a null string, so the reader can restore null.
        dest.writeString(this.type == null ? null : this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel source) {
            // Reads must follow writeToParcel's order exactly; Java evaluates the three
            // constructor arguments left to right, giving uri, title and description.
            final AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            final String typeName = source.readString();
            // A name that is not a Type constant makes valueOf throw IllegalArgumentException.
            item.type = typeName == null ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
