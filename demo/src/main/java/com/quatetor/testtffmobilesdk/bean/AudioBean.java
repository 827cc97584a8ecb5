/*
 * Holds one audio track's metadata (id, path, display name, title, artist, album and duration) for
 * the demo's shared audio list. The fields are public and the accessors only read or assign them,
 * so callers may use either route.
 */
package com.quatetor.testtffmobilesdk.bean;

public class AudioBean {
    /**音乐ID*/
    public int audio_id;
    /**音乐路径*/
    public String audio_path;
    /**音乐显示名*/
    public String audio_display_name;
    /**音乐标题*/
    public String audio_title;
    /**歌手名*/
    public String audio_artist;
    /**专辑*/
    public String audio_album;
    /**时长*/
    public int audio_duration;

    /**
     * Getters and setters run no checks, so null strings and a zero id or duration pass through
     * unchanged.
     */
    public int getAudio_id() {
        return audio_id;
    }

    public void setAudio_id(int audio_id) {
        this.audio_id = audio_id;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getAudio_display_name() {
        return audio_display_name;
    }

    public void setAudio_display_name(String audio_display_name) {
        this.audio_display_name = audio_display_name;
    }

    public String getAudio_title() {
        return audio_title;
    }

    public void setAudio_title(String audio_title) {
        this.audio_title = audio_title;
    }

    public String getAudio_artist() {
        return audio_artist;
    }

    public void setAudio_artist(String audio_artist) {
        this.audio_artist = audio_artist;
    }

    public String getAudio_album() {
        return audio_album;
    }

    public void setAudio_album(String audio_album) {
        this.audio_album = audio_album;
    }

    public int getAudio_duration() {
        return audio_duration;
    }

    public void setAudio_duration(int audio_duration) {
        this.audio_duration = audio_duration;
    }
}
