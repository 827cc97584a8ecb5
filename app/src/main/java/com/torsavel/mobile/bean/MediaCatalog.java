/*
 * Groups media under a key, name and count, with three lists that each start as an empty
 * ArrayList: TrackInfo, ChannelInfo and ItemInfo records. Each nested class is a plain holder
 * filled entirely by its constructor. TrackInfo and ChannelInfo both carry a thumbnail path and
 * date taken; TrackInfo adds an int size, ChannelInfo adds a title and duration, and ItemInfo has
 * no thumbnail but adds artist and album.
 */
package com.torsavel.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public final class MediaCatalog {
	public String key;
	public String name;
	public int count;
	public List<TrackInfo> tracks = new ArrayList<>();
	public List<ChannelInfo> channels = new ArrayList<>();
	public List<ItemInfo> entries = new ArrayList<>();

	public MediaCatalog(String key, String name, int count) {
		this.key = key;
		this.name = name;
		// count is stored as given and is not tied to the sizes of the three lists.
		this.count = count;
	}

	/**
	 * Every constructor argument is stored as is, nulls included; size is an int, so it cannot
	 * hold values above Integer.MAX_VALUE.
	 */
	public static final class TrackInfo {
		public String thumbnailPath;
		public String path;
		public String displayName;
		public long dateTaken;
		public int size;

		public TrackInfo(String thumbnailPath, String path, String displayName, long dateTaken, int size) {
			this.thumbnailPath = thumbnailPath;
			this.path = path;
			this.displayName = displayName;
			this.dateTaken = dateTaken;
			this.size = size;
		}
	}

	/**
	 * Like TrackInfo but with a title and an int duration in place of size; nulls are kept as
	 * passed.
	 */
	public static final class ChannelInfo {
		public String thumbnailPath;
		public String path;
		public String displayName;
		public String title;
		public int duration;
		public long dateTaken;

		public ChannelInfo(String thumbnailPath, String path, String displayName, String title, int duration, long dateTaken) {
			this.thumbnailPath = thumbnailPath;
			this.path = path;
			this.displayName = displayName;
			this.title = title;
			this.duration = duration;
			this.dateTaken = dateTaken;
		}
	}

	public static final class ItemInfo {
		public String path;
		public String displayName;
		public String title;
		public String artist;
		public String album;
		public int duration;

		public ItemInfo(String path, String displayName, String title, String artist, String album, int duration) {
			this.path = path;
			this.displayName = displayName;
			this.title = title;
			// A null artist or album is stored as an empty string, so readers need no null check;
			// path, displayName and title can still be null.
			this.artist = artist == null ? "" : artist;
			this.album = album == null ? "" : album;
			this.duration = duration;
		}
	}
}
