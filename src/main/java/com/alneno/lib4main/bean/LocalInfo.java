package com.alneno.lib4main.bean;

/** Geo-IP record of an address, as shown on the locals screen. */
public class LocalInfo {

    private LocalInfoFromMain localInfoFromMain;

    public LocalInfoFromMain getLocalInfoFromMain() {
        return localInfoFromMain;
    }

    public void setLocalInfoFromMain(LocalInfoFromMain localInfoFromMain) {
        this.localInfoFromMain = localInfoFromMain;
    }

    /** The geo-IP service's answer, field for field. */
    public static class LocalInfoFromMain {
        public String ip;
        public String country_code;
        public String city;
        public String country;
        public String region;
        public String latitude;
        public String longitude;
    }
}
