/*
 * Groups unrelated static helpers: recursive deletion, turning a content Uri into a file path
 * through a RealPath chosen by platform version, choosing bitmap sample sizes, AES encryption of
 * files and decryption into bitmaps, making a bitmap mutable through a memory-mapped temp file,
 * and screen measurements. The cipher helpers all share the static key mailFinger, so generateKey
 * must succeed before encrypt, decrypt or decryptBitmap.
 */
package com.zenrodor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belberex.chibi.util.RealPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MiscUtils {
	/**
	 * Each child is passed back into this method so that nested directories are emptied before
	 * fileOrDirectory is deleted last, because File.delete does not remove a directory that still
	 * has contents.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
				deleteRecursive(child);
			}
		fileOrDirectory.delete();
	}
	
	public static String getRealPathFromURI(Uri contentUri, Activity activity) {
		RealPath rp;
		// CursorLoader, used by RealPathNew, exists only from HONEYCOMB on; older releases fall
		// back to the managed query in RealPathOld.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    rp = new RealPathNew();
		} else {
			rp = new RealPathOld();
		}
	    return rp.getRealPathFromURI(contentUri, activity);
	}
	/**
	 * Raw AES key bytes, written by generateKey and read by every cipher helper. It is null until
	 * generateKey succeeds, and building a SecretKeySpec from null throws.
	 */
	public static byte[] mailFinger;
	/**
	 * Returns a power-of-two value for inSampleSize. It reads only the image bounds, since
	 * inJustDecodeBounds decodes no pixels. A dimension of zero or less falls back to 1200.
	 */
	public static int loadPrescaledBitmapSize(String filePath, int dimension) {
		if(dimension <= 0) {
			dimension = 1200;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    boolean isTooBig = options.outHeight > dimension || options.outWidth > dimension;
	    if (isTooBig) {
	        // The exponent is the log base 0.5 of dimension over the longer side, rounded. A 4800
	        // px side with 1200 gives a ratio of 0.25, an exponent of 2 and a size of 4. A 3000 px
	        // side gives a ratio of 0.4 and an exponent of 1.32, which rounds to 1, so the size is
	        // 2 and the decoded side (1500) can still be larger than dimension.
	        return (int) Math.pow(2, (int) Math.round(Math.log(dimension / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));  
	    }
        return 1;
	}
	
	/**
	 * Only exactly 0 falls back to 1600 here, and the factor is the ceiling of the longer side
	 * over dimension, not a power of two: 4000 px with 1600 gives ceil(2.5) = 3.
	 */
	public static int loadPrescaledBitmapSize(InputStream in, int dimension) {
		if(dimension ==0) {
			dimension = 1600;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(in, null, options);
	    boolean isTooBig = options.outHeight > dimension || options.outWidth > dimension;
	    if (isTooBig) {
	    	if (options.outWidth > options.outHeight) {
				return (int)Math.ceil((float)options.outWidth/dimension);
			} else {
				return (int)Math.ceil((float)options.outHeight/dimension);
			}
	    }
        return 1;
	}
	
    /**
     * The bare AES name leaves mode and padding to the provider default, and every helper uses the
     * same string, so encryption and decryption match.
     */
    final static String ALGORITHM = "AES";
 
	/**
	 * Builds a 256-bit AES key with a SHA1PRNG seeded from seed and stores its encoded bytes in
	 * mailFinger. If NoSuchAlgorithmException is thrown, the trace is printed and mailFinger keeps
	 * its earlier value.
	 */
	static public void generateKey(byte[] seed) {
    	try {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			SecureRandom rNG = SecureRandom.getInstance("SHA1PRNG");
			rNG.setSeed(seed);
			generator.init(256, rNG);
	    	SecretKey secretKey = generator.generateKey();
	        mailFinger = secretKey.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }
 
    /**
     * Reads all of is into memory, encrypts it in one doFinal call and writes the result to os.
     * Block-size and padding errors are printed, and then os is closed with nothing written to it.
     * Key and algorithm errors are thrown before any bytes are read.
     */
    static public void encrypt(FileInputStream is, FileOutputStream os) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Key key = new SecretKeySpec(mailFinger, ALGORITHM);
        Cipher ciph = Cipher.getInstance(ALGORITHM);
        ciph.init(Cipher.ENCRYPT_MODE, key);
	    try {
	        byte[] inputBytes = IOUtils.toByteArray(is);
	        byte[] encryptedBytes = ciph.doFinal(inputBytes);
	        IOUtils.write(encryptedBytes, os);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
	    os.close();
    }
    
    /**
     * Decrypts a whole file and decodes the plaintext as a bitmap. Every listed exception is
     * swallowed, so null means the file could not be read, decrypted or decoded.
     */
    static public Bitmap decryptBitmap(File image) {
    	Bitmap bit = null;
        Key key = new SecretKeySpec(mailFinger, ALGORITHM);
        try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
	    	cipher.init(Cipher.DECRYPT_MODE, key);
	        byte[] inputBytes = FileUtils.readFileToByteArray(image);
	        byte[] outputBytes = cipher.doFinal(inputBytes);
	        bit = BitmapFactory.decodeByteArray(outputBytes, 0, outputBytes.length);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException  e) {}
        return bit;
    }
    
    /**
     * Works like decryptBitmap but reads from a stream. Setup and I/O exceptions are thrown to the
     * caller, and only padding or block-size errors, such as those from a wrong key or damaged
     * data, give null.
     */
    static public Bitmap decrypt(FileInputStream is) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    	Bitmap bit = null;
        Key key = new SecretKeySpec(mailFinger, ALGORITHM);
        try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
	    	cipher.init(Cipher.DECRYPT_MODE, key);
	        byte[] inputBytes = IOUtils.toByteArray(is);
	        byte[] outputBytes = cipher.doFinal(inputBytes);
	        bit = BitmapFactory.decodeByteArray(outputBytes, 0, outputBytes.length);
		} catch (BadPaddingException | IllegalBlockSizeException e) {}
        return bit;
    }
    /**
     * Returns a new bitmap from Bitmap.createBitmap, which is mutable, holding the same pixels,
     * and passes the bytes through a file-backed memory map. Calls that use the same cache
     * directory share temp.tmp, so they must not run at the same time. If copying fails before the
     * new bitmap is made, the original imgIn is returned.
     */
    public static Bitmap convertToMutable(Bitmap imgIn, File cache) {
        //this is the file going to use temporally to save the bytes. 
        // This file will not be a image, it will store the raw image data.
        File file = new File(cache, "temp.tmp");
        RandomAccessFile randomAccessFile = null;
        try {
            //Open an RandomAccessFile
            randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // rowBytes times height covers the full pixel buffer, row padding included, which is
            // what copyPixelsToBuffer writes. For example, 100x50 ARGB_8888 has 400 row bytes, so
            // the map is 20000 bytes.
            MappedByteBuffer map = channel.map(MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);

            //Create a new bitmap to load the bitmap again.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer left the position at the end of the written bytes, so the buffer
            // is rewound before the same bytes are read back.
            map.position(0);
            //load it back from temporary 
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            file.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(randomAccessFile);
            // Deleting again in finally removes the temp file even when a copy step throws. After
            // a successful run, the file is already gone and this call just returns false.
            file.delete();
        }
        return imgIn;
    }
    
    /**
     * The manufacturer must match exactly, and the model must be Kindle Fire or start with KF.
     */
    public static boolean isKindleFire() {
    	return Build.MANUFACTURER.equals("Amazon") 
          && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }
    
    /**
     * Turns both pixel sizes into dp by dividing by density and returns the smaller, so
     * orientation does not matter: 1080x1920 at density 3 gives min(360, 640) = 360.
     */
    public static int getSmallestWidth(Context context) {
    	DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
    	int smallestWidth1 = (int) (outMetrics.widthPixels / outMetrics.density);
    	int smallestWidth2 = (int) (outMetrics.heightPixels / outMetrics.density);
    	return Math.min(smallestWidth1, smallestWidth2);
    }
    
    /**
     * Gives the physical diagonal from pixels divided by the dpi of each axis. For example,
     * 1080/480 = 2.25 and 1920/480 = 4 inches give about 4.59. Any failure returns 0.
     */
    public static double getScreenInches(Context context) {
    	double screenInches = 0d;
    	try {
    		 DisplayMetrics dm = context.getResources().getDisplayMetrics();
    		 float screenWidth = dm.widthPixels / dm.xdpi;
    		 float screenHeight = dm.heightPixels / dm.ydpi;
    		 screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
    	} catch (Throwable t) {}
    	return screenInches;
    }
    
    /**
     * True when w/h is nearer 16:9 than 4:3. The midpoint of 1.333 and 1.778 is about 1.556, so
     * 1280x800 (1.6) counts as wide and 1024x768 does not. Portrait sizes, with ratios below 4:3,
     * always give false.
     */
    public static boolean isWide(int w, int h) {
    	float ratio = (float) w / (float) h;
    	float ratio4_3 = 4f/3f;
    	float ratio16_9 = 16f/9f;
    	
    	float diff43 = Math.abs(ratio - ratio4_3);
    	float diff169 = Math.abs(ratio - ratio16_9);
    	
    	return diff43 > diff169;
    }
}
