/*
 * Counts a VK account's private messages per conversation partner in a background wakeful service
 * and reports the result. doWakefulWork drives the run: getAmountMessage reads the outgoing and
 * incoming totals, getMessage pages through both directions via execute.getMessagesMin and folds
 * each message into mDialog, the dialogs are stored, getUsers fills in profile data, and the
 * dialogs are written as a JSON array to a private file and broadcast. Every VK request is sent by
 * getVkJSONResponse, which retries empty fetches, and its reply goes to checkError, which flags
 * retryable API errors and reports the rest. Progress, errors and the final JSON all travel as
 * wnutter_count broadcasts told apart by a status extra, while the instance fields carry the run's
 * state between these steps.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.vk.sdk.util.VKUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * doWakefulWork runs on the base class's worker thread while it holds a wake lock, so the network
 * calls and waits here block that thread, not the UI.
 */
public class WnutterService extends WakefulIntentService {
    /**
     * FILE_JSON_NAME receives the dialog array after a successful run; FILE_JSON_ERROR receives a
     * small object with the run id and error code from stopWnutterServiceError.
     */
    public final static String FILE_JSON_NAME = "fwnutter.json";
    public final static String FILE_JSON_ERROR = "fwerror.json";
    public final static int EXTRA_ERROR_CODE_INTERNET = 0;
    public final static int EXTRA_ERROR_CODE_TOKEN_EXPIRED = 1;
    public final static int EXTRA_ERROR_CODE_JSON_EXCEPTION = 2;
    public final static int EXTRA_ERROR_CODE_OWNER = 3;
    public final static int EXTRA_ERROR_CODE_UNKNOWN = -1;
    public static final String TAG = "WnutterService";
    /**
     * Static, so it holds the last VK error code seen by any instance; checkError overwrites it on
     * every error reply and reads it only within that same call.
     */
    private static int sErrorCode = 1;

    /**
     * Progress counter: starts at the combined total from getAmountMessage, drops by a full page
     * per request and is clamped to 0 before being reported, so the incoming scan continues from
     * where the outgoing one left it.
     */
    private int mRemain;
    /**
     * The account's own id from the user_id extra, narrowed from long to int; messages whose uid
     * equals it are not folded into mDialog.
     */
    private int mUserOwner;
    /**
     * Outgoing plus incoming total, uploaded by postAmountMessage at the end of a successful run.
     */
    private int mAmount;
    /**
     * Totals per direction from getAmountMessage; handlePages raises them when a page reports a
     * larger total, so later pages measure growth against the latest figure.
     */
    private int mOut;
    private int mIn;
    /**
     * Run id from enumerator_id, with -1 meaning absent. It keys the database rows and goes into
     * the error file and the finish notification.
     */
    private long mEnum;
    /**
     * Read by getMessage's loop condition and reset to false at the start of each direction.
     */
    private boolean mEnd = false;
    /**
     * Entries skipped because the total grew, summed since the last extra page; reset at the start
     * of each direction.
     */
    private int mGlobalOffset;
    private WnutterDatabaseHelper mDatabaseHelper = new WnutterDatabaseHelper(this);
    /**
     * Dialogs keyed by partner user id: handlerMessages creates and updates entries, getUsers
     * fills in their VkUser objects, and doWakefulWork stores and serialises them.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DialogItem> mDialog = new HashMap<Integer, DialogItem>();

    /**
     * The name passed up becomes the worker thread's name in IntentService.
     */
    public WnutterService() {
        super("WnutterService");
        Log.d(TAG, "Start wnutter service");
    }

    private String toMd5(String str) {
        return VKUtil.md5(str);
    }

