/*
 * Abstract base for listable media items: subclasses supply a type code and two display lines,
 * while this class holds the shared name, path, image URI, id and DCIM flag through plain setters
 * and getters. Natural ordering is by the first display line, so sorting a list of items orders
 * them by that text.
 */
package com.lorrenex.nscreendoc;

public abstract class Media implements Comparable<Media>{
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_MUSIC = 2;
    public static final int MEDIA_TYPE_PHOTO = 3;
    public static final int MEDIA_UPDATE = 4;
    public static final int MEDIA_TYPE_HTD = 5;
    public static final int MEDIA_TYPE_PDF = 6;
    private String name;
    private String path;
    private String imgUri;
    private long id;
    private boolean isDCIM;
    
    public Media() {
        isDCIM = false;

    }
    public abstract int getType();
    public abstract String getFirstLine();
    public abstract String getSecondLine();
    
    @Override
    public int compareTo(Media another) {
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", and it throws
        // NullPointerException if either first line is null.
        return this.getFirstLine().compareTo(another.getFirstLine());
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getId() {
        return id;
    }
    
    public void setName(String s) {
        name = s;
    }
    
    public String getName() {
        return name;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getImgUri() {
        return imgUri;
    }
    public void setImgUri(String s) {
        imgUri = s;
    }
    public boolean isDCIM() {
        return isDCIM;
    }
    public void setDCIM(boolean isDCIM) {
        this.isDCIM = isDCIM;
    }

}
