package com.quatetor.testtffmobilesdk.bean;

/**
 * Plain holder for one video item, with public fields, setters, and the getters the screens read.
 */
public class VideoBean {
    /**视频ID*/
    public int video_id;
    /**视频路径*/
    public String video_path;
    /**视频显示名*/
    public String video_displayName;
    /**视频标题*/
    public String video_title;
    /**时长(ms)*/
    public int video_duration;

    /**
     * id and title have setters but no getter; they are reachable only through the public fields.
     */
    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public String getVideo_path() {
        return video_path;
    }

    public void setVideo_path(String video_path) {
        this.video_path = video_path;
    }

    public String getVideo_displayName() {
        return video_displayName;
    }

    public void setVideo_displayName(String video_displayName) {
        this.video_displayName = video_displayName;
    }

    public void setVideo_title(String video_title) {
        this.video_title = video_title;
    }

    /**
     * As an int of milliseconds this holds at most 2147483647 ms, about 24.8 days.
     */
    public int getVideo_duration() {
        return video_duration;
    }

    public void setVideo_duration(int video_duration) {
        this.video_duration = video_duration;
    }
}