    /**
     * Requests profiles for mDialog's keys in batches of 250 ids. key walks the key list across
     * batches while stop counts the ids not yet batched, so 600 keys give batches of 250, 250 and
     * 100, with updateUI reporting 600, 350 and 100 as each is requested. Keys of 0 or below are
     * left out, and a batch with none left sends no request. Results are written into the existing
     * DialogItems and the database; the returned map gets no entries.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, VkUser> getUsers(String access_token) throws JSONException, IOException, Exception {
        ArrayList<Integer> users_keys = new ArrayList<Integer>(mDialog.keySet());
        HashMap<Integer, VkUser> hashmapVkUsers = new HashMap<Integer, VkUser>();
        int check, i, key, stop;
        for (key = 0, stop = users_keys.size(); stop > 0; stop -= 250) {
            String user_string = "";
            for (check = 0, i = 250; check < i && check < stop; check++, key++) {
                if (users_keys.get(key) > 0) {
                    user_string += users_keys.get(key);
                    user_string += ",";
                }
            }
            if (user_string.length() != 0) {
                // Drops the trailing comma left by the loop above.
                user_string = user_string.substring(0, user_string.length() - 1);
                String fields = "photo_medium, city, verified";
                Map<String, String> param = new HashMap<String, String>();
                param.put("user_ids", user_string);
                param.put("fields", fields);
                JSONObject json_response = new JSONObject(getVkJSONResponse("getProfiles", access_token, param));
                // A non-retryable VK error throws from checkError here and ends the run through
                // doWakefulWork's handlers.
                checkError(json_response);
                JSONArray usersArr = json_response.getJSONArray("response");
                if (stop > 0)
                    updateUI(stop, 0);
                for (i = 0; i < usersArr.length(); i++) {
                    JSONObject json_object_response = new JSONObject(usersArr.get(i).toString());
                    int uid = json_object_response.getInt("uid");
                    String firstName = json_object_response.getString("first_name");
                    String lastName = json_object_response.getString("last_name");
                    String photo = json_object_response.getString("photo_medium");
                    // Profiles for ids not already in mDialog are ignored.
                    if (mDialog.containsKey(uid)) {
                        // A deactivated profile is stored with city 0; otherwise city is read from
                        // the reply, and a missing city field makes getInt throw JSONException.
                        if (!json_object_response.has("deactivated")) {
                            int city = json_object_response.getInt("city");
                            DialogItem di = mDialog.get(uid);
                            di.getmUser().setFirstName(firstName);
                            di.getmUser().setLastName(lastName);
                            di.getmUser().setPhoto(photo);
                            di.getmUser().setCity(city);
                            mDialog.put(uid, di);
                            mDatabaseHelper.insertUser(di.getmUser());
                        } else {
                            DialogItem di = mDialog.get(uid);
                            di.getmUser().setFirstName(firstName);
                            di.getmUser().setLastName(lastName);
                            di.getmUser().setPhoto(photo);
                            di.getmUser().setCity(0);
                            mDialog.put(uid, di);
                            mDatabaseHelper.insertUser(di.getmUser());
                        }
                    }
                }
            }
        }
        return hashmapVkUsers;
    }

    // Return 0 if all is ok
    private int checkError(JSONObject object) throws JSONException, IOException, InterruptedException {
        int return_value = 0;
        // A reply without an error key returns 0 at once, so the callers' do-while loops send each
        // request only once.
        if (!object.has("error"))
            return return_value;
        if (!object.has("error")) {
            throw new IOException();
        } else {
            JSONObject error = object.getJSONObject("error");
            sErrorCode = error.getInt("error_code");
            // These codes are treated as retryable. The nonzero return makes the
            // callers' do-while loops resend after a 300 ms pause. Any other code writes the error
            // file, broadcasts it as token expiry and aborts without a second report.
            if (sErrorCode == VK_HELPER.VK_ERROR.VK_UNKNOWN_ERROR || sErrorCode == VK_HELPER.VK_ERROR.VK_MANY_REQUEST_ERROR
                    || sErrorCode == VK_HELPER.VK_ERROR.VK_FLOOD_ERROR || sErrorCode == VK_HELPER.VK_ERROR.VK_INTERNAL_ERROR
                    || sErrorCode == VK_HELPER.VK_ERROR.VK_CAPTCHA_NEEDED) {
                Log.e(WnutterService.TAG, sErrorCode + " error");
                return_value = sErrorCode;
                Log.e(WnutterService.TAG, "wait");
                // wait must hold this object's monitor, hence the synchronized block; it pauses
                // the worker thread for up to 300 ms before the caller resends.
                synchronized (this) {
                    wait(300);
                }
            } else {
                stopWnutterServiceError(EXTRA_ERROR_CODE_TOKEN_EXPIRED);
                throw new ReportedErrorException();
            }
        }
        return return_value;
    }

    /** Thrown by checkError once it has written and broadcast the error itself. */
    private static class ReportedErrorException extends IOException {
    }

