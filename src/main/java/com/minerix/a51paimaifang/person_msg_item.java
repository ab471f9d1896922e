/*
 * Holds one message's fzID, id, text and read flag, which person_msg_Adapter reads when drawing a
 * row.
 */
package com.minerix.a51paimaifang;

public class person_msg_item {
    String fzID;
    String msgid;
    String msg;
    boolean readed;

    /**
     * The constructor takes msg before msgid, unlike the field order, so callers must pass the
     * text second and the id third.
     */
    public person_msg_item(String fzID, String msg, String msgid, boolean readed) {
        this.fzID = fzID;
        this.msgid = msgid;
        this.msg = msg;
        this.readed = readed;
    }

    public String getFzID() {
        return fzID;
    }

    public void setFzID(String f) {
        fzID = f;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String m) {
        msg = m;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String m) {
        msgid = m;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean r) {
        readed = r;
    }
}
