package com.torsavel.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public final class MediaCatalog {
	public String title;
	public String path;
	public int count;
	/**
	 * The lists start empty and are never null after construction; the constructor does not fill
	 * them.
	 */
	public List<TrackInfo> tracks = new ArrayList<>();
	public List<ChannelInfo> channels = new ArrayList<>();
	public List<ItemInfo> entries = new ArrayList<>();

	public MediaCatalog(String title, String path, int count) {
		this.title = title;
		this.path = path;
		this.count = count;
	}

	public static final class TrackInfo {
		public String name;
		public String author;
		public String genre;
		public long duration;
		public int year;

		public TrackInfo(String name, String author, String genre, long duration, int year) {
			this.name = name;
			this.author = author;
			this.genre = genre;
			this.duration = duration;
			this.year = year;
		}
	}

	public static final class ChannelInfo {
		public String name;
		public String url;
		public String host;
		public String path;
		public int code;
		public long size;

		public ChannelInfo(String name, String url, String host, String path, int code, long size) {
			this.name = name;
			this.url = url;
			this.host = host;
			this.path = path;
			this.code = code;
			this.size = size;
		}
	}

	public static final class ItemInfo {
		public String key;
		public String label;
		public String value;
		public String extra;
		public String note;
		public int rank;

		public ItemInfo(String key, String label, String value, String extra, String note, int rank) {
			this.key = key;
			this.label = label;
			this.value = value;
			// A null extra or note is stored as an empty string, so readers need no null check;
			// key, label and value can still be null.
			this.extra = extra == null ? "" : extra;
			this.note = note == null ? "" : note;
			this.rank = rank;
		}
	}
}
