/*
 * Reads the EXIF orientation tag of an image file through Sanselan and turns it into an
 * Orientation value. getBitmapOrientation loads the metadata and hands it to readOrientation,
 * which looks the raw tag up in the static orientationByTag table. A failure along the way leaves
 * the default TOP_LEFT.
 */
package com.zenrodor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

public class BitmapImageInfo {
	public enum Orientation {
		TOP_LEFT, TOP_LEFT_INVERTED, LEFT_BOTTOM, LEFT_BOTTOM_INVERTED, RIGHT_BOTTOM, RIGHT_BOTTOM_INVERTED, TOP_RIGHT, TOP_RIGHT_INVERTED
	}

	/**
	 * Filled once in the static block with tag values 1 to 8; a tag value with no entry makes
	 * readOrientation return null.
	 */
	private static Map<Integer, Orientation> orientationByTag;

	static {
		orientationByTag = new HashMap<Integer, Orientation>();
		orientationByTag.put(1, Orientation.TOP_LEFT);
		orientationByTag.put(2, Orientation.TOP_LEFT_INVERTED);
		orientationByTag.put(3, Orientation.RIGHT_BOTTOM);
		orientationByTag.put(4, Orientation.RIGHT_BOTTOM_INVERTED);
		orientationByTag.put(5, Orientation.TOP_RIGHT_INVERTED);
		orientationByTag.put(6, Orientation.LEFT_BOTTOM);
		orientationByTag.put(7, Orientation.LEFT_BOTTOM_INVERTED);
		orientationByTag.put(8, Orientation.TOP_RIGHT);
	}

	public static Orientation getBitmapOrientation(String filename) {
		Orientation orientation = Orientation.TOP_LEFT;
		// Every exception from reading the file is swallowed, so a missing or unreadable file
		// gives TOP_LEFT rather than an error.
		try {
			IImageMetadata metadata = Sanselan.getMetadata(new File(filename));
			orientation = readOrientation(metadata);
		} catch (ImageReadException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return orientation;
	}

	private static Orientation readOrientation(IImageMetadata metadata) {
		Orientation orientation = Orientation.TOP_LEFT;
		// Non-JPEG metadata, and null metadata since instanceof fails on null, keep TOP_LEFT; so
		// does any exception while reading the field value, such as a value that is not an
		// Integer.
		if (metadata instanceof JpegImageMetadata) {
			JpegImageMetadata meta = (JpegImageMetadata) metadata;
			TiffField orientationField = meta.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
			try {
				Integer tagValue = (Integer) orientationField.getValue();
				orientation = orientationByTag.get(tagValue);
				MyLog.d("Orientation: " + orientation);
			} catch (Exception e) {
				MyLog.d("Failed to read orientation", e);
			}
		}
		return orientation;
	}
}
