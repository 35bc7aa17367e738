package com.lorvovik.virtuino_hmi;

/** Settings of a web view: a URL (reloaded every reloadTime s) or inline HTML, and a pin that hides it. */
public class ClassComponentWebView implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int width = 300, height = 200;   // 0 = to the screen edge
    public int backgroundColor = 0xFFFFFFFF;
    public int previewType;                 // 0 URL, 1 HTML
    public String url = "";                 // the URL, or the HTML text
    public int reloadTime;                  // s, 0 = no reload
    public int hidePinMode = -1, hidePin, hideServerID = -1;
    public double hideValue = 1;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
