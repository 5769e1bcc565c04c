package com.alneno.lib4main.bean;

/**
 * One VPN node of the backend's node list ("news" array of the getListing answer).
 * delay is the measured ping in ms, filled in by the speed test.
 */
public class ServerInfo {

    private String id;
    private NodeNames nodeNames;
    // Lower-case country code, also the name of the node's flag asset.
    private String enSimpleName;
    private String nodeIp;
    private boolean isVip;
    private int delay;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NodeNames getNodeNames() {
        return nodeNames;
    }

    public void setNodeNames(NodeNames nodeNames) {
        this.nodeNames = nodeNames;
    }

    public String getEnSimpleName() {
        return enSimpleName;
    }

    public void setEnSimpleName(String enSimpleName) {
        this.enSimpleName = enSimpleName;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public boolean getIsVip() {
        return isVip;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /** The node's display names. */
    public static class NodeNames {

        private String en;

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }
    }
}
