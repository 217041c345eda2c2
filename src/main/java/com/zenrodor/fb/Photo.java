package com.zenrodor.fb;

/**
 * One photo entry as filled from the Graph response in parsePhotos.
 */
public class Photo {
    public String id;

    // Full-size photo url
    public String urlS;
    // Thumbnail url
    public String urlN;

    // Creation day
    public String date;
}
