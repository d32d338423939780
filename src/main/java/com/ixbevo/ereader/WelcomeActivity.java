/*
 * Splash screen that loads the app config and schedules the main screen. It takes a book id from
 * the launch URI's first path segment. Online, it fetches the config through APIManager and also
 * saves a raw copy; offline, or when the request fails, it reads the saved or bundled copy. Once
 * config arrives, getURLContent tasks on the thread-pool executor download the category icon zip
 * and each tutorial zip; each finished download is unzipped into the folder it was saved in. Five
 * seconds after creation it opens MainActivity, passing the book id, unless the activity has been
 * destroyed by then.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.Network.APIManager;
import com.ixbevo.util.IoUtil;
import com.ixbevo.util.Log;
import com.ixbevo.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends Activity {

    private HkejApplication hkejApp;
    /**
     * "x" marks that no book id came with the launch URI.
     */
    private String bookId="x";
    /**
     * Holds the delayed opening of the main screen, which is dropped when the user backs out of the splash.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        hkejApp = HkejApplication.getInstance();
        hkejApp.setMemoryState(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        if(action != null){
            intent.getAction();
        }

        Uri uri = getIntent().getData();
        if(uri != null){

            String scheme = uri.getScheme();
            String host = uri.getHost();


            List<String> params = uri.getPathSegments();
            if(params.size()>0){
                // For a data URI with the path "/123/page", the book id becomes "123".
                bookId = params.get(0);
            }

        }

        Callback<AppConfig> callBackConfig = new Callback<AppConfig>() {

            @Override
            public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {
                // An error status comes with no body: the request failed.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                // The config must be stored first, because the lines below read the icon URL and
                // tutorial list back from CoreData.
                CoreData.setConfigData(response.body());

                // The icon zip URL comes from the first app entry in the config.
                String zipfileurl =  CoreData.getAppJson().get(0).iconURL;



                // The icon zip is saved as categoryicon.zip under Config.categoryPath and unpacked
                // into that path's folder once the download ends.
                new getURLContent(zipfileurl, Config.categoryPath + "categoryicon" + ".zip",0,"UPDATE_Category").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                for(AppConfig.MoreInfo moreInfo:CoreData.getMoreInfoJson()){
                    if(!moreInfo.url.equals("")){
                        // Only non-empty URLs whose text after the last dot is ".zip" are
                        // downloaded.
                        if (moreInfo.url.substring(moreInfo.url.lastIndexOf(".")).equals(".zip")){
                            // Codes that resolve outside Config.dir, such as "../x", or to
                            // Config.dir itself, such as "" or ".", are skipped, so writes stay in
                            // a subfolder.
                            if (!isInsideDir(Config.dir.toString(), moreInfo.code)) {
                                Log.w("HKEJ", "Skipping download for code " + moreInfo.code);
                                continue;
                            }
                            String zipPath=Config.dir.toString()  +"/"+moreInfo.code+"/";

                            Config.dirChecker(moreInfo.code);

                            // Each tutorial lands at dir/code/code.zip and is unpacked into
                            // dir/code/.
                            new getURLContent(moreInfo.url, zipPath+moreInfo.code+".zip",0,"DOWNLOAD_Tutorial").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<AppConfig> call, Throwable t) {
                // As offline, the app goes on with the config saved last, or the bundled one.
                loadSavedConfig();
            }
        };

        // Online, the same config URL is fetched twice: once to parse now, and once saved raw as
        // econfig.json for loadSavedConfig on later offline starts.
        if (Network.isConnected()) {
            APIManager.getSharedInstance().getConfigJson(callBackConfig, "https://config.example/ereader/prd/config_android.json");
            new getURLContent("https://config.example/ereader/prd/config_android.json", Config.categoryPath + "econfig" + ".json",0,"DOWNLOAD_Config").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            loadSavedConfig();
        }


        // init copies bookId into the Runnable's own field at scheduling time, so the extra uses
        // the id found above.
        handler.postDelayed(new Runnable() {
            String bookId;
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                // Only an id taken from the URI is passed on as the bookid extra.
                if(bookId!="x"){
                    intent.putExtra( "bookid", bookId );
                }
                startActivity(intent);

                // Finishing the splash keeps Back from returning to it from the main screen.
                WelcomeActivity.this.finish();
            }
            public Runnable init(String bookid) {
                this.bookId = bookid;
                return this;
            }
        }.init(bookId), 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Backing out of the splash ends it: the main screen is not opened after that.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the config that the last online start saved, or the one bundled with the app if none was
     * saved yet: offline, and online when the config request fails.
     */
    private void loadSavedConfig() {
        File tempJsonFile = new File(Config.categoryPath + "econfig" +".json");
        if(tempJsonFile.exists()){
            try {
                File f = new File(Config.categoryPath + "econfig" +".json");
                FileInputStream stream = new FileInputStream(f);
                String jstring =" ";
                try {
                    FileChannel fc = stream.getChannel();
                    // The whole saved file is mapped and decoded with the device's default charset
                    // before parsing.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    jstring = Charset.defaultCharset().decode(bb).toString();

                }
                finally {
                    stream.close();
                }
                CoreData.setConfigData(new Gson().fromJson(jstring, AppConfig.class));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            try {
                // Fall back to the config bundled with the app
                InputStream is = getAssets().open("econfig.json");
                // available() is used as the asset's size, and the whole asset is read in one
                // call.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String json = new String(buffer);
                CoreData.setConfigData(new Gson().fromJson(json, AppConfig.class));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads one URL to the file at dest off the main thread, then unzips it on the main
     * thread; pos and act are stored but not read.
     */
    public class getURLContent extends AsyncTask<String,String,String> {

        private String url;
        private String dest;
        private Integer pos;
        private String act;

        public getURLContent(String url,String dest,Integer pos,String act){
            this.url = url;
            this.dest = dest;
            this.pos = pos;
            this.act = act;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL downloadUrl = new URL(url);
                URLConnection connection = downloadUrl.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                InputStream input = connection.getInputStream();

                // Output stream to write file
                OutputStream output = new FileOutputStream(dest);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Errors are only logged; onPostExecute still runs and unzips whatever file exists
                // at dest.
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }
        /**
         * Runs on the main thread, so the unzip in decompress runs there too.
         */
        protected void onPostExecute(String result) {
            if(new File(dest).exists()){
                try {
                    decompress(dest);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Unzips into the shared Config.inflatePath folder, then moves the result into the zip's own
     * folder, falling back to a copy when the rename fails. The inflate folder is deleted
     * afterwards whether or not the unzip succeeded.
     */
    private void decompress(String path) throws IOException{

        File mz =  new File(path);
        File dir_inflate = new File(Config.inflatePath);
        // The destination is the zip path up to and including its last "/": ".../code/code.zip"
        // gives ".../code/".
        File dir_dest = new File(path.substring(0,path.lastIndexOf("/")+1));

        boolean success = IoUtil.unzip(new FileInputStream(path), dir_inflate);

        if(success){
            File parent = dir_inflate.getParentFile();
            // Makes sure the inflate folder's parent exists before the rename.
            if (!parent.isDirectory()) {
                boolean ok = parent.mkdirs();
                if (!ok) {
                    Log.w("HKEJ", "Failed to create folder " + parent);
                }
            }

            Log.v("HKEJ", "Moving contents to " + dir_dest);
            boolean successMove = dir_inflate.renameTo(dir_dest);
            if (!successMove) {
                Log.w("HKEJ", "Failed to move folder " + dir_inflate + " to " + dir_dest + ", trying to copy to it");
                IoUtil.copyFileOrDir(dir_inflate, dir_dest);
            }
        }

        IoUtil.deleteFile(dir_inflate); // Clean up inflate dir

    }

    /**
     * Canonical paths resolve ".." and links, so this is true only for a strict descendant: with
     * base "/a", name "b" passes, while "../c" resolves to "/c" and "" resolves to "/a" itself, so
     * both fail. Failure to resolve also returns false.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(baseDir + "/" + name).getCanonicalFile();
            return !target.equals(base) && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadIcon() {

    }

    private void downloadConfigFile() {

    }

}
