package com.alneno.lib4main.bean;

/** Access token from the backend's accessToken call ("dataInfo"). */
public class TokenInfo {

    private String accessToken;
    // Time the token stops being valid, in ms since the epoch.
    private long expireTime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
