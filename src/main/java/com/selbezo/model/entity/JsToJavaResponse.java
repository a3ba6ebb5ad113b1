/*
 * Carries a message passed from JavaScript to Java in one bean that covers several kinds of
 * payload. These are text, an image gallery with position, count and the clicked image,
 * definitions each with candidate URLs, a source with file size, video variables and an object id.
 * Nothing in the class ties fields to type. Fields a message does not fill stay null, or 0 for
 * fileSize.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class JsToJavaResponse implements Serializable {
    private static final long serialVersionUID = 2160691420515431848L;

    private String type;
    private String text;

    private Integer position;
    // 全部图片数量
    private Integer count;
    private List<ImageItem> images;
    // 当前点击图片的url
    private String image;

    /**
     * ClearItem entries, each pairing a definition label with its URLs.
     */
    private List<ClearItem> items;
    private String src;
    private long fileSize;
    private Vars vars;

    //视频和图片 ID
    private String objectId;

    /**
     * Non-static inner class, so each instance holds a reference to an enclosing JsToJavaResponse
     * and cannot be created without one; serializing it also serializes that outer object.
     */
    public class ImageItem implements Serializable {
        private static final long serialVersionUID = 4437756143359631348L;
        private String alt;
        private String src;

        public String getAlt() {
            return alt;
        }

        public String getSrc() {
            return src;
        }

        public void setAlt(String alt) {
            this.alt = alt;
        }

        public void setSrc(String src) {
            this.src = src;
        }


    }

    /**
     * Pairs one definition label with a list of URLs. It shares ImageItem's serialVersionUID
     * number, but each class checks only its own value, so the shared number does not link them.
     */
    public class ClearItem implements Serializable {
        private static final long serialVersionUID = 4437756143359631348L;
        private String definition;
        private List<String> urls;

        public String getDefinition() {
            return definition;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void setDefinition(String definition) {
            this.definition = definition;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }

    }

    /**
     * curDefinition is public with no accessor, while vid goes through getVid and setVid; like the
     * other inner classes, each instance refers to its enclosing response.
     */
    public class Vars implements Serializable {
        private static final long serialVersionUID = 1L;
        public String curDefinition;
        private String vid;

        public String getVid() {
            return vid;
        }

        public void setVid(String vid) {
            this.vid = vid;
        }

    }

    public Integer getCount() {
        return count;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getImage() {
        return image;
    }

    public List<ImageItem> getImages() {
        return images;
    }


    public List<ClearItem> getItems() {
        return items;
    }

    public String getObjectId() {
        return objectId;
    }

    public Integer getPosition() {
        return position;
    }

    public String getSrc() {
        return src;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public Vars getVars() {
        return vars;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImages(List<ImageItem> images) {
        this.images = images;
    }

    public void setItems(List<ClearItem> items) {
        this.items = items;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVars(Vars vars) {
        this.vars = vars;
    }

}
