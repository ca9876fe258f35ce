/*
 * Concrete media item whose display lines and type code are fixed at construction and returned
 * unchanged, so getType yields whatever int the caller passed, even one outside the Media
 * constants. The thumbnail path can be replaced later, but the password flag has no setter.
 */
package com.lorrenex.nscreendoc;

public class OfficeFile extends Media {
    private String first;
    private String sec;
    private int type;
    private String thumbPath;
    private boolean passwordProtected;

    public OfficeFile(String f, String s, int type, String thumbPath, boolean pp) {
        first = f;
        sec = s;
        this.type = type;
        this.thumbPath = thumbPath;
        passwordProtected = pp;
    }
    
    @Override
    public String getFirstLine() {
        
        return first;
    }

    @Override
    public String getSecondLine() {
        
        return sec;
    }


    @Override
    public int getType() {
        
        return type;
    }
    
    public String getThumbPath() {
        return thumbPath;
    }
    public void setThumbPath(String thumbpath) {
        thumbPath = thumbpath;
    }
    public boolean getPasswordProtected() {
        return passwordProtected;
    }

}
