package com.peldano.twice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file in the playlist's folder, a remote audio file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from.
     */
    public enum Source {
        ASSET,
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(final String url, final String title, final String description,
        final Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * A remote track, whose url may be shared.
     */
    public boolean isStream() {
        return this.source != Source.ASSET;
    }

    /**
     * A remote file that can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return this.source == Source.FILE;
    }

    /**
     * The same audio: the same source and url.
     */
    public boolean matches(final AudioItem other) {
        return (other != null) && (this.source == other.source)
            && TextUtils.equals(this.url, other.url);
    }

    /**
     * The same audio under the same title and description; two nulls are the same item.
     */
    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return a.matches(b) && TextUtils.equals(a.title, b.title)
            && TextUtils.equals(a.description, b.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
