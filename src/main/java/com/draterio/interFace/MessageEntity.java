/*
 * Holds a message for a board: its content, sender and target MACs, plus a type and a token that
 * stay 0 and null until set. It crosses binder calls as a Parcelable. The Parcel constructor must
 * read the five fields in the order writeToParcel writes them: content, sender, target, type,
 * token.
 */
package com.draterio.interFace;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message to a board: the hex frame, who sends it and the board's MAC it goes to.
 */
public class MessageEntity implements Parcelable {
    private String msgContent;
    private String fromMacAdress;
    private String toMacAdress;
    /**
     * The constructor does not set this; only setMsgType changes it from 0.
     */
    private int msgType;
    /**
     * Null unless setAuthtoken is called; a null string parcels and reads back as null.
     */
    private String authtoken;

    public MessageEntity(String msgContent, String fromMacAdress, String toMacAdress) {
        this.msgContent = msgContent;
        this.fromMacAdress = fromMacAdress;
        this.toMacAdress = toMacAdress;
    }

    protected MessageEntity(Parcel in) {
        msgContent = in.readString();
        fromMacAdress = in.readString();
        toMacAdress = in.readString();
        msgType = in.readInt();
        authtoken = in.readString();
    }

    /**
     * RegisterListener's stub calls this after reading its presence flag.
     */
    public static final Creator<MessageEntity> CREATOR = new Creator<MessageEntity>() {
        @Override
        public MessageEntity createFromParcel(Parcel in) {
            return new MessageEntity(in);
        }

        @Override
        public MessageEntity[] newArray(int size) {
            return new MessageEntity[size];
        }
    };

    public String getMsgContent() {
        return msgContent;
    }

    public String getToMacAdress() {
        return toMacAdress;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgContent);
        dest.writeString(fromMacAdress);
        dest.writeString(toMacAdress);
        dest.writeInt(msgType);
        // Last, after the type int, matching the constructor's reads.
        dest.writeString(authtoken);
    }
}
