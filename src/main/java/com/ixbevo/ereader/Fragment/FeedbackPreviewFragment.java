/*
 * Shows a list of the feedback questions with the answers gathered earlier, both passed in the
 * fragment arguments, and sends those answers to the server when Submit is tapped. Submit starts a
 * worker thread that posts the answers as one JSON object to the feedback URL from CoreData's
 * more-info entries, then hands the reply to getResponseResult. With no connection, a failed send,
 * a non-200 status or a reply whose success is not "true", the answers are stored in shared
 * preferences as JSON. Each dialog shown leads, through its button, back to MainActivity's main
 * page.
 */
package com.ixbevo.ereader.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixbevo.ereader.Adapter.FeedbackAdapter;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.R;
import com.ixbevo.util.Network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPreviewFragment extends Fragment {
    /**
     * Shared preferences file and key where the answers are stored as one JSON string; each save
     * replaces the previous one.
     */
    private static final String PREFS_NAME = "Feedback";
    private static final String PREF_SAVE = "SaveFeedback";
    private Context mContext;
    FeedbackAdapter adapter;
    private Network network;
    private View view;
    private ListView mListView;
    Button btnPrevious, btnSubmit;
    LinearLayout listFooterView;
    /**
     * Maps each question key to the chosen answer; replaced by the "previewAnswer" argument when
     * present, otherwise left empty, and sent to the server as it stands.
     */
    HashMap<String, String> answerList = new HashMap<String, String>();
    /**
     * Both callbacks are empty, so selections made in this list do not change answerList.
     */
    FeedbackAdapter.FragmentCommunication communication = new FeedbackAdapter.FragmentCommunication() {
        @Override
        public void respond(int position, String type, String answerSelected) {

        }
        @Override
        public void saveButtonRecord(int position, String type, boolean checked) {

        }
    };
    /**
     * Opened in the first try block of passFeedbackToServer and read in the second; both run on
     * the submit thread.
     */
    HttpURLConnection conn;
    /**
     * Taken from CoreData once, when the class is initialized, and shared by all instances.
     */
    private static ArrayList<AppConfig.MoreInfo> moreInfo = CoreData.getMoreInfoJson();


    public interface FeedbackPreviewListener  {
        public void gotoOtherPage(String nextPage, String passData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedbackpreview, null);
        // The context comes from the container, so this fragment must be added into a view
        // container.
        mContext = container.getContext();
        ArrayList preList = new ArrayList<>();
        Bundle bundle = getArguments();
        if(bundle != null) {
            preList = bundle.getParcelableArrayList("previewList");
            // Only the list is removed from the arguments once read; the answers stay there.
            bundle.remove("previewList");
            if(bundle.getSerializable("previewAnswer") != null) {
                answerList = (HashMap) bundle.getSerializable("previewAnswer");
            }

        }

        adapter = new FeedbackAdapter(mContext, preList, answerList, communication, true);
        listFooterView = (LinearLayout) inflater.inflate(R.layout.list_footer_feedback, null);
        btnPrevious = listFooterView.findViewById(R.id.button_previous);
        btnSubmit = listFooterView.findViewById(R.id.button_submit);

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous pops the back stack, returning to the page that added this preview.
                getFragmentManager().popBackStack();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network work runs off the UI thread. Looper.prepare gives this thread a
                // message queue so the AlertDialog built on it later can be created, and
                // Looper.loop keeps the thread serving that dialog's events.
                Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        Looper.prepare();
                        passFeedbackToServer();
                        Looper.loop();
                    }
                });
                t.start();

            }
        });

        mListView = view.findViewById(R.id.feedback_list_view);
        mListView.setAdapter(adapter);
        mListView.addFooterView(listFooterView);

        return view;
    }

    /**
     * Scans every more-info entry. If several have type "feedback", the last one's URL wins; with
     * none it returns null, which makes new URL throw and so takes the resend path.
     */
    public String getSubmitURL() {
        String url = null;
        for(AppConfig.MoreInfo info: moreInfo) {
            if(info.type.equals("feedback")) {
                url = info.details.url.passData;
            }
        }
        return url;
    }


    public void passFeedbackToServer() {

        // Offline, the answers are saved for the later resend and the same message as a successful
        // submit is shown.
        if (!network.isConnected()) {
            savePreferences(answerList);
            showMessageDialog("提交成功");
        } else {


            try {

                URL url = new URL(getSubmitURL());
                conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Each map entry becomes a string member of one flat JSON object, e.g. {"q1":"A"}.
                JSONObject jsonParam = new JSONObject(answerList);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes());

                os.flush();
                os.close();

                // getOutputStream has already connected, so this call does nothing further; the
                // reply is read through getResponseCode below.
                conn.connect();


            } catch (Exception e){
                // Not sent (no feedback address, or the connection or the write failed).
                e.printStackTrace();
                keepForResend();
                return;
            }


            // Uses the connection opened above. Only HTTP 200 is read; any other code, or a read
            // that fails, keeps the answers for the resend.
            try {
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, which is enough for a JSON reply.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    getResponseResult(sb.toString());
                } else {
                    keepForResend();
                }
            } catch (IOException e) {
                e.printStackTrace();
                keepForResend();
            } finally {
                // Runs after every outcome of the read, releasing the connection.
                conn.disconnect();

            }


        }
    }

    /**
     * Shows a dialog only when the JSON has a "success" key. Its string value "true" means
     * success, and anything else saves the answers for a later retry and shows the retry notice.
     * Unparseable text is ignored.
     */
    protected void getResponseResult(String jsonString) {

        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            if(json.has("success")){
                if(json.getString("success").equals("true")) {
                    showMessageDialog("提交成功");

                } else {
                    keepForResend();
                }
            }
        } catch (JSONException e) {
            return;
        }
    }



    /**
     * Saves the answers for MainActivity's resend when the connection is back, and tells the user.
     */
    private void keepForResend() {
        savePreferences(answerList);
        showMessageDialog("提交失敗,稍後自動發送");
    }

    private void savePreferences(Map<String, String> answerMap) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, and its callers run on the submit
        // thread, not the UI thread.
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SAVE, new JSONObject(answerMap).toString());
        editor.commit();
    }

    private void showMessageDialog(String message) throws Resources.NotFoundException {

        // Called from the submit thread. The dialog cannot be dismissed by back or an outside
        // touch, so its button is the only way on.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.PostiveYesButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        submitFinish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    private void submitFinish() {

        // The dialog's click runs on the submit thread's looper, so navigation is posted to the UI
        // thread before gotoMain is called; the host activity must be MainActivity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                MainActivity mActivity = (MainActivity) getActivity();
                mActivity.gotoMain();
            }
        });

    }

}
