/*
 * Turns the feedback-form entries of the app config into Feedback objects that describe each form
 * field, and lets those objects move between Android components as Parcelables.
 * getFeedbacksFromFile calls loadFeedbackJson, which copies the form maps of each "feedback"-typed
 * more-info item into an org.json array. The outer method then reads five keys from each element
 * into a new Feedback. The config list comes from a static field that is set when the class is
 * first initialized.
 */
package com.ixbevo.ereader.Model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.internal.LinkedTreeMap;
import com.ixbevo.ereader.Common.CoreData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback implements Parcelable {
    public String displayName;
    public String code;
    public boolean isOptional;
    public String type;
    public Integer maxlength;
    public static final String TAG = "Feedback";
    /**
     * Read from CoreData once, during class initialization; loadFeedbackJson walks whatever this
     * list holds when it is called, and a null list throws there.
     */
    private static ArrayList<AppConfig.MoreInfo> moreInfo = CoreData.getMoreInfoJson();

    public static final Creator<Feedback> CREATOR = new Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel in) {
            return new Feedback(in);
        }

        @Override
        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };

    public Feedback() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; changing the order on one
     * side without the other shifts every later value.
     */
    protected Feedback(Parcel in) {
        displayName = in.readString();
        code = in.readString();
        isOptional = in.readByte() != 0;
        type = in.readString();
        maxlength = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(code);
        dest.writeByte((byte) (isOptional ? 1 : 0));
        dest.writeString(type);
        // writeValue and readValue are used here so that a null maxlength survives the round trip,
        // which writeInt could not carry.
        dest.writeValue(maxlength);
    }

    /**
     * Each element must carry displayName, code, isOptional, type and maxlength. A missing or
     * mistyped key throws JSONException, which ends the loop and returns only what was read before
     * it; for example, if the third of four entries lacks "code", two entries come back.
     */
    public static ArrayList<Feedback> getFeedbacksFromFile(final String filename, Context context) {
        ArrayList<Feedback> feedbackArrayList = new ArrayList<Feedback>();
        try {
            JSONArray formJsonArray = loadFeedbackJson().getJSONArray("feedbackForm");
            for (int i=0; i < formJsonArray.length(); i++) {
                Feedback feedback = new Feedback();
                feedback.displayName = formJsonArray.getJSONObject(i).getString("displayName");
                feedback.code = formJsonArray.getJSONObject(i).getString("code");
                feedback.isOptional = formJsonArray.getJSONObject(i).getBoolean("isOptional");
                feedback.type = formJsonArray.getJSONObject(i).getString("type");
                // maxlength may be an integer string such as "50" or a JSON number, which Gson
                // reads as a double such as 50.0.
                feedback.maxlength = formJsonArray.getJSONObject(i).getInt("maxlength");

                feedbackArrayList.add(feedback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feedbackArrayList;
    }

    // Builds the feedback form JSON from the "feedback" entries of the app config's more-info list
    private static JSONObject loadFeedbackJson() {
        JSONObject obj = new JSONObject();
        JSONObject feedbackFormObj = new JSONObject();
        JSONArray array = new JSONArray();

        // Items of any other type are skipped. With two feedback items, the array collects the
        // fields of both in config order, and feedbackFormObj ends up holding that one combined
        // array.
        for (AppConfig.MoreInfo x : moreInfo) {
            if (x.type.equals("feedback")) {
                for (int i = 0; i < x.details.feedbackForm.size(); i++) {
                    LinkedTreeMap values = (LinkedTreeMap) x.details.feedbackForm.get(i);
                    try {
                        obj = new JSONObject();
                        obj.put("displayName", values.get("displayName"));
                        obj.put("code", values.get("code"));
                        obj.put("isOptional", values.get("isOptional"));
                        obj.put("type", values.get("type"));
                        obj.put("maxlength", values.get("maxlength"));

                        array.put(obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    feedbackFormObj.put("feedbackForm", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    obj.put("feedbackForm", x.details.feedbackForm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return feedbackFormObj;
    }

    private static String loadJsonFromAsset(final String filename, Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized from available(), filled in one read and decoded as UTF-8; on
            // IOException the method returns null.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
