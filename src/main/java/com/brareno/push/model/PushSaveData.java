/*
 * Plain holder pairing an int push id and a long alive time with a push message kept as raw JSON
 * text, with getters, setters and a toString that prints all three fields.
 */
package com.brareno.push.model;

public class PushSaveData {

    private int pushId;
    private long aliveTime;
    /**
     * Stored as given; nothing in this class parses or checks the JSON.
     */
    private String jsonMessage;

    public PushSaveData(int pushId, long aliveTime, String jsonMessage) {
        this.pushId = pushId;
        this.aliveTime = aliveTime;
        this.jsonMessage = jsonMessage;
    }

    public int getPushId() {
        return pushId;
    }

    public void setPushId(int pushId) {
        this.pushId = pushId;
    }

    public long getAliveTime() {
        return aliveTime;
    }

    public void setAliveTime(long aliveTime) {
        this.aliveTime = aliveTime;
    }

    public String getJsonMessage() {
        return jsonMessage;
    }

    public void setJsonMessage(String jsonMessage) {
        this.jsonMessage = jsonMessage;
    }

    @Override
    public String toString() {
        return "PushSaveData{" +
                "pushId=" + pushId +
                ", aliveTime=" + aliveTime +
                ", jsonMessage='" + jsonMessage + '\'' +
                '}';
    }

}
