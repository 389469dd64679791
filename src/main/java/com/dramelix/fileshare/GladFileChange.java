/*
 * Holds the fields of one change entry read from a JSON object. Each known key is copied only when
 * present, so a missing key leaves its field null, or 0 for the change ID. A value that cannot be
 * read as the needed type is logged and leaves that default too, so one bad field does not stop
 * the rest. Getters return the stored values, and only the resolved file name can be replaced
 * afterward.
 */
package com.dramelix.fileshare;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GladFileChange {
    private String mResolvedFileName = null;
    private String mResolvedUserId = null;
    private String mUserEmail = null;
    private String mAction = null;
    private String mTrace = null;
    private String mTime = null;
    /**
     * Stays 0 when ChangeId is absent or cannot be read as a long.
     */
    private long mChangeId = 0;

    private String mAbbrevName = null;
    private String mAbbrevColor = null;

    /**
     * thisObj must not be null. Each key is tried on its own, so a failure on one is logged and
     * the next is still read.
     */
    public GladFileChange(JSONObject thisObj){
        if(thisObj.has("ResolvedFileName")){
            try {
                mResolvedFileName = thisObj.getString("ResolvedFileName");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, ResolvedFileName: " + ex.getMessage());
            }
        }
        if(thisObj.has("ResolvedUserId")){
            try {
                mResolvedUserId = thisObj.getString("ResolvedUserId");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, ResolvedUserId: " + ex.getMessage());
            }
        }
        if(thisObj.has("UserEmail")){
            try {
                mUserEmail = thisObj.getString("UserEmail");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, UserEmail: " + ex.getMessage());
            }
        }
        if(thisObj.has("Action")){
            try {
                mAction = thisObj.getString("Action");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, Action: " + ex.getMessage());
            }
        }
        if(thisObj.has("Trace")){
            try {
                mTrace = thisObj.getString("Trace");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, Trace: " + ex.getMessage());
            }
        }
        // Read from the key TraceTime and returned by getTime.
        if(thisObj.has("TraceTime")){
            try {
                mTime = thisObj.getString("TraceTime");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, TraceTime: " + ex.getMessage());
            }
        }
        if(thisObj.has("AbbrevName")){
            try {
                mAbbrevName = thisObj.getString("AbbrevName");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, mAbbrevName: " + ex.getMessage());
            }
        }
        if(thisObj.has("AbbrevColor")){
            try {
                mAbbrevColor = thisObj.getString("AbbrevColor");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, AbbrevColor: " + ex.getMessage());
            }
        }
        // getLong accepts a number or text that parses as one; anything else is logged and leaves
        // 0.
        if(thisObj.has("ChangeId")){
            try {
                mChangeId = thisObj.getLong("ChangeId");
            }catch (JSONException ex){
                Log.e("GladProvider","GladFileChange, ChangeId: " + ex.getMessage());
            }
        }
    }

    public String getResolvedFileName() {
        return mResolvedFileName;
    }
    public String getUserEmail() {
        return mUserEmail;
    }
    public String getAction() {
        return mAction;
    }
    public String getTime() {
        return mTime;
    }
    public String getTrace() {
        return mTrace;
    }
    public String getResolvedUserId() {
        return mResolvedUserId;
    }
    public long getChangeId() { return mChangeId; }
    public String getAbbrevName() { return mAbbrevName; }
    public String getAbbrevColor() { return  mAbbrevColor; }

    /**
     * The one field with a setter; it replaces whatever the JSON supplied.
     */
    public void setResolvedFileName(String pathName) {
        mResolvedFileName = pathName;
    }

    /**
     * Lists every field, showing unset strings as null.
     */
    @Override
    public String toString() {
        return "GladFileChange{" +
                "mResolvedFileName='" + mResolvedFileName + '\'' +
                ", mResolvedUserId='" + mResolvedUserId + '\'' +
                ", mUserEmail='" + mUserEmail + '\'' +
                ", mAction='" + mAction + '\'' +
                ", mTrace='" + mTrace + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mChangeId=" + mChangeId +
                ", mAbbrevName='" + mAbbrevName + '\'' +
                ", mAbbrevColor='" + mAbbrevColor + '\'' +
                '}';
    }
}
