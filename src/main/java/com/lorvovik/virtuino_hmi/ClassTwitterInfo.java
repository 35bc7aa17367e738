package com.lorvovik.virtuino_hmi;

/** One sent Twitter message: status 0 = sent, anything else failed with statusText. */
public class ClassTwitterInfo {
    public int ID;
    public long date;
    public String message = "";
    public String twitterName = "";
    public String friendlyName = "";
    public int status;
    public String statusText = "";
}
