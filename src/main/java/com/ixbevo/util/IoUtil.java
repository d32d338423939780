/*
 * Static helpers for file and stream I/O: copying and concatenating files, reading and writing
 * text and bytes, gunzipping, unzipping, measuring and walking directory trees, and fetching
 * bundle, file or HTTP URLs. Most copy paths end in one of the two transfer methods, which move 64
 * KB chunks while holding a lock on the input stream; the callback variant reports each chunk to a
 * ProgressCallback and stops once it reports cancelled. download writes the content into a
 * caller-supplied Data, retries network attempts up to a limit, and returns an HttpResponse
 * holding the status and headers of the last attempt. The tree walks share a TaskStatus whose
 * cancelled flag is checked before each child, so setting it ends a walk early with a partial
 * result. Failures while closing streams are logged under one tag and never thrown.
 */
package com.ixbevo.util;

import android.os.StatFs;

import com.ixbevo.exception.HkejNoNetworkException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.NameValuePair;

public class IoUtil {
    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = "HKEJ";

    /**
     * Connect timeout in milliseconds (12000 is 12 seconds), applied to each network attempt in
     * download; it is a mutable public static, so a new value affects every later call, and no
     * read timeout is set here.
     */
    public static int HTTP_CONNECTION_TIMEOUT = 12000;

    /**
     * Result of download: url is the URL as passed in, not the one with appended query parameters;
     * status and headers come from the last network attempt; data is the same Data the caller
     * supplied; cancelled is set when the progress callback reported cancellation.
     */
    public static class HttpResponse {
        public URL url;
        public int status;
        public Data data;
        public Map<String,List<String>> headers;
        public boolean cancelled;

        public HttpResponse(URL url) {
            this.url = url;
        }

