/*
 * Builds a feedback form at runtime from the entries read from feedback.json: labels, text inputs
 * (one "content" input is tracked for error highlighting), a device-info toggle and a next button.
 * Answers collect in tempAnswerList under each entry's code. answerList holds app and device
 * details from setupDeviceInfo, and checkDataSelect copies those details into tempAnswerList or
 * blanks them as the toggle changes. On next, isValidInput checks the "information", "email" and
 * "phone" answers. On success, or when the user picks the no-reply button of the dual dialog,
 * goToFeedbackPreview adds a FeedbackPreviewFragment carrying a filtered entry list and the
 * answers.
 */
package com.ixbevo.ereader.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixbevo.ereader.Adapter.FeedbackAdapter;
import com.ixbevo.ereader.Model.Feedback;
import com.ixbevo.ereader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackFragment extends Fragment{

    public final static String TAG = "FeedbackFragment";
    private static final String PREFS_NAME = "Feedback";
    private static final String PREF_SAVE = "SaveFeedback";
    private Context mContext;
    private View view;
    FeedbackAdapter adapter;
    ArrayList<Feedback> feedbackList;
    ArrayList<Feedback> tempPreviewList;
    LinearLayout rootLayout;
    EditText lastEditText;
    EditText contentEditText;
    TextView contentTextView;
    ScrollView mScrollview;
    /**
     * Filled by setupDeviceInfo under the keys appname, version, device, os, available, capacity,
     * platform and checkbox.
     */
    HashMap<String, String> answerList = new HashMap<>();
    /**
     * Answers handed to the preview. After the first checkDataSelect it can be the very same map
     * object as answerList, so writes to either show in both.
     */
    HashMap<String, String> tempAnswerList = new HashMap<>();
    String strDevice;
    /**
     * Toggle state of the device-info button; true matches the selected drawable and device data
     * being included.
     */
    boolean isClick;

    /**
     * Callback object: respond stores a filled-in value under its code, and saveButtonRecord
     * reapplies or blanks the device details through checkDataSelect.
     */
    FeedbackAdapter.FragmentCommunication communication = new FeedbackAdapter.FragmentCommunication() {
        @Override
        public void respond(int position, String code, String fillinData) {
            tempAnswerList.put(code,fillinData);
        }

        @Override
        public void saveButtonRecord(int position, String dataSwitch, boolean isChecked) {
            checkDataSelect(isChecked);
        }
    };

    /**
     * Collects version name, the app_name string resolved by identifier, device model, OS release
     * and external-storage sizes. If the package lookup fails, nothing is added to answerList and
     * the error is only printed.
     */
    public void setupDeviceInfo(Context mContext) {
        String appName = null;
        String capacityStr = null;
        String availablesizeStr = null;
        PackageInfo pInfo = null;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;
            Resources appR = mContext.getResources();
            CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", mContext.getPackageName()));
            appName = txt.toString();
            String device = android.os.Build.MODEL;
            String osVersion = android.os.Build.VERSION.RELEASE;
            File externalStorage = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(externalStorage.getPath());
            // Casting to long before multiplying keeps large storage sizes from overflowing int.
            long availableBytes = (long)statFs.getBlockSize()*(long)statFs.getAvailableBlocks();
            long totalBytes = (long)statFs.getBlockSize()*(long)statFs.getBlockCount();
            availablesizeStr = Formatter.formatFileSize(mContext,availableBytes);
            capacityStr = Formatter.formatFileSize(mContext,totalBytes);
            answerList.put("appname",appName);
            answerList.put("version",version);
            answerList.put("device",device);
            answerList.put("os",osVersion);
            answerList.put("available",availablesizeStr);
            answerList.put("capacity",capacityStr);
            answerList.put("platform","Android");
            // Summary line stored under "checkbox": model "X", release "9", 12 GB free of 64 GB
            // gives "X(9) 12 GB/64 GB".
            strDevice = String.format(device+"("+ osVersion +") "+ availablesizeStr+"/"+capacityStr);
            answerList.put("checkbox",strDevice);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-button dialog that cannot be dismissed by back or outside touch; its button only closes
     * it.
     */
    private void showPopupDialog(String s) throws Resources.NotFoundException {
        new AlertDialog.Builder(getActivity())
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.PostiveYesButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /**
     * Offered when both email and phone are empty. The NoNeedReply button goes on to the preview
     * without contact details, while the NeedToReply button just closes so the user can fill them
     * in.
     */
    private void showDualButtonPopupDialog(String s) throws Resources.NotFoundException {
        new AlertDialog.Builder(getActivity())
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.NoNeedReply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToFeedbackPreview();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.NeedToReply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedback, null);
        mContext = container.getContext();
        // Order matters: setupDeviceInfo fills answerList first, so checkDataSelect(true), finding
        // tempAnswerList empty, points tempAnswerList at answerList. setupPreviewList then needs
        // the loaded entries.
        feedbackList = Feedback.getFeedbacksFromFile("feedback.json",mContext);
        setupDeviceInfo(mContext);
        checkDataSelect(true);
        setupPreviewList(feedbackList);
        mScrollview = view.findViewById(R.id.feedback_scrollView);
        rootLayout = view.findViewById(R.id.feedback_root_view);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // One row per entry, in file order. An entry whose type is not label, content, textfield
        // or checkbox gets no view.
        for(int i=0; i<feedbackList.size(); i++) {
            final Feedback feedback = feedbackList.get(i);
            LinearLayout secondLevelContainer = new LinearLayout(mContext);
            if (feedback.type.equals("label")) {
                secondLevelContainer.setPadding(20,20,20,20);
                secondLevelContainer.setOrientation(LinearLayout.VERTICAL);
                secondLevelContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                TextView textview = new TextView(mContext);
                textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                textview.setText(feedback.displayName);
                textview.setTextColor(Color.BLACK);
                // A "title" label is bold at 28sp; every other label is 18sp.
                if (feedback.code.equals("title")) {
                    textview.setTypeface(null, Typeface.BOLD);
                    textview.setTextSize(28);
                } else if (feedback.code.equals("subtitle")) {
                    textview.setTextSize(18);
                } else {
                    textview.setTextSize(18);
                }
                secondLevelContainer.addView(textview);
                rootLayout.addView(secondLevelContainer);
            } else if (feedback.type.equals("content") || feedback.type.equals("textfield")) {
                secondLevelContainer.setPadding(20,20,20,20);
                secondLevelContainer.setOrientation(LinearLayout.VERTICAL);
                secondLevelContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                TextView textview = new TextView(mContext);
                textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                textview.setText(feedback.displayName);
                textview.setTextColor(Color.BLACK);
                textview.setTextSize(18);
                textview.setTypeface(null, Typeface.BOLD);
                secondLevelContainer.addView(textview);

                EditText editText = new EditText(mContext);
                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                // Typing stops at the entry's maxlength characters.
                editText.setFilters(
                        new InputFilter[] {new InputFilter.LengthFilter(feedback.maxlength)});
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit stores the whole current text under the entry's code. For a
                        // required "content" entry, any non-empty text clears the red error
                        // highlight.
                        tempAnswerList.put(feedback.code,s.toString());
                        if (feedback.type.equals("content")){
                            if (s.length() != 0){
                                if (!feedback.isOptional){
                                    highlightTextfield(false);
                                }
                            }
                        }
                    }
                });
                secondLevelContainer.addView(editText);
                // A "phone" entry gets a numeric input type.
                if (feedback.code.equals("phone")){
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                rootLayout.addView(secondLevelContainer);
                // Kept for highlightTextfield. If several entries are "content", the last one
                // built wins.
                if (feedback.type.equals("content")) {
                    contentEditText = editText;
                    contentTextView = textview;
                }else {
                    // Other text fields stay on one line and show a Done action.
                    editText.setSingleLine();
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            } else if (feedback.type.equals("checkbox")) {
                {
                    secondLevelContainer.setPadding(20,20,20,20);
                    secondLevelContainer.setOrientation(LinearLayout.HORIZONTAL);
                    secondLevelContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // 30dp square toggle button. The buttonSize params set after layoutParams
                    // replace them, so the button keeps its square size.
                    final int buttonSize = (int) convertDpToPixel(30,mContext);
                    final Button button = new Button(mContext);
                    button.setBackgroundResource(R.drawable.device_select);
                    // Starts selected, matching the checkDataSelect(true) call made earlier in
                    // onCreateView.
                    isClick = true;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    button.setLayoutParams(layoutParams);
                    button.setGravity(Gravity.CENTER_VERTICAL);
                    button.setLayoutParams(params);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unselecting blanks the device keys in tempAnswerList; selecting
                            // again re-collects device info and copies it back.
                            if (isClick){
                                button.setBackgroundResource(R.drawable.device_unselect);
                                checkDataSelect(false);
                                isClick = false;
                            }else {
                                button.setBackgroundResource(R.drawable.device_select);
                                checkDataSelect(true);
                                isClick = true;
                            }
                        }
                    });
                    secondLevelContainer.addView(button);
                    TextView textview = new TextView(mContext);
                    textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    // These params replace the ones set just above, so the label takes the
                    // match-parent params shared with the button row.
                    textview.setLayoutParams(layoutParams);
                    textview.setGravity(Gravity.CENTER_VERTICAL);
                    textview.setText(feedback.displayName);
                    textview.setTextColor(Color.BLACK);
                    textview.setTextSize(18);
                    secondLevelContainer.addView(textview);
                    rootLayout.addView(secondLevelContainer);
                }
            }
        }
        {
            // Centred row holding the next button, with a 100px bottom margin below it.
            LinearLayout secondLevelContainer = new LinearLayout(mContext);
            secondLevelContainer.setPadding(20,20,20,20);
            secondLevelContainer.setOrientation(LinearLayout.HORIZONTAL);
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 100);
                layoutParams.gravity = Gravity.CENTER;
                secondLevelContainer.setLayoutParams(layoutParams);
                secondLevelContainer.setGravity(Gravity.CENTER);
            }
            int WIDTH = (int) convertDpToPixel(110,mContext);
            int HEIGHT = (int) convertDpToPixel(50,mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WIDTH, HEIGHT);
            Button button = new Button(mContext);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.parseColor("#9C9C9C"));
            button.setText("下一步");
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves on only when validation passes; on failure isValidInput has already
                    // shown a dialog.
                    if (isValidInput()) {
                        goToFeedbackPreview();
                    }
                }
            });
            secondLevelContainer.addView(button);
            rootLayout.addView(secondLevelContainer);
        }
        return view;
    }

    /**
     * Three cases. If tempAnswerList is empty and answerList is not, tempAnswerList becomes the
     * same map as answerList. Otherwise, true re-runs setupDeviceInfo and copies the five device
     * keys across, and false sets those five keys to empty strings.
     */
    public void checkDataSelect(boolean data) {
        if (tempAnswerList.isEmpty()){
            if (!answerList.isEmpty()){
                tempAnswerList = answerList;
            }
        }else {
            if (data){
                setupDeviceInfo(mContext);
                tempAnswerList.put("device",answerList.get("device"));
                tempAnswerList.put("os",answerList.get("os"));
                tempAnswerList.put("available",answerList.get("available"));
                tempAnswerList.put("capacity",answerList.get("capacity"));
                tempAnswerList.put("checkbox",answerList.get("checkbox"));
            }else {
                tempAnswerList.put("device","");
                tempAnswerList.put("os","");
                tempAnswerList.put("available","");
                tempAnswerList.put("capacity","");
                tempAnswerList.put("checkbox","");
            }
        }

    }

    public boolean isValidInput() {
        if (isNullValue("information")){
            highlightTextfield(true);
            showPopupDialog("請填寫有關資料");
        }
        else if (isNullValue("email") && isNullValue("phone")) {
            showDualButtonPopupDialog("如需回覆請輸入電話／電郵");
        }
        else {
            if (!isNullValue("email")) {
                if (!stringIsValidEmail(tempAnswerList.get("email"))) {
                    showPopupDialog("請輸入正確電郵地址");
                }
                else if (!isNullValue("phone") && !stringIsValidPhone(tempAnswerList.get("phone"))) {
                    showPopupDialog("請輸入正確電話號碼");
                } else {
                    return true;
                }
            }
            else { // phone number
                if (!isNullValue("phone")) {
                    if (!stringIsValidPhone(tempAnswerList.get("phone"))) {
                        showPopupDialog("請輸入正確電話號碼");
                    }
                    else if (!isNullValue("email") && !stringIsValidEmail(tempAnswerList.get("email"))) {
                        showPopupDialog("請輸入正確電郵地址");
                    }
                    else {
                        return true;
                    }
                }
                else { // all null
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing key and an empty string both count as empty; whitespace-only text does not.
     */
    public boolean isNullValue(String name) {
        String value = tempAnswerList.get(name);
        return value == null || value.equals("");
    }

    public boolean stringIsValidEmail(String text) {
        String emailPattern = "^.+@([A-Za-z0-9-]+\\.)+[A-Za-z]{1}[A-Za-z]*$";
        return text.matches(emailPattern);
    }

    /**
     * Accepts any string made only of digits, parentheses, "+", "-" and spaces, with no length
     * check, so "+852 (1234)-5678" passes, "12a" fails and an empty string passes.
     */
    public boolean stringIsValidPhone(String s) {
        boolean valid = true;
        for (int i =0; i<s.length(); i++){
            if(!(Character.isDigit(s.charAt(i))) && s.charAt(i) != '(' && s.charAt(i) != ')' && s.charAt(i) != '+'
                    && s.charAt(i) != '-' && s.charAt(i) !=' '){
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * contentTextView and contentEditText are null when the form has no "content" field, so calling
     * this then throws.
     */
    public void highlightTextfield(boolean isError) {
        if (isError) {
            contentTextView.setTextColor(Color.RED);
            contentEditText.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        } else {
            contentTextView.setTextColor(Color.BLACK);
            contentEditText.getBackground().mutate().setColorFilter(null);
        }
    }

    /**
     * Uses the fragment's own view's window token, so the fragment must be attached and have its
     * view.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The preview is added over this form inside R.id.maincontainer and put on the back stack, so
     * back removes it and shows the form with its entered text again. Arguments travel under
     * "previewList" and "previewAnswer".
     */
    public void goToFeedbackPreview(){
        hideSoftKeyboard();
        Bundle bundle = new Bundle(); //Create bundle instance
        FeedbackPreviewFragment fragment = new FeedbackPreviewFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        bundle.putParcelableArrayList("previewList", tempPreviewList);
        bundle.putSerializable("previewAnswer", tempAnswerList);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.maincontainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Preview entries: a title label, then the content and textfield entries in form order, then a
     * device-info label whose code "checkbox" matches the answer key holding strDevice.
     */
    public void setupPreviewList(ArrayList<Feedback> list) {
        tempPreviewList = new ArrayList<Feedback>();
        Feedback title = new Feedback();
        title.displayName = "意見回饋預覽";
        title.code = "title";
        title.type = "label";
        tempPreviewList.add(title);
        for (int i = 0; i < list.size(); i++) {
            Feedback feedback = list.get(i);
            if (feedback.type.equals("content") || feedback.type.equals("textfield")) {
                tempPreviewList.add(list.get(i));
            }
        }
        Feedback deviceInfo = new Feedback();
        deviceInfo.displayName = "裝置資料";
        deviceInfo.code = "checkbox";
        deviceInfo.type = "label";
        tempPreviewList.add(deviceInfo);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    /**
     * dp times screen density, cut to a whole number of pixels: 30dp at density 2.0 gives 60, and
     * 110dp at density 1.5 gives 165.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
