/*
 * Static helpers that turn raw bytes, image files or resource ids into Bitmaps through
 * BitmapFactory, and that read only an image's width and height to judge whether data is a
 * decodable image. The three decode methods can ask for ARGB_8888 pixels. When they don't, the
 * options stay null and BitmapFactory uses its default config. The isImage overloads are built on
 * the matching getImageSize overloads, and the String overload hands its path to the File
 * overload. Bad input and decode failures come back as null or false rather than as exceptions.
 */
package com.ixbevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtil {
	public static Bitmap decodeData(byte[] data, boolean useARGB_8888) {
		if (data == null)
			return null;
		BitmapFactory.Options options=null;
		if (useARGB_8888) {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		// decodeByteArray returns null when the bytes are not a supported image format, so callers
		// must handle null even when data is non-null.
		return BitmapFactory.decodeByteArray(data, 0, data.length,options);
	}

    public static Bitmap decodeImage(File imageFile, boolean useARGB_8888) {
        if (imageFile==null || !imageFile.isFile())
            return null;

        BitmapFactory.Options options=null;
        if (useARGB_8888) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        FileInputStream fis = null;
        try {
            fis= new FileInputStream(imageFile);
            // Any exception while opening or decoding is logged and turned into null. The finally
            // block closes the stream on the success path and on the failure path.
            return BitmapFactory.decodeStream(fis, null, options);
        }
        catch ( Exception e) {
            Log.e("HKEJ","Failed to decode image",e);
            return null;
        }
        finally {
            if ( fis!=null )
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

	public static Bitmap decodeResource(int resId, boolean useARGB_8888) {
		BitmapFactory.Options options=null;
		if (useARGB_8888) {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		return BitmapFactory.decodeResource(UIUtil.getResources(),resId,options);
	}

	public static Point getImageSize(byte[] data) {
		if ( data==null || data.length==0 )
			return null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
		// allocating pixels, so this stays cheap even for large images. Undecodable data leaves
		// both sizes non-positive, and the check below turns that into null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data,0,data.length,options);
		return options.outWidth>0 && options.outHeight>0 ? new Point(options.outWidth,options.outHeight) : null;
	}

	public static Point getImageSize(File file) {
		if ( file==null || !file.isFile() )
			return null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        FileInputStream fis = null;
        try {
	        fis = new FileInputStream(file);
		    BitmapFactory.decodeStream(fis, null, options);
		    // This uses the same bounds-only decode as the byte overload. A stream that cannot be
		    // opened or read lands in the catch, and the finally closes it whatever happens.
		    return options.outWidth>0 && options.outHeight>0 ? new Point(options.outWidth,options.outHeight) : null;
        }
        catch ( Exception e) {
            Log.w("HKEJ","!!! Failed to decode image",e);
            return null;
        }
        finally {
            if ( fis!=null )
                try { fis.close(); }
                catch (IOException e) { Log.w("HKEJ","!!! Failed to close image file",e); }
        }
	}

	public static Point getImageSize(String filePath) {
		if ( filePath==null || filePath.length()==0 )
			return null;
		return getImageSize(new File(filePath));
	}

	public static boolean isImage(byte[] data) {
		Point size = getImageSize(data);
		// A null size, for example from empty data or bytes that are not an image, yields false.
		// The positive checks repeat what getImageSize already guarantees.
		return size!=null && size.x>0 && size.y>0;
	}

	public static boolean isImage(File file) {
		Point size = getImageSize(file);
		return size!=null && size.x>0 && size.y>0;
	}

	public static boolean isImage(String filePath) {
		Point size = getImageSize(filePath);
		return size!=null && size.x>0 && size.y>0;
	}
}
