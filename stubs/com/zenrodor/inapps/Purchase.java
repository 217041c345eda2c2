/*
 * Stand-in for a Google Play billing purchase: the code only asks whether there was one.
 */
package com.zenrodor.inapps;

public class Purchase {
}
