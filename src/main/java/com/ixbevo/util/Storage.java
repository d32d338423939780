/*
 * Static helpers for Android storage: opening, copying and reading bundled assets, and building
 * paths under internal, external and cache folders. init must be called first, because the asset
 * readers use the stored context without checking for null. getAssetCopy extracts an asset into a
 * folder named after the app version code, and housekeep deletes the copy folders of other
 * versions. getFile with a RootFolder takes its context from the application class instead.
 */
package com.ixbevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixbevo.ereader.HkejApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

// ====================================================================================================
public class Storage {
    public static enum RootFolder {
        External, ExternalCache, Internal, UserPref;
    }

    // ----------------------------------------------------------------------------------------------------
    private static Context context;

    // --------------------------------------------------------------------------------------------
    public static void copyAssetToFile(String assetFileName, File toFile)
            throws IOException {

        // A null target is ignored quietly instead of throwing.
        if (toFile == null){
            return;
        }
        InputStream input = null;
        FileOutputStream output = null;

        try {
            File dir = toFile.getParentFile();
            // Creates missing parent folders first, because FileOutputStream cannot create them.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create directory: " + dir);
            }

            // calling open with Android asset file name with a leading / is bad
            if(assetFileName.startsWith("/")){
                assetFileName = assetFileName.substring(1);
            }
            // The asset is opened through the stored context, so this fails if init was never
            // called.
            input = context.getResources().getAssets().open(assetFileName);
            output = new FileOutputStream(toFile);

            IoUtil.transfer(input, output);

        } finally {
            // Both streams are closed separately, so a failure closing one still lets the other
            // close.
            if (output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close file " + toFile, e);
                }
            }
            if (input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + assetFileName, e);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public static File getAssetCopy(String assetPath) {
        if (assetPath.startsWith("bundle://")) {
            URI uri = TypeUtil.toURI(assetPath);
            assetPath = uri.getPath();
        } else if (assetPath.startsWith("file://" + "/android_asset/")) {
            // TODO: have better URL handling
            URI uri = TypeUtil.toURI(assetPath);
            assetPath = uri.getPath();
            // strip the leading "/android_asset/"
            assetPath = assetPath.substring(15);
        }
        File parent = getAssetCopyFolder();
        // The copy mirrors the asset path under AssetsCopy/v<versionCode>, so each app version
        // gets fresh copies.
        File copied = new File(parent, assetPath);
        // An existing file is returned unchecked; a failed copy deletes what it wrote, so that is
        // never a partial one.
        if (copied.exists()) {
            return copied;
        } else {
            try {
                copyAssetToFile(assetPath, copied);
            } catch (IOException e) {
                e.printStackTrace();
                // Deletes whatever was written so far, so a later call retries the copy instead of
                // returning a broken file.
                copied.delete();
                return null;
            }
            return copied;
        }
    }

    // --------------------------------------------------------------------------------------------
    private static File getAssetCopyFolder() {
        // Named by the app version code, which is the folder housekeep keeps.
        return getFile("AssetsCopy/v" + UIUtil.getAppVersionCode(context));
    }

