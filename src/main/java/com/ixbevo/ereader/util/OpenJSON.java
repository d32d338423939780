/*
 * Loads a whole file into a JSONObject at construction by memory-mapping it, decoding it with the
 * platform default charset and parsing the text; read returns that object.
 */
package com.ixbevo.ereader.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class OpenJSON {

    JSONObject jObject;

    //read json data from a local file
    public OpenJSON(String fileName) {

        try {
            File targetFile = new File(fileName);
            FileInputStream fileIn = new FileInputStream(targetFile);
            String json;
            try {
                FileChannel fc = fileIn.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                json = Charset.defaultCharset().decode(bb).toString();
            } finally {
                fileIn.close();
            }

            jObject = new JSONObject(json);

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JSONObject read() {
        return jObject;
    }
}
