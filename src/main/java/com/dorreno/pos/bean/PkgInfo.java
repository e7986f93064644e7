/*
 * Plain bean for an update offer: a flag, then version, download url and description. The three
 * Strings start null.
 */
package com.dorreno.pos.bean;

/**
 * An app update offered by the server; updateFlag is false when there is none.
 */
public class PkgInfo {

    /**
     * Explicitly false, so an instance never filled in reports no update.
     */
    private boolean updateFlag = false;
    private String version;
    private String url;
    private String desc;

    /**
     * The getter uses the "get" prefix, not "is", so callers must use getUpdateFlag.
     */
    public boolean getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