    // --------------------------------------------------------------------------------------------
    public static String getAssetFileUrl(final String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        } else {
            return "file:///android_asset" + (assetPath.startsWith("/") ? "" : "/") + assetPath;
        }
    }

    // --------------------------------------------------------------------------------------------
    public static synchronized File getDir(String path, boolean autoCreate, RootFolder rootFolder) {
        File dir = getFile(path, rootFolder);
        if (dir == null) {
            return null;
        } else {
            if (autoCreate && !dir.exists()) {
                // The result of mkdirs is not checked, so the returned folder may still not exist.
                dir.mkdirs();
            }
            return dir;
        }
    }

    // --------------------------------------------------------------------------------------------
    public static synchronized File getDirForAppData(){
        // Resolves to the App folder under internal files storage and creates it when missing.
        return getDir("App", true, RootFolder.Internal);
    }

    // --------------------------------------------------------------------------------------------
    public static synchronized File getFile(String path) {
        // Uses the context from init, unlike the RootFolder overload; it returns null before init.
        if (context == null) {
            return null;
        }
        File dir = context.getFilesDir();
        if (dir == null){
            return null;
        }
        return new File(dir, path);
    }

    // --------------------------------------------------------------------------------------------
    public static synchronized File getFile(String path, RootFolder rootDir) {
        // Resolves against the application context from HkejApplication, not the one given to
        // init. It returns null until that context is available. External storage also gives
        // null while none is mounted; UserPref, like Internal, is under the files folder.
        File dir;
        Context context = HkejApplication.getAppContext();
        if (context == null) {
            return null;
        }

        if (rootDir == RootFolder.External) {
            dir = context.getExternalFilesDir(null);
        } else if (rootDir == RootFolder.ExternalCache) {
            dir = context.getExternalCacheDir();
        } else {
            dir = context.getFilesDir();
        }

        if (dir == null) {
            return null;
        } else {
            return new File(dir, path);
        }
    }

    // --------------------------------------------------------------------------------------------
    public static synchronized File getTempFile(String prefix, String suffix) {
        if(context == null){
            return null;
        }
        File result = null;
        File tempDir = context.getCacheDir();

        // File.createTempFile requires a prefix of at least three characters; "app" meets that,
        // and a null suffix becomes ".tmp".
        if (prefix == null) {
            prefix = "app";
        }
        try {
            result = File.createTempFile(prefix, suffix, tempDir);
        } catch (IOException e) {
            // A creation failure is logged and gives null instead of throwing.
            Log.e("HKEJ", "Failed to create temporary file with prefix '" + prefix +
                    "', suffix '" + suffix + "' on temporary directory '" + tempDir + "'", e);
        }

        return result;
    }

    // --------------------------------------------------------------------------------------------
    public static boolean hasExternalStorage() {
        // Checks the context from init and counts storage as present only when Android returns an
        // external files folder.
        return (context != null && context.getExternalFilesDir(null) != null);
    }

    // --------------------------------------------------------------------------------------------
    // deletes older assets copies
    public static void housekeep() {
        File current = getAssetCopyFolder();
        // Every sibling of the current copy folder under AssetsCopy is removed, files included.
        File parent = current.getParentFile();

        // listFiles gives null when the parent is not a readable folder, and then nothing is
        // deleted.
        File[] folders = parent.listFiles();
        if (folders != null){
            for (File f : folders) {
                if (!f.equals(current)) {
                    IoUtil.deleteFile(f);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public static void init(Context c){
        Storage.context = c;
    }

    // --------------------------------------------------------------------------------------------
    public static void readAsset(final String assetPath, final Data dest,
            final IoUtil.ProgressCallback callback) throws IOException {

        // Null arguments return silently, while an asset that cannot be opened or read throws
        // IOException to the caller.
        if (assetPath == null || dest == null)
            return;

        InputStream inputStream = null;
        String path = assetPath;

        try {
            // AssetManager paths are relative, so one leading slash is removed before opening.
            if(assetPath.startsWith("/")){
                path = assetPath.substring(1);
            }

            inputStream = context.getResources().getAssets().open(path);
            dest.copyContent(inputStream, callback);

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + path, e);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public static Bitmap readAssetBitmap(String assetPath) {

        if (assetPath == null)
            return null;

        Bitmap bitmap = null;
        InputStream inputStream = null;
        String path = assetPath;

        try {
            if(assetPath.startsWith("/")){
                path = assetPath.substring(1);
            }

            inputStream = context.getResources().getAssets().open(path);
            // decodeStream returns null for data it cannot decode, so callers get null for both
            // unreadable and undecodable assets.
            bitmap = BitmapFactory.decodeStream(inputStream);

        } catch (IOException e) {
            Log.e("HKEJ", "Failed to read asset file " + path, e);
            bitmap = null;
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + path, e);
                }
            }
        }

        return bitmap;
    }

    // --------------------------------------------------------------------------------------------
    public static byte[] readAssetBytes(String assetPath) throws IOException {

        if (assetPath == null)
            return null;

        InputStream inputStream = null;
        String path = assetPath;

        try {
            if(assetPath.startsWith("/")){
                path = assetPath.substring(1);
            }

            inputStream = context.getResources().getAssets().open(path);
            // The bytes are computed before the finally block closes the stream, so the returned
            // array is complete.
            return IoUtil.toBytes(inputStream);

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + path, e);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public static String readAssetString(String assetPath) throws IOException {

        if (assetPath == null)
            return null;

        InputStream inputStream = null;
        String path = assetPath;

        try {

            if(assetPath.startsWith("/")){
                path = assetPath.substring(1);
            }

            inputStream = context.getResources().getAssets().open(path);
            // Decoded as UTF-8 whatever the platform default charset is.
            return IoUtil.read(inputStream, "UTF-8");

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + path, e);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public static Properties readAssetXmlProperties(String assetPath) {

        if (assetPath == null)
            return null;

        Properties pros = null;
        InputStream inputStream = null;
        String path = assetPath;

        try {

            if(assetPath.startsWith("/")){
                path = assetPath.substring(1);
            }

            inputStream = context.getResources().getAssets().open(path);
            pros = new Properties();
            // Expects the Java XML properties format. A malformed file throws
            // InvalidPropertiesFormatException, a subclass of IOException, so it also ends in
            // null.
            pros.loadFromXML(inputStream);

        } catch (IOException e) {
            Log.e("HKEJ", "Failed to read asset file " + path, e);
            pros = null;
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("HKEJ", "Failed to close asset file " + path, e);
                }
            }
        }

        return pros;
    }

    // --------------------------------------------------------------------------------------------

}
