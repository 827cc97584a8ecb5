package com.quatetor.testtffmobilesdk.bean;

/**
 * Plain holder for one image item, with public fields, setters, and the getters the screens read.
 */
public class PhotoBean {
    /**图片ID*/
    public int image_id;
    /**图片路径*/
    public String image_path;
    /**图片名*/
    public String image_name;
    /**拍摄时间*/
    public long image_date;
    /**图片大小*/
    public int image_size;

    /**
     * Only path and name have getters; id, date and size can be read only through the public
     * fields.
     */
    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    /**
     * image_date is a long while image_size is an int, so a size above 2147483647 does not fit.
     */
    public void setImage_date(long image_date) {
        this.image_date = image_date;
    }

    public void setImage_size(int image_size) {
        this.image_size = image_size;
    }
}
