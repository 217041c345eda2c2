/*
 * Holds one album's Graph fields, filled by FBAlbums.parseAlbums for display.
 */
package com.zenrodor.fb;

public class Album {
    public String id;
    public String name;
    public int total;
    public String date;
    public String cover;
}
