package com.alneno.lib4main.bean;

/** Event-bus payload: a flag and the key (a class or an ad position) of the one who posted it. */
public class MessageEvent {

    private final boolean flag;
    private final Object key;

    public MessageEvent(boolean flag, Object key) {
        this.flag = flag;
        this.key = key;
    }

    /** True when the event came from key and its flag is set. */
    public boolean getBooleanMessage(Object key) {
        return key != null && key.equals(this.key) && flag;
    }
}
