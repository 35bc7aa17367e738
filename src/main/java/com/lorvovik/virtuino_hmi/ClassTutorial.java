package com.lorvovik.virtuino_hmi;

/** A tutorial: type 0 = web page, anything else = video; address is what a tap opens. */
public class ClassTutorial {
    public String name;
    public String comment;
    public int type;
    public String address;

    /** From a "name|comment|type|address" row of R.array.tutorials. */
    public ClassTutorial(String row) {
        String[] f = row.split("\\|");
        name = f[0];
        comment = f[1];
        type = Integer.parseInt(f[2]);
        address = f[3];
    }
}
