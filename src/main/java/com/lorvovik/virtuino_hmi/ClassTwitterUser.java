/*
 * A plain holder of one Twitter recipient: the constructor copies its five arguments into the
 * public fields unchanged, with no checks on names or flag values.
 */
package com.lorvovik.virtuino_hmi;

/** A Twitter recipient; receive and send are flags, 1 = on. */
public class ClassTwitterUser {
    public int ID;
    public String twitterName;
    public String friendlyName;
    public int receive;
    public int send;

    public ClassTwitterUser(int ID, String twitterName, String friendlyName, int receive, int send) {
        this.ID = ID;
        this.twitterName = twitterName;
        this.friendlyName = friendlyName;
        this.receive = receive;
        this.send = send;
    }
}