    /**
     * Posts the finish notification under id 0, the same id notifyUserError uses, so either one
     * replaces the other. Its PendingIntent opens RequestStatisticsActivity with this run's mEnum,
     * and FLAG_UPDATE_CURRENT makes an existing PendingIntent for the same activity and request
     * code 0 take the new extras.
     */
    private void notifyUser() {
        Resources r = getResources();
        Intent i = new Intent(this, RequestStatisticsActivity.class);
        i.putExtra("enumerator_id", mEnum);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker(r.getString(R.string.wnutter_finish_counting_title)).setSmallIcon(R.drawable.ic_menu_wnutter)
                .setContentTitle(r.getString(R.string.wnutter_finish_counting_title))
                .setContentText(r.getString(R.string.wnutter_finish_counting_text))
                .setContentIntent(pi).setAutoCancel(true).build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(0, notification);
    }

    /**
     * Uses the same notification id and request code as notifyUser, so it replaces a finish
     * notification; its intent carries enumerator_id 0 instead of the run id.
     */
    private void notifyUserError() {
        Resources r = getResources();
        Intent i = new Intent(this, RequestStatisticsActivity.class);
        i.putExtra("enumerator_id", 0);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker(r.getString(R.string.wnutter_error)).setSmallIcon(R.drawable.ic_menu_wnutter)
                .setContentTitle(r.getString(R.string.wnutter_error))
                .setContentText(r.getString(R.string.wnutter_error))
                .setContentIntent(pi).setAutoCancel(true).build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(0, notification);
    }

