/*
 * Value type for one playlist track. It writes its seven fields to a parcel in a fixed order and
 * classifies its uri as remote, asset or other by plain string tests. normalizeUri and sameTrack
 * compare tracks by address only, while equals compares every field. hashCode uses just the uri,
 * so items that are equal always share a hash.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The uri is an asset name inside the playlist's folder, a file path or
 * file: URI, or an http(s) address of a remote file or live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind given by the track types array: a file that ends, or a live stream that does not.
     */
    public enum MediaType {
        AUDIO, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track types entry such as "audio" or "live"; anything else is AUDIO.
         */
        static MediaType fromName(String name) {
            // The name is trimmed and compared ignoring case, so " Live " is LIVE, and null is
            // AUDIO.
            return name != null && LIVE.name().equalsIgnoreCase(name.trim()) ? LIVE : AUDIO;
        }
    }

    /**
     * The same instance, with empty uri, title and description, is returned by every empty() call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.AUDIO);

    public String title;
    /**
     * The constructor does not take these, so they start as ""; createFromParcel fills them from
     * the parcel.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO, so a freshly built item always has a type that writeToParcel
        // can name.
        this.mediaType = mediaType != null ? mediaType : MediaType.AUDIO;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * An asset is named without a scheme or an absolute path, relative to the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Lower-cases the scheme and host and drops a trailing slash, so that two spellings of one
     * address compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }

        String result = uri.trim();
        int schemeEnd = result.indexOf("://");

        // Requiring schemeEnd > 0 means there must be text before "://", so "://x" is left as it
        // is.
        if (schemeEnd > 0) {
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            result = result.substring(0, hostEnd).toLowerCase() + result.substring(hostEnd);
        }

        // The length test keeps a lone "/" as it is.
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Two items are the same track when both exist and their URIs match once normalized.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
            && mediaType == other.mediaType;
    }

    @Override
    public int hashCode() {
        // Only uri is hashed; items that are equal have equal uris, so they get equal hashes.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, type name, then
        // artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(mediaType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                MediaType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
