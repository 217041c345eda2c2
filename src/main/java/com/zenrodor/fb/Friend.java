/*
 * Friend record ordered by its key, compared ignoring case, with the result clamped to -1, 0 or 1;
 * key must be non-null.
 */
package com.zenrodor.fb;

public class Friend implements Comparable<Friend> {
    public String id;
    public String name;

    public String key;

    @Override
    public int compareTo(Friend another) {
        int r = key.compareToIgnoreCase(another.key);

        if (r < 0)
            return -1;
        else if (r > 0)
            return 1;
        else
            return 0;
    }
}