    /**
     * Treats the device as offline only when both tests fail: background data disabled or no
     * active network, and hasConnection finding no connected Wi-Fi, mobile or active network. When
     * offline it writes and broadcasts the error itself before returning false.
     */
    private boolean checkInternet() throws IOException {

        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        boolean isNetWorkAvailable = cm.getBackgroundDataSetting() && (cm.getActiveNetworkInfo() != null);

        if (!isNetWorkAvailable && !hasConnection(this)) {
            stopWnutterServiceError(EXTRA_ERROR_CODE_INTERNET);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads user_id, access_token, code and enumerator_id from the intent. mEnum must be set
     * before getMessage, because getAmountMessage stores the totals under it and every error file
     * records it.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    protected void doWakefulWork(Intent intent) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            // No network at all ends the run through the IOException handler below.
            if (!checkInternet()) {
                throw new IOException();
            }
            mUserOwner = (int) intent.getLongExtra("user_id", 0);
            String access_token = intent.getStringExtra("access_token");
            String code = intent.getStringExtra("code");

            mEnum = intent.getLongExtra("enumerator_id", -1);
            // -1 is the default when enumerator_id is absent; the plain Exception lands in the
            // last handler and is reported as unknown.
            if (mEnum == -1)
                throw new Exception();

            getMessage(access_token);

            // These wnutter_count broadcasts with status error_wnutter_report carry a stage text
            // in hashmessage; this one announces the storing of dialogs.
            Intent intent_db = new Intent("wnutter_count");
            intent_db.putExtra("hashmessage", getString(R.string.wnutter_db));
            intent_db.putExtra("status", "error_wnutter_report");
            sendBroadcast(intent_db);

            // The countdown passed to updateUI starts at the dialog count and falls by one per
            // stored dialog. Dialogs are stored here, before getUsers fills in their profiles.
            int i = mDialog.size();
            for (Map.Entry<Integer, DialogItem> entry : mDialog.entrySet()) {
                mDatabaseHelper.insertDialog(entry.getValue(), mEnum);
                updateUI(i--, 0);
            }

            Intent intent_users = new Intent("wnutter_count");
            intent_users.putExtra("hashmessage", getString(R.string.wnutter_get_users));
            intent_users.putExtra("status", "error_wnutter_report");
            sendBroadcast(intent_users);

            // Profiles are written into the same DialogItem objects held in mDialog, so the JSON
            // built next includes them.
            getUsers(access_token);
            JSONArray message_json = new JSONArray();
            for (Map.Entry<Integer, DialogItem> entry : mDialog.entrySet()) {
                try {
                    message_json.put(entry.getValue().toJSON());
                } catch (JSONException e) {
                    stopWnutterServiceError(EXTRA_ERROR_CODE_JSON_EXCEPTION);
                    e.printStackTrace();
                    throw new JSONException("json");
                }
            }
            // MODE_PRIVATE overwrites any earlier result file. The writer is closed, and so
            // flushed, only in the finally block, while the broadcast below carries the same JSON
            // string in hashmessage.
            OutputStream outputStream = openFileOutput(FILE_JSON_NAME, MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(message_json.toString());
            Intent intent_end = new Intent("wnutter_count");
            intent_end.putExtra("hashmessage", message_json.toString());
            intent_end.putExtra("status", "end_message");
            sendBroadcast(intent_end);
            notifyUser();
            Log.i(TAG, code + " code");
            // This runs after the finish notification. The results are complete, so a failed upload
            // is only logged.
            try {
                Log.i(TAG, new String(WnutterApi.postAmountMessage(code, mUserOwner, access_token, mAmount)));
            } catch (IOException e) {
                Log.e(TAG, "amount upload", e);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
            stopWnutterServiceError(EXTRA_ERROR_CODE_JSON_EXCEPTION);
            notifyUserError();
        } catch (ReportedErrorException e) {
            Log.e(TAG, "VK error", e);
            notifyUserError();
        } catch (IOException e) {
            Log.e(TAG, "IO exception", e);
            stopWnutterServiceError(EXTRA_ERROR_CODE_INTERNET);
            notifyUserError();
        } catch (Exception e) {
            Log.e(TAG, "not found e ", e);
            stopWnutterServiceError(EXTRA_ERROR_CODE_UNKNOWN);
            notifyUserError();
        } finally {
            // Runs on every path; the writer is still null when the run failed before the result
            // file was opened.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets mRemain to the combined total, then scans outgoing and then incoming messages. A total
     * of 0 or less only adds a progress report and a fixed zero-messages notice; both scans still
     * run.
     */
    private void getMessage(String access_token) throws JSONException, IOException, Exception {
        mRemain = getAmountMessage(access_token);
        if (mRemain <= 0) {
            updateUI(0, 0);
            Intent intent_zero = new Intent("wnutter_count");
            intent_zero.putExtra("hashmessage", "У вас 0 сообщений.");
            intent_zero.putExtra("status", "error_wnutter_report");
            sendBroadcast(intent_zero);
        }

        Intent intent_out = new Intent("wnutter_count");
        intent_out.putExtra("hashmessage", getString(R.string.wnutter_get_post_mes));
        intent_out.putExtra("status", "error_wnutter_report");
        sendBroadcast(intent_out);

        getMessage(access_token, true);

        Intent intent_in = new Intent("wnutter_count");
        intent_in.putExtra("hashmessage", getString(R.string.wnutter_get_receive_mes));
        intent_in.putExtra("status", "error_wnutter_report");
        sendBroadcast(intent_in);

        getMessage(access_token, false);

    }

    /**
     * Pages through one direction with execute.getMessagesMin, advancing offset by 3000 per
     * request. count starts as total/3000 + 1, so 7000 outgoing messages give requests at offsets
     * 0, 3000 and 6000. The loop also keeps going after count reaches 0 while mEnd is false, so it
     * stops only once the pages are used up and the last reply sub-array holds just its count.
     */
    private void getMessage(String access_token, boolean flagOut) throws JSONException, IOException, Exception {
        int count = flagOut ? mOut : mIn;
        String s_out = flagOut ? "1" : "0";
        count = count / 3000 + 1;
        int offset = 0;
        // mEnd and mGlobalOffset are shared fields, so they are reset here to keep the outgoing
        // scan from carrying into the incoming one.
        mEnd = false;
        mGlobalOffset = 0;
        final Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                int value = mRemain;
                int i = 0;
                while (i++ <= 3000 && value >= 0) {
                    updateUI(value--, 0);
                }
            }
        });
        for (; count > 0 || !mEnd; --count) {
            // mRemain can fall below 0 after the last page, since it drops by a full 3000 each
            // time; it is clamped before being reported.
            if (mRemain < 0)
                mRemain = 0;
            updateUI(mRemain, 0);
            JSONObject json_response;
            // Resends the same request, after checkError's 300 ms pause, for as long as VK answers
            // with a retryable error code.
            do {
                Map<String, String> param = new HashMap<String, String>();
                param.put("isout", s_out);
                param.put("offset", String.valueOf(offset));
                json_response = new JSONObject(getVkJSONResponse("execute.getMessagesMin", access_token, param));
            } while (checkError(json_response) != 0);

            JSONArray arrayJSON = json_response.getJSONArray("response");
            handlePages(arrayJSON, flagOut, json_response);
            // offset and mRemain move by a fixed 3000 per request, however many entries the reply
            // held.
            offset += 3000;
            mRemain -= 3000;
            try {
                thr.stop();
            } catch (Exception e) {
                ;
            }
            // Once 200 or more entries have been skipped because of growth, this cancels the
            // loop's decrement so one more page is fetched to cover the shifted tail, and those
            // skipped entries are then counted as covered.
            if (mGlobalOffset >= 200) {
                count++;
                mGlobalOffset = 0;
            }
        }

    }

    /**
     * Walks the reply's sub-arrays. Index 0 of each is the direction's current total; when it
     * exceeds the last known total, the difference is the number of leading message entries
     * skipped. For example, known 5000 and reported 5003 give offset_local 4, so entries 1 to 3
     * are skipped, mGlobalOffset grows by 3 and 5003 becomes the new known total in mOut or mIn.
     * Without growth offset_local stays 1, just past the count slot.
     */
    private void handlePages(JSONArray arrayJSON, boolean flagOut, JSONObject json_response) throws JSONException, IOException {
        int countMessage = flagOut ? mOut : mIn;
        for (int i = 0; i < arrayJSON.length(); i++) {

            JSONArray tmparr = arrayJSON.getJSONArray(i);
            int offset_local = 1;

            if (countMessage < tmparr.getInt(0)) {
                offset_local = tmparr.getInt(0) - countMessage + 1;
                mGlobalOffset += offset_local - 1;
                countMessage = tmparr.getInt(0);
                if (flagOut)
                    mOut = countMessage;
                else
                    mIn = countMessage;
            }
            handlerMessages(tmparr, offset_local, flagOut, json_response);
        }

    }

    /**
     * Folds entries from offset onward into mDialog. For each counted uid the first message
     * creates a DialogItem with blank name and photo, both dates set to its date and a count of 1
     * in the scanned direction; later ones widen the start and end dates and add 1 to that
     * direction's count.
     */
    private void handlerMessages(JSONArray array, int offset, boolean flagOut, JSONObject json_response) throws JSONException, IOException {

        // A sub-array of length 1 or less holds only its count and no messages, which marks the
        // end of this direction for getMessage.
        if (array.length() <= 1) {
            mEnd = true;
        } else {
            mEnd = false;
        }

        for (int i = offset; i < array.length(); i++) {
            JSONObject json_object_response = new JSONObject(array.get(i).toString());
            Integer id = json_object_response.getInt("mid");
            String user_id = json_object_response.getString("uid");
            VkMessageItem valueMessage = new VkMessageItem();

            valueMessage.setId(id.toString());
            if (flagOut) {
                valueMessage.setIsOut("1");
            } else {
                valueMessage.setIsOut("0");
            }
            valueMessage.setDate(json_object_response.getLong("date"));
            valueMessage.setUserId(user_id);

            // Integer.valueOf throws NumberFormatException for a uid that is not a number, which
            // ends the run in doWakefulWork's generic handler.
            Integer uid = Integer.valueOf(user_id);

            // Messages with chat_id add nothing to mDialog; the else branch compares the Integer
            // uid with the int mUserOwner by value after unboxing, leaving the owner's own
            // messages out.
            if (json_object_response.has("chat_id")) {
                valueMessage.setChatId(json_object_response.getString("chat_id"));
                valueMessage.setIsChat(true);
                valueMessage.setChatActive(json_object_response.getString("chat_active"));
                valueMessage.setUsersCount("users_count");
                valueMessage.setAdminId("admin_id");
            } else if (uid != mUserOwner) {

                if (!mDialog.containsKey(uid)) {
                    DialogItem dItem = new DialogItem();
                    dItem.setmStartDate(valueMessage.getDate());
                    dItem.setmEndDate(valueMessage.getDate());
                    VkUser u = new VkUser();
                    u.setUID(uid);
                    u.setFirstName("");
                    u.setLastName("");
                    u.setPhoto("");
                    dItem.setmUser(u);
                    if (flagOut) {
                        dItem.setmAmountMessagesOut(1);
                        dItem.setmAmountMessagesIn(0);
                    } else {
                        dItem.setmAmountMessagesOut(0);
                        dItem.setmAmountMessagesIn(1);
                    }
                    mDialog.put(uid, dItem);
                } else {
                    DialogItem dItem = mDialog.get(uid);
                    long startDate = dItem.getmStartDate();
                    long endDate = dItem.getmEndDate();
                    long tmp_date = valueMessage.getDate();
                    // Dates only widen the stored range, so entries may arrive in any order.
                    if (tmp_date < startDate)
                        dItem.setmStartDate(tmp_date);
                    if (tmp_date > endDate)
                        dItem.setmEndDate(tmp_date);
                    if (flagOut) {
                        dItem.setmAmountMessagesOut(dItem.getmAmountMessagesOut() + 1);
                    } else {
                        dItem.setmAmountMessagesIn(dItem.getmAmountMessagesIn() + 1);
                    }
                    mDialog.put(uid, dItem);
                }
            }
        }
    }

    /**
     * Counts one direction through plain messages.get pages of VK_HELPER.VK_MAX_AMOUNT_MESSAGE
     * entries. The first request at offset 0 returns the total in index 0 plus the first page; the
     * loop then requests count = total / page size + 1 more pages at offsets of i page sizes plus
     * global_offset. With a total of two and a half pages, count is 3, so pages 1, 2 and 3 follow
     * page 0. Entries are folded into mDialog as in handlerMessages.
     */
    @SuppressLint("UseSparseArrays")
    private void getMessageByMessagesGet(String access_token, boolean flagOut) throws JSONException, IOException, Exception {
        HashMap<Integer, Integer> count_map = new HashMap<Integer, Integer>();
        int global_offset = 0;
        String out = flagOut ? "1" : "0";
        Map<String, String> param = new HashMap<String, String>();
        param.put("out", out);
        param.put("time_offset", "0");
        param.put("offset", "0");
        param.put("preview_length", "1000");
        param.put("count", String.valueOf(VK_HELPER.VK_MAX_AMOUNT_MESSAGE));
        JSONObject json_response;
        do {
            json_response = new JSONObject(getVkJSONResponse("messages.get", access_token, param));
        } while (checkError(json_response) != 0);


        JSONArray array = json_response.getJSONArray("response");

        for (int i = 1; i < array.length(); i++) {

            JSONObject json_object_response = new JSONObject(array.get(i).toString());
            Integer id = json_object_response.getInt("mid");
            String user_id = json_object_response.getString("uid");
            VkMessageItem valueMessage = new VkMessageItem();

            valueMessage.setId(id.toString());
            valueMessage.setIsOut("1");
            valueMessage.setDate(json_object_response.getLong("date"));
            valueMessage.setUserId(user_id);

            Integer uid = Integer.valueOf(user_id);

            if (json_object_response.has("chat_id")) {
                valueMessage.setChatId(json_object_response.getString("chat_id"));
                valueMessage.setIsChat(true);
                valueMessage.setChatActive(json_object_response.getString("chat_active"));
                valueMessage.setUsersCount("users_count");
                valueMessage.setAdminId("admin_id");
            } else {
                if (!count_map.containsKey(uid)) {
                    count_map.put(uid, 1);
                } else {
                    Integer amount = count_map.get(uid) + 1;
                    count_map.put(uid, amount);
                }
                if (uid != mUserOwner) {
                    if (!mDialog.containsKey(uid)) {
                        DialogItem dItem = new DialogItem();

                        dItem.setmStartDate(valueMessage.getDate());
                        dItem.setmEndDate(valueMessage.getDate());
                        VkUser u = new VkUser();
                        u.setUID(uid);
                        u.setFirstName("");
                        u.setLastName("");
                        u.setPhoto("");
                        dItem.setmUser(u);
                        if (flagOut) {
                            dItem.setmAmountMessagesOut(1);
                            dItem.setmAmountMessagesIn(0);
                        } else {
                            dItem.setmAmountMessagesOut(0);
                            dItem.setmAmountMessagesIn(1);
                        }
                        mDialog.put(uid, dItem);
                    } else {
                        DialogItem dItem = mDialog.get(uid);
                        long startDate = dItem.getmStartDate();
                        long endDate = dItem.getmEndDate();
                        long tmp_date = valueMessage.getDate();
                        if (tmp_date < startDate)
                            dItem.setmStartDate(tmp_date);
                        if (tmp_date > endDate)
                            dItem.setmEndDate(tmp_date);
                        if (flagOut) {
                            dItem.setmAmountMessagesOut(dItem.getmAmountMessagesOut() + 1);
                        } else {
                            dItem.setmAmountMessagesIn(dItem.getmAmountMessagesIn() + 1);
                        }
                        mDialog.put(uid, dItem);
                    }
                }
            }

        }

        int countMessage = Integer.valueOf(array.get(0).toString());
        updateUI(mRemain, countMessage);
        int count = countMessage / VK_HELPER.VK_MAX_AMOUNT_MESSAGE + 1;

        for (int i = 1; count != 0; count--, i++) {
            do {
                Map<String, String> page_param = new HashMap<String, String>();
                page_param.put("out", out);
                page_param.put("time_offset", "0");
                page_param.put("offset", String.valueOf(i * VK_HELPER.VK_MAX_AMOUNT_MESSAGE + global_offset));
                page_param.put("preview_length", "1000");
                page_param.put("count", String.valueOf(VK_HELPER.VK_MAX_AMOUNT_MESSAGE));
                json_response = new JSONObject(getVkJSONResponse("messages.get", access_token, page_param));
            } while (checkError(json_response) != 0);
            array = json_response.getJSONArray("response");
            int tmp_message = Integer.valueOf(array.get(0).toString());
            int offset_local = 1;

            // A total going from 900 to 904 gives offset_local 5, skips entries 1 to 4 and adds 5
            // to global_offset, so later page offsets move along with the shifted list.
            if (tmp_message > countMessage) {
                offset_local = tmp_message - countMessage + 1;
                global_offset += offset_local;
                countMessage = tmp_message;
            }
            // mRemain falls by one page per request and is clamped at 0 before updateUI reports
            // it.
            mRemain -= VK_HELPER.VK_MAX_AMOUNT_MESSAGE;
            if (mRemain < 0)
                mRemain = 0;
            for (int j = offset_local; j < array.length(); j++) {

                JSONObject json_object_response = new JSONObject(array.get(j).toString());
                Integer id = json_object_response.getInt("mid");
                String user_id = json_object_response.getString("uid");
                VkMessageItem valueMessage = new VkMessageItem();

                valueMessage.setId(id.toString());
                valueMessage.setIsOut("1");
                valueMessage.setDate(json_object_response.getLong("date"));
                valueMessage.setUserId(user_id);

                Integer uid = Integer.valueOf(user_id);
                // The owner check comes before the chat test here, so the owner's messages are
                // also left out of count_map.
                if (uid == mUserOwner)
                    continue;

                if (json_object_response.has("chat_id")) {
                    valueMessage.setChatId(json_object_response.getString("chat_id"));
                    valueMessage.setIsChat(true);
                    valueMessage.setChatActive(json_object_response.getString("chat_active"));
                    valueMessage.setUsersCount("users_count");
                    valueMessage.setAdminId("admin_id");
                } else {
                    if (!count_map.containsKey(uid)) {
                        count_map.put(uid, 1);
                    } else {
                        Integer amount = count_map.get(uid) + 1;
                        count_map.put(uid, amount);
                    }
                    if (!mDialog.containsKey(uid)) {
                        DialogItem dItem = new DialogItem();

                        dItem.setmStartDate(valueMessage.getDate());
                        dItem.setmEndDate(valueMessage.getDate());
                        VkUser u = new VkUser();
                        u.setUID(uid);
                        u.setFirstName("");
                        u.setLastName("");
                        u.setPhoto("");
                        dItem.setmUser(u);
                        if (flagOut) {
                            dItem.setmAmountMessagesOut(1);
                            dItem.setmAmountMessagesIn(0);
                        } else {
                            dItem.setmAmountMessagesOut(0);
                            dItem.setmAmountMessagesIn(1);
                        }
                        mDialog.put(uid, dItem);
                    } else {
                        DialogItem dItem = mDialog.get(uid);
                        long startDate = dItem.getmStartDate();
                        long endDate = dItem.getmEndDate();
                        long tmp_date = valueMessage.getDate();
                        if (tmp_date < startDate)
                            dItem.setmStartDate(tmp_date);
                        if (tmp_date > endDate)
                            dItem.setmEndDate(tmp_date);
                        if (flagOut) {
                            dItem.setmAmountMessagesOut(dItem.getmAmountMessagesOut() + 1);
                        } else {
                            dItem.setmAmountMessagesIn(dItem.getmAmountMessagesIn() + 1);
                        }
                        mDialog.put(uid, dItem);
                    }
                }
            }

            updateUI(mRemain, countMessage);
        }


    }

    /**
     * Makes two messages.get requests on the same parameter map, out=1 then out=0, and reads index
     * 0 of each response array as that direction's total. For example, 1200 outgoing and 800
     * incoming set mOut 1200, mIn 800 and mAmount 2000 and return 2000, while insertAmountEnum
     * receives 800 and 1200 under mEnum, which must already be set. A non-numeric total throws
     * NumberFormatException.
     */
    public int getAmountMessage(String access_token) throws JSONException, IOException, NumberFormatException, InterruptedException {
        JSONObject json_response;
        Map<String, String> param = new HashMap<String, String>();
        param.put("out", "1");
        param.put("time_offset", "0");
        param.put("offset", "0");
        param.put("preview_length", "1000");
        param.put("count", String.valueOf(VK_HELPER.VK_MAX_AMOUNT_MESSAGE));
        do {
            json_response = new JSONObject(getVkJSONResponse("messages.get", access_token, param));
        } while (checkError(json_response) != 0);
        JSONArray array = json_response.getJSONArray("response");
        int count = Integer.valueOf(array.get(0).toString());
        mOut = count;
        // Only out changes for the second call; the other puts rewrite the same values.
        param.put("out", "0");
        param.put("time_offset", "0");
        param.put("offset", "0");
        param.put("preview_length", "1000");
        param.put("count", String.valueOf(VK_HELPER.VK_MAX_AMOUNT_MESSAGE));
        do {
            json_response = new JSONObject(getVkJSONResponse("messages.get", access_token, param));
        } while (checkError(json_response) != 0);
        array = json_response.getJSONArray("response");
        count += Integer.valueOf(array.get(0).toString());
        int in = Integer.valueOf(array.get(0).toString());
        mDatabaseHelper.insertAmountEnum(in, count - in, mEnum);
        mIn = in;
        mAmount = count;
        return count;
    }


    /**
     * Tries Wi-Fi, then mobile, then the active network, returning true as soon as one reports
     * connected; a network type the device lacks yields null and is passed over.
     */
    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Only EXTRA_ERROR_CODE_TOKEN_EXPIRED is kept as is. Every other code, including internet and
     * JSON errors, is recorded and broadcast as EXTRA_ERROR_CODE_UNKNOWN. MODE_PRIVATE replaces
     * the previous error file on each call.
     */
    private void stopWnutterServiceError(int error) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            OutputStream outputStream = openFileOutput(FILE_JSON_ERROR, MODE_PRIVATE);
            JSONObject object = new JSONObject();
            object.put("enum", mEnum);
            if (error == EXTRA_ERROR_CODE_TOKEN_EXPIRED)
                object.put("error", error);
            else
                object.put("error", EXTRA_ERROR_CODE_UNKNOWN);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(object.toString());
        } catch (IOException e) {
            Log.e(WnutterService.TAG, "e", e);
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sent even when writing the file failed, with status error_wnutter_service and the same
        // code mapping as the file.
        Intent i = new Intent("wnutter_count");

        i.putExtra("status", "error_wnutter_service");
        if (error == EXTRA_ERROR_CODE_TOKEN_EXPIRED)
            i.putExtra("error_wnutter_code", error);
        else
            i.putExtra("error_wnutter_code", EXTRA_ERROR_CODE_UNKNOWN);
        sendBroadcast(i);
    }