        public List<String> getHeaderValues(String name) {
            // The headers map is only set once an HTTP response arrives; a file or bundle URL, or
            // attempts that all failed, leave it null, and so no header.
            if (headers == null) {
                return null;
            }
            // Linear scan that returns the values of the first entry whose key matches name under
            // StringUtil.equals with its flag set to true.
            for (Map.Entry<String,List<String>> entry : headers.entrySet()) {
                if (StringUtil.equals(name, entry.getKey(), true)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        public String getContentType() {
            List<String> values = getHeaderValues("Content-Type");
            // When a header repeats, the last value wins; a missing header or an empty value list
            // gives null.
            return (values == null || values.size() == 0) ? null : values.get(values.size() - 1);
        }

        /**
         * Builds the text put into the error message for a non-2xx/3xx status and into the give-up
         * log line of download.
         */
        public String debugInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("URL: ").append(url);
            if (headers != null) {
                for (Map.Entry<String,List<String>> entry : headers.entrySet()) {
                    sb.append("Header ").append(entry.getKey()).append(": ").append(StringUtil.join(", ", entry.getValue())).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Concatenate multiple files into one (non-recursive).
     *
     * @param outputFile file to output
     * @param inputFiles files to combine
     * @param append true to append output file instead of overwriting
     */
    public static void concatFiles(File outputFile, List<File> inputFiles,
                                   boolean append, final ProgressCallback progressCallback) throws IOException {
        if (outputFile == null || inputFiles == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile, append);
            // the running total of all the input files so far
            final long[] aggregatedLength = {0};
            for (File f : inputFiles) {
                ProgressCallback c = null;
                if (progressCallback != null) {
                    // A fresh wrapper is made per input file. It reports onStart with -1 because
                    // the combined length is not known, and the running total of all the files.
                    c = new ProgressCallback() {
                        @Override
                        public void onStart(long length) {
                            progressCallback.onStart(-1);
                        }

                        @Override
                        public boolean isCancelled() {
                            return progressCallback.isCancelled();
                        }

                        @Override
                        public void onProgress(long currentBytes, long totalBytes) {
                            // transfer passes the chunk size and a per-file total, so the wrapper
                            // drops that total and substitutes the cross-file one: for a 100 KB
                            // file then a 30 KB file read in 64 KB chunks, the totals reported are
                            // 65536, 102400, then 133120.
                            aggregatedLength[0] += currentBytes;
                            progressCallback.onProgress(currentBytes, aggregatedLength[0]);
                        }
                    };
                }
                // read closes only the input file, so the shared output stream stays open for the
                // next file and is closed once, in the finally block.
                read(f, fos, c);
            }

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file: "  + outputFile, e);
                }
            }
        }
    }

    /**
     * Copies recursively, mirroring directories by creating them on the destination side and
     * copying each file's bytes through transfer; an existing destination file is truncated and
     * overwritten. Despite the log text, the source is left in place; moveFolderContents does the
     * deletion afterwards.
     */
    public static void copyFileOrDir(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdirs();
            }
            String[] fileNames = src.list();
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                File srcFile = new File(src, fileName);
                File destFile = new File(dest, fileName);
                copyFileOrDir(srcFile, destFile);
            }
        } else {
            Log.d(TAG, "Moving " + src + " to " + dest);
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);
            try {
                transfer(in, out);
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file: " + src, e);
                }

                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file: " + dest, e);
                }
            }
        }
    }

    /**
     * Returns true when the file is null or already absent. A directory's children are removed
     * first because File.delete only removes empty directories; the first failure stops the walk
     * and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Empties a directory but keeps the directory itself; the result of each deleteFile call is
     * ignored, so a failed child does not stop the others.
     */
    public static void deleteFolderContents(File dirPath) {
        if (dirPath == null || !dirPath.isDirectory()) {
            return;
        }
        String[] fileList = dirPath.list();
        if (fileList != null) {
            for (String name : fileList) {
                File child = new File(dirPath, name);
                deleteFile(child);
            }
        }
    }

    /**
     * Convenience form that collects the content into a new Data without a target file and returns
     * the bytes that Data holds once the download finishes.
     */
    public static byte[] download(URL url, int retries) throws Exception {
        Data data = new Data();
        // This makes up to retries attempts with GET and no headers, form parameters or progress
        // callback.
        download("GET", url, null, null, data, retries, null);
        return data.getBytes();
    }

    public static HttpResponse download(String method, URL url, Map<String,String> headers, List<NameValuePair> formParams,
                                        Data data, int maxAttempts, ProgressCallback progressCallback) throws Exception {

        // For bundle and file URLs, the content is read once, with no network check or retry, and
        // exceptions from Storage or Data propagate unchanged; for any other scheme, up to
        // maxAttempts HTTP attempts are made into the same response.
        if (url == null) {
            throw new InvalidParameterException("URL must be specified");
        }
        // Kept outside the branches so the final error message names the URL actually requested,
        // including any query parameters added below.
        URL actualUrl = url;
        HttpResponse response = new HttpResponse(url);
        response.data = data;
        // The parent directories of the target file are created before any source is read, so Data
        // can open the file for writing.
        if (data != null && data.file != null) {
            data.file.getParentFile().mkdirs();
        }
        Exception exception = null;
        int attempts = 0;
        if ("bundle".equals(url.getProtocol())) {
            String path = url.getPath();
            Storage.readAsset(path, data, progressCallback);
        } else if ("file".equals(url.getProtocol())) {
            String path = url.getPath();
            if (path.startsWith("/android_asset/")) {
                Storage.readAsset(path.substring("/android_asset/".length()), data, progressCallback);
            } else {
                if (data != null) {
                    data.copyContent(new File(path), progressCallback);
                }
            }
        } else {
            if (method == null) {
                method = "GET";
            }
            // POST sends the form parameters in the body later on; for any other method with
            // parameters, HttpUtil.appendParameters builds the URL that is requested instead.
            if ("POST".equalsIgnoreCase(method) || formParams == null) {
                actualUrl = url;
            } else {
                actualUrl = HttpUtil.appendParameters(url, formParams);
            }
            HttpURLConnection urlConnection = null;
            // The post-increment makes attempts count the tries: with maxAttempts 3 the body runs
            // with attempts 1, 2 and 3. With maxAttempts 0 or less, no request is made, exception
            // stays null, and the response comes back with status 0 and no error.
            while (attempts++ < maxAttempts) {
                // This check sits outside the try, so a lost connection is thrown to the caller at
                // once rather than being counted as a failed attempt and retried.
                if (!Network.isConnected()) {
                    //if not connected, throw exception & get out
                    throw new HkejNoNetworkException();
                }
                try {
                    urlConnection = (HttpURLConnection) actualUrl.openConnection();
                    urlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
                    urlConnection.setRequestMethod(method);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            urlConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // The form content type is only added when the caller gave none; containsKey
                    // is case-sensitive, so a caller key spelled content-type does not stop it.
                    // HttpUtil.post receives the connection before connect is called.
                    if ("POST".equalsIgnoreCase(method) && formParams != null && formParams.size() > 0) {
                        if (headers == null || !headers.containsKey("Content-Type")) {
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }
                        HttpUtil.post(urlConnection, formParams);
                    } else if ("HEAD".equalsIgnoreCase(method)) {
                        // For HEAD, Accept-Encoding is sent as an empty value unless the caller
                        // supplied one.
                        if (headers == null || !headers.containsKey("Accept-Encoding")) {
                            urlConnection.setRequestProperty("Accept-Encoding", "");
                        }
                    }
                    urlConnection.connect();
                    // Status and headers are overwritten on every attempt, so after retries they
                    // reflect the last attempt only.
                    response.status = urlConnection.getResponseCode();
                    response.headers = urlConnection.getHeaderFields();
                    // Any 2xx or 3xx status counts as success; a HEAD response has no body to
                    // copy. Other statuses throw here, the catch below records the exception, and
                    // the attempt counts as failed.
                    if (response.status >= 200 && response.status <= 399) {
                        if (data != null && !"HEAD".equalsIgnoreCase(method)) {
                            data.copyContent(urlConnection, progressCallback);
                        }
                        // Clearing the exception left by an earlier failed attempt is what lets
                        // the loop end on this success.
                        exception = null;
                    } else {
                        throw new Exception("Error HTTP response: " + response.status + ". " + response.debugInfo());
                    }
                } catch (Exception e) {
                    exception = e;
                    // With maxAttempts 3, a failure on attempt 1 logs Retrying (1/3), and a
                    // failure on attempt 3 logs Giving up with the response details.
                    Log.e(TAG, "Failed to download " + actualUrl + " " + (attempts < maxAttempts ? (". Retrying (" + (attempts) + "/" + maxAttempts + ")") : (". Giving up. Response: " + response.debugInfo())), e);
                }
                // Cancellation is checked after every attempt, successful or not; a cancelled
                // download stops retrying, and the final check below then throws nothing.
                response.cancelled = progressCallback != null && progressCallback.isCancelled();
                if (response.cancelled) {
                    // download cancelled, stop retrying
                    break;
                }
                if (exception == null) {
                    break;
                }
            }
        }
        // Only a network download can reach here with an exception, after its last attempt failed;
        // the last exception is wrapped with the number of attempts made.
        if (!response.cancelled && exception != null) {
            throw new Exception("Failed to download " + actualUrl + " with " + attempts + " trials.", exception);
        }
        return response;
    }

    /**
     * Returns the total length of every file under the path. Each directory is always logged with
     * its total; individual files are logged only when debug is true.
     */
    public static long dumpDirStructure(File dirPath, boolean debug) {
        if (dirPath == null) {
            return 0l;
        }
        long size;
        if (dirPath.isFile()) {
            size = dirPath.length();
            if (debug) {
                Log.i(TAG, "File: " + dirPath.getAbsolutePath() + " " + descriptionForSize(size));
            }
            return size;
        }
        size = 0l;
        File[] children = dirPath.listFiles();
        if (children == null) {
            size = 0;
        } else {
            for (int i = 0; i < children.length; i++) {
                size += dumpDirStructure(children[i], debug);
            }
        }
        Log.i(TAG, "Dir : " + dirPath.getAbsolutePath() + " " + descriptionForSize(size));
        return size;
    }

    /**
     * Uses 1024-based steps: 1536 bytes is 1536 / 1024 = 1.5, passed to Util.formatDecimal with
     * one as its digits argument and given the suffix kb. Values below 1024 are formatted whole
     * with bytes; long values of 1024^6 and above fall to the eb branch.
     */
    public static String descriptionForSize(long bytes) {
        String result = null;
        if (bytes < 1024) {
            result = Util.formatDecimal(bytes, true, 0, null) + " bytes";
        } else if (bytes < 1024l * 1024l) {
            result = Util.formatDecimal((double) bytes / 1024, true, 1, null) + " kb";
        } else if (bytes < 1024l * 1024l * 1024l) {
            result = Util.formatDecimal((double) bytes / 1024 / 1024, true, 1, null) + " mb";
        } else if (bytes < 1024l * 1024l * 1024l * 1024l) {
            result = Util.formatDecimal((double) bytes / 1024 / 1024 / 1024, true, 1, null) + " gb";
        } else if (bytes < 1024l * 1024l * 1024l * 1024l * 1024l) {
            result = Util.formatDecimal((double) bytes / 1024 / 1024 / 1024 / 1024, true, 1, null) + " tb";
        } else if (bytes < 1024l * 1024l * 1024l * 1024l * 1024l * 1024l) {
            result = Util.formatDecimal((double) bytes / 1024 / 1024 / 1024 / 1024 / 1024, true, 1, null) + " pb";
        } else {
            result = Util.formatDecimal((double) bytes / 1024 / 1024 / 1024 / 1024 / 1024 / 1024, true, 1, null) + " eb";
        }
        return result;
    }

    /**
     * Mutable flag shared by the tree walks in this class; setting cancelled makes them return
     * whatever they have gathered so far.
     */
    public static class TaskStatus {
        public boolean cancelled;
    }

    /**
     * Calculate disk size (block size is generally more than file size)
     */
    public static long getFileDiskSize(File file, long blockSize, TaskStatus taskStatus) {
        // blockSize must be positive, since a zero block size throws ArithmeticException on the
        // remainder. Directories add no size of their own, only the sum of their children.
        if (taskStatus != null && taskStatus.cancelled) {
            return 0;
        }
        if (file == null) {
            return 0;
        }
        long size = 0;
        if (file.isFile()) {
            size = file.length();
            // If file size is not a multiple of block size, round up to the next full block
            long mod = size % blockSize;
            if (mod > 0) {
                // With blockSize 4096 and a 5000-byte file, mod is 904, so the size becomes 5000 -
                // 904 + 4096 = 8192, which is two whole blocks.
                size = size - mod + blockSize;
            }
        } else {
            File[] list = file.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (taskStatus != null && taskStatus.cancelled) {
                        break;
                    }
                    size += getFileDiskSize(list[i], blockSize, taskStatus);
                }
            }
        }
        return size;
    }

    public static long getFileDiskSize(File file, TaskStatus taskStatus) {
        if (file == null) {
            return 0;
        }
        if (!file.exists()) {
            return 0;
        }
        // Takes the block size of the filesystem that holds the file and applies it to every entry
        // beneath it.
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long blockSize = statFs.getBlockSize();
        return getFileDiskSize(file, blockSize, taskStatus);
    }

    /**
     * Calculate file size (max might be smaller than disk size)
     */
    public static long getFileSize(File file, TaskStatus taskStatus) {
        // Sums file lengths, recursing into subdirectories without rounding to blocks; a
        // cancellation part way through returns the partial sum.
        if (taskStatus != null && taskStatus.cancelled) {
            return 0;
        }
        if (file == null) {
            return 0;
        }
        long size = 0;
        if (file.isFile()) {
            size = file.length();
        } else {
            File[] list = file.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (taskStatus != null && taskStatus.cancelled) {
                        break;
                    }
                    if (list[i].isDirectory()) {
                        size += getFileSize(list[i], taskStatus);
                    } else {
                        size += list[i].length();
                    }
                }
            }
        }
        return size;
    }

    public static File getNonConflictingFile(File file) {
        if (file == null) {
            return null;
        }
        File parentDir = file.getParentFile();
        while (true) {
            // Only an existing regular file counts as a conflict; a directory with the same name
            // is returned as is.
            if (!file.isFile()) {
                break;
            } else {
                String name = file.getName();
                String extension = StringUtil.substringAfterLastOccurrenceOf(name, ".");
                if (extension != null) {
                    name = StringUtil.substringBeforeLastOccurrenceOf(name, ".");
                }
                int counter = 1;
                String counterText = StringUtil.substringAfterLastOccurrenceOf(name, "-");
                // A trailing run of digits after the last dash is taken as the counter, so an
                // existing report.pdf leads to report-1.pdf, and if that also exists, to
                // report-2.pdf rather than report-1-1.pdf.
                if (counterText != null && TypeUtil.areDigits(counterText)) {
                    name = StringUtil.substringBeforeLastOccurrenceOf(name, "-");
                    counter = TypeUtil.toInt(counterText, 0) + 1;
                }
                String newName = name + "-" + counter;
                if (extension != null) {
                    newName += "." + extension;
                }
                file = new File(parentDir, newName);
            }
        }
        return file;
    }

    /**
     * Gunzips a byte array in memory. The stream-to-stream inflate logs and swallows its own
     * errors, so corrupt input gives back the bytes decoded before the failure, possibly an empty
     * array, rather than null; null is only returned for null input or an exception outside that
     * call.
     */
    public static byte[] inflate(byte[] input, ProgressCallback progressCallback) {
        if (input == null) {
            return null;
        }
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(input);
            BufferedInputStream bis = new BufferedInputStream(bais);
            return inflate(bis, progressCallback);
        } catch (Exception e) {
            Log.e(TAG, "Inflate exception", e);
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close buffer", e);
                }
            }
        }

        return null;
    }


    /**
     * Buffers the decompressed output in memory; as with the byte-array form, a decode error
     * leaves a partial result instead of an exception.
     */
    public static byte[] inflate(BufferedInputStream bis, ProgressCallback progressCallback) {
        if (bis == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            inflate(bis, baos, progressCallback);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Inflate exception", e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close output stream", e);
                }
            }
        }

        return null;
    }

    /**
     * Treats the input file as gzip data, not a zip archive, and truncates dest before writing.
     * Only a failure to open either file is thrown; decode errors are logged inside the stream
     * form.
     */
    public static void inflate(File zipFile, File dest, ProgressCallback progressCallback) throws FileNotFoundException {
        if (zipFile == null || dest == null) {
            return;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(zipFile);
            fos = new FileOutputStream(dest);
            inflate(fis, fos, progressCallback);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file: " + zipFile, e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file: " + dest, e);
                }
            }
        }
    }

    public static void inflate(InputStream is, OutputStream os, ProgressCallback progressCallback) {
        if (is == null || os == null) {
            return;
        }
        GZIPInputStream gzipin = null;
        try {
            // GZIPInputStream checks the gzip header as it is built, so a non-gzip input fails
            // here and is only logged. Closing it in finally also closes the caller's input
            // stream.
            gzipin = new GZIPInputStream(is);
            transfer(gzipin, os, progressCallback);
        } catch (Exception e) {
            Log.e(TAG, "Inflate exception", e);
        } finally {
            if (gzipin != null) {
                try {
                    gzipin.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * Both directories must already exist, or nothing happens. Every child is copied before any is
     * deleted, so an exception during copying propagates before the deletion step and the source
     * stays intact; the source directory itself is kept, only emptied.
     */
    public static void moveFolderContents(File src, File dest) throws IOException {
        if (src == null || !src.isDirectory() || dest == null || !dest.isDirectory()) {
            return;
        }

        String[] children = src.list();
        if (children != null) {
            for (String name : children) {
                File srcFile = new File(src, name);
                File destFile = new File(dest, name);
                copyFileOrDir(srcFile, destFile);
            }
        }
        deleteFolderContents(src);
    }

    /**
     * Loads the whole file into memory.
     */
    public static byte[] read(File file) throws IOException {
        byte[] bytes = null;
        FileInputStream fis = new FileInputStream(file);
        try {
            bytes = toBytes(fis);
        } finally {
            fis.close();
        }
        return bytes;
    }

    /**
     * Only the input file is closed; the output stream belongs to the caller and stays open.
     */
    public static void read(File file, OutputStream os, ProgressCallback progressCallback) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            transfer(fis, os, progressCallback);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file: " + file, e);
                }
            }
        }
    }

    public static String read(InputStream inputStream) throws IOException {
        return read(inputStream, "UTF-8");
    }

    /**
     * Reads to end of stream in 10000-byte chunks and decodes all the bytes at once, so a
     * multi-byte character split between chunks still decodes correctly; the stream is not closed
     * here.
     */
    public static String read(InputStream inputStream, String encoding) throws IOException {
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[10000];

        while ((nRead = inputStream.read(data)) >= 0) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toString(encoding);
    }

    /**
     * Decodes the file as UTF-8 and closes it even when reading fails.
     */
    public static String readAsString(File file) throws IOException {
        String content = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            content = read(fis, "UTF-8");
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return content;
    }

    /**
     * Drains the stream into memory without closing it.
     */
    public static byte[] toBytes(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            transfer(is, baos);
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    public static byte[] toBytes(InputStream is, ProgressCallback progressCallback) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            transfer(is, baos, progressCallback);
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    /**
     * Holding the input stream's lock means two threads calling transfer on the same stream object
     * do not interleave chunks. The count is an int, so past Integer.MAX_VALUE bytes it wraps
     * negative.
     */
    public static int transfer(InputStream is, OutputStream os) throws IOException {
        int size = 0;
        if (is == null || os == null) {
            return size;
        }
        final int buffersize = 64 * 1024;
        final byte[] buffer = new byte[buffersize];
        synchronized (is) {
            int count;
            while ((count = is.read(buffer)) >= 0) {
                os.write(buffer, 0, count);
                size += count;
            }
        }
        os.flush();
        return size;
    }

    /**
     * Cancellation is polled before the first read and after each chunk is written; a cancelled
     * copy returns the bytes written so far without flushing. onProgress gets the chunk size and
     * the running total for this stream only, and onStart is never called here.
     */
    public static int transfer(InputStream is, OutputStream os, ProgressCallback progressCallback) throws IOException {
        int size = 0;
        if (is == null || os == null) {
            return size;
        }
        final int buffersize = 64 * 1024;
        final byte[] buffer = new byte[buffersize];
        synchronized (is) {
            if (progressCallback != null && progressCallback.isCancelled()) {
                // cancelled, quit
                return 0;
            }
            int count;
            while ((count = is.read(buffer)) >= 0) {
                os.write(buffer, 0, count);
                size += count;
                if (progressCallback != null) {
                    if (progressCallback.isCancelled()) {
                        return size;
                    }
                    progressCallback.onProgress(count, size);
                }
            }
        }
        os.flush();
        return size;
    }

    /**
     * Returns false for a missing or non-regular zip file; otherwise the result of the stream
     * form, with the file closed afterwards.
     */
    public static boolean unzip(File zipFile, File dest) {
        boolean success = false;
        if (zipFile == null || !zipFile.isFile() || dest == null) {
            return success;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            success = unzip(fis, dest);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unzip exception", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file: " + zipFile, e);
                }
            }
        }
        return success;
    }

    /**
     * Unzips to <dest> folder
     */
    public static boolean unzip(InputStream fis, File dest) {
        // Returns true only when every entry has been extracted; any exception is logged and gives
        // false, leaving the entries already written on disk.
        boolean success = false;
        if (fis == null || dest == null) {
            return success;
        }
        if (!dest.isDirectory()) {
            dest.mkdirs();
        }
        try {
            ZipInputStream zin = new ZipInputStream(fis);
            ZipEntry ze = null;
            // The prefix ends with a separator, so a sibling such as out2 does not pass as inside
            // out; an entry such as ../x resolves outside dest, throws, and the extraction stops
            // with false.
            String destPath = dest.getCanonicalPath();
            String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
            while (true) {
                ze = zin.getNextEntry();
                if (ze == null) {
                    break;
                }
                File uncompressedFile = new File(dest, ze.getName());
                String uncompressedPath = uncompressedFile.getCanonicalPath();
                if (!uncompressedPath.equals(destPath) && !uncompressedPath.startsWith(destPrefix)) {
                    throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                }
                Log.v(TAG, "Unzipping " + ze.getName() + " to " + uncompressedFile);
                if (ze.isDirectory()) {
                    if (!uncompressedFile.isDirectory()) {
                        uncompressedFile.mkdirs();
                    }
                } else {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // transfer copies exactly one entry, and makeDirs true creates any parent
                    // folders the archive does not list.
                    write(uncompressedFile, zin, true);
                    zin.closeEntry();
                }
            }
            // Closing the zip stream also closes the stream passed in.
            zin.close();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
        }

        return success;
    }

    /**
     * Extracts through zip4j; the password is applied only when the archive reports itself
     * encrypted. Only ZipException is caught and turned into false.
     */
    public static boolean unzip4j(File zipFile, File dest, String password) {
        boolean success = false;
        if (zipFile == null || !zipFile.isFile() || dest == null) {
            return success;
        }
        try {
            if (!dest.isDirectory()) {
                dest.mkdirs();
            }

            net.lingala.zip4j.core.ZipFile zf = null;
            zf = new net.lingala.zip4j.core.ZipFile(zipFile);

            if (zf.isEncrypted()) {
                zf.setPassword(password);
            }

            zf.extractAll(dest.toString());

            success = true;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            Log.e(TAG, "Unzip exception", e);
        }
        return success;
    }

    public static boolean unzip4j(InputStream fis, File dest, String password) {
        // Without a password, the archive is extracted by the stream form in this class, with no
        // temp file.
        if (password == null) {
            return unzip(fis, dest);
        }
        boolean success = false;
        if (fis == null || dest == null) {
            return success;
        }
        if (!dest.isDirectory()) {
            dest.mkdirs();
        }
        // zip4j's ZipFile reads from a file, so an encrypted archive is first spooled to a temp
        // file, which is deleted once extraction ends, whether it succeeded or not.
        File tempFile = Storage.getTempFile("unzip", "enc");
        try {
            // A null third argument selects the ProgressCallback overload, since a boolean cannot
            // be null; that overload creates no directories.
            write(tempFile, fis, null);
        } catch (IOException e) {
            Log.e(TAG, "Failed write to temp file: " + tempFile, e);
            return success;
        } finally {
            // The caller's stream is closed here in both outcomes, before extraction starts.
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close zip input stream", e);
            }
        }
        try {
            success = unzip4j(tempFile, dest, password);
        } finally {
            tempFile.delete();
        }

        return success;
    }

    /**
     * Used by visitFilesDFS: files are reported with false, and directories with true, after their
     * children.
     */
    public static interface FileEnumerationCallback {
        /**
         * Callback when a file have been encountered
         *
         * @param f the file
         * @param withAllFilesVisited true if invoked after all files and folders are visited
         */
        void process(File f, boolean withAllFilesVisited);
    }

    /**
     * isCancelled is polled by transfer and download; onProgress receives the size of the last
     * chunk and a running total.
     */
    public static interface ProgressCallback {
        void onStart(long length);

        void onProgress(long currentBytes, long totalBytes);

        boolean isCancelled();
    }

    public static void visitFilesDFS(File root, FileEnumerationCallback callback, TaskStatus taskStatus) {
        if (taskStatus != null && taskStatus.cancelled) {
            return;
        }
        if (root == null || callback == null) {
            return;
        }
        if (root.isFile()) {
            // Post-order walk: a directory is reported after its children, and still reported when
            // cancellation cut its walk short or its listing returned null.
            callback.process(root, false);
        } else {
            File[] list = root.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (taskStatus != null && taskStatus.cancelled) {
                        break;
                    }
                    visitFilesDFS(list[i], callback, taskStatus);
                }
            }
            callback.process(root, true);
        }
    }

    /**
     * Null bytes produce an empty file. A missing parent is created only when makeDirs is true; a
     * failed mkdirs throws instead of letting the open fail.
     */
    public static void write(File outputFile, byte[] bytes, boolean makeDirs) throws UnsupportedEncodingException, IOException {
        if (bytes == null) {
            bytes = new byte[0];
        }
        File parentFile = outputFile.getParentFile();
        if (!parentFile.isDirectory() && makeDirs) {
            boolean created = parentFile.mkdirs();
            if (!created) {
                throw new IOException("Could not create directory: " + parentFile);
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            fos.write(bytes);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file: " + outputFile, e);
                }
            }
        }
    }

    /**
     * Returns the number of bytes written; the input stream is left open for the caller.
     */
    public static int write(File outputFile, InputStream is, boolean makeDirs) throws IOException {
        int size = 0;
        if (outputFile == null || is == null) {
            return size;
        }
        File parentFile = outputFile.getParentFile();
        if (!parentFile.isDirectory() && makeDirs) {
            boolean created = parentFile.mkdirs();
            if (!created) {
                throw new IOException("Could not create directory: " + parentFile);
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            size = transfer(is, fos);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file: " + outputFile, e);
                }
            }
        }
        return size;
    }

    /**
     * Creates or truncates the file even when the stream is null, because transfer then writes
     * nothing; parent directories are not created.
     */
    public static void write(File outputFile, InputStream is, ProgressCallback progressCallback) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            transfer(is, fos, progressCallback);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file: " + outputFile, e);
                }
            }
        }
    }

    public static void write(File outputFile, String content, boolean makeDirs) throws UnsupportedEncodingException, IOException {
        if (outputFile == null) {
            return;
        }
        // Text is written as UTF-8; null content produces an empty file, and a null file writes
        // nothing.
        write(outputFile, content == null ? null : content.getBytes("UTF-8"), makeDirs);
    }

}