    /**
     * Sends remain as remain_message under status c_message on the wnutter_count action shared by
     * every broadcast in this class.
     */
    private void updateUI(int remain, int current) {
        Intent i = new Intent("wnutter_count");
        i.putExtra("remain_message", remain);
        i.putExtra("status", "c_message");
        sendBroadcast(i);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the VK API method URL with access_token first and then each entry of param as a query
     * parameter, which Uri.Builder percent-encodes, so the comma list from getUsers is sent as one
     * value. The HashMap's iteration order decides the order of the remaining parameters. Returns
     * the raw reply text for the caller to parse.
     */
    private String getVkJSONResponse(String method, String access_token, Map<String, String> param) throws IOException, InterruptedException {

        Uri.Builder uri_tmp = Uri.parse("https://api.vk.com/method/" + method).buildUpon().appendQueryParameter("access_token", access_token);
        for (Map.Entry<String, String> entry : param.entrySet()) {
            uri_tmp.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        String url_request = uri_tmp.build().toString();
        Log.d(TAG, method);
        WnutterFetch fetch = new WnutterFetch();
        String ret = fetch.getUrlData(url_request);

        int error_amount = 60;
        // Retries only while the result is null and connectivity holds. Each failed try, an
        // IOException or a null result, waits one second and uses one of 60 attempts. An
        // IOException from the first fetch above is not caught here.
        for (; ret == null && checkInternet() && error_amount != 0; ) {
            try {
                ret = fetch.getUrlData(url_request);
            } catch (IOException e) {
            }
            if (ret == null) {
                synchronized (this) {
                    wait(1000);
                    error_amount--;
                }
            }
        }

        // Reached with null after 60 failed retries, about a minute of waits, or once
        // checkInternet fails, which has already written and broadcast the internet error.
        if (ret == null) {
            throw new IOException();
        }

        return ret;
    }
}
