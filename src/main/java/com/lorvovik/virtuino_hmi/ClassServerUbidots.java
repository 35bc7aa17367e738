/*
 * Queues read and write requests for numbered virtual pins as short text commands and exchanges
 * them with an Ubidots-style REST service over HTTP, with one request in flight at a time.
 * serverTick drives the cycle. When the buffer holds entries it calls send, which prefers pending
 * writes and batches them into one POST of a JSON array; otherwise it issues a GET for the value
 * of the first read that can be served. Each request runs on an AsyncTask whose background step
 * hands the reply to a Handler. The handlers update the pin cache, remove answered commands, count
 * consecutive failures and give up on commands after the configured number of attempts. A separate
 * path downloads a variable's value history into a local SQLite statistics table while a progress
 * dialog is shown.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on state inherited from ClassServer: commandsBufferList as the shared queue,
 * responseInActive as the gate that allows one request at a time, errorResponses,
 * lastConnectionTime, and mqttTopicsList, which maps pins to variable ids.
 */
public class ClassServerUbidots extends ClassServer {
    /**
     * One dialog is shared by every history download; getServerData dismisses an older dialog
     * before showing a new one, and the task callbacks dismiss whichever dialog this field holds
     * at that moment.
     */
    private ProgressDialog progress;


    /**
     * Minimum gap in ms between write batches, measured from lastSetConnectionTime. Writes queued
     * sooner wait for a later tick, and queued reads wait with them, because send checks for
     * writes first.
     */
    private int delayAfterRequest = 500;
    /**
     * Time of the last write batch, set when it is posted and set again when its reply is handled;
     * it is separate from lastConnectionTime, which also moves with reads and failures.
     */
    long lastSetConnectionTime = 0;
    /**
     * Set by each history download task's constructor and called when a task finishes or is
     * cancelled, so overlapping downloads each call whichever callback was stored last.
     */
    DownloadFinishedCallbackInterface callBack;

    int waitTick = 0;
    long lastSavedTime = 0;

    /**
     * Per-pin cache of the last value read from the server, indexed by pin; an entry with ID -1,
     * as set by the constructors, means nothing has been read yet for that pin.
     */
    public ClassStatUnit virtualMemoryUnit[] = new ClassStatUnit[ActivityMain.numberOfAnalogMemoryValues];
    /**
     * The exact buffer strings included in the last POST; the send reply handler removes one
     * matching buffer entry for each and then empties the list, on success and on failure alike.
     */
    ArrayList<String> lastSendStringList = new ArrayList<String>();
    /**
     * The array last posted. Reply statuses come back by position, so reply element i is matched
     * to element i here when a failed variable is named.
     */
    JSONArray lastSendvariableJsonArray = new JSONArray();

    SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timef = new SimpleDateFormat("kk:mm:ss");
    /**
     * Parses timestamps that carry no zone as UTC; both constructors set the zone, since
     * SimpleDateFormat otherwise uses the device default.
     */
    SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    TimeZone utcZone = TimeZone.getTimeZone("UTC");
    TimeZone tz;
    String lastSendTalkbackCommand = "";
    /**
     * Counts consecutive failed requests, reports them to informDisconnectPin when
     * serverCheckDisconnectPin is set, and is reset to 0 by any successful reply.
     */
    int serverDisconnectAtempts = 0;
    boolean delme = true;

    public ClassServerUbidots() {
        // Every pin slot starts as a placeholder with ID -1, so getLastValue returns null until a
        // read succeeds; ActivityMain.numberOfAnalogMemoryValues fixes the array length.
        for (int i = 0; i < ActivityMain.numberOfAnalogMemoryValues; i++) {
            virtualMemoryUnit[i] = new ClassStatUnit(-1, 0, 0);
        }
        UTCFormat.setTimeZone(utcZone);
    }

    public ClassServerUbidots(int id ) {
       super(id);
        // Same setup as the no-argument constructor, done after id is passed to the superclass.
        for (int i = 0; i < ActivityMain.numberOfAnalogMemoryValues; i++) {
            virtualMemoryUnit[i] = new ClassStatUnit(-1, 0, 0);
        }
        UTCFormat.setTimeZone(utcZone);
    }


    @Override
    public ClassStatUnit getLastValue(int pin ) {
        // Returns a fresh unit instead of the cached object, or null when the pin has never been
        // read; a pin outside the array throws ArrayIndexOutOfBoundsException.
        if (virtualMemoryUnit[pin].ID >= 0)
            return new ClassStatUnit(pin, virtualMemoryUnit[pin].value, virtualMemoryUnit[pin].date);
        else return null;
    }


    @Override
    public void send() {
        // Writes take priority: while any write is queued no read is requested, and a batch goes
        // out only after delayAfterRequest has passed. With the 500 ms default, a batch posted at
        // t = 10000 blocks the next one until after t = 10500, or later if the reply arrives after
        // that and resets the time.
        long currentTime =  Calendar.getInstance().getTimeInMillis();
        if (isVariableToSendInBuffer()) {
            if (currentTime > lastSetConnectionTime + delayAfterRequest) {
                // Building the array also drops writes that cannot be sent, so it can come back
                // empty. Then nothing is posted this tick, and with those writes gone a later tick
                // can move on to reads.
                lastSendvariableJsonArray = getSendVariablesAsJsonArray();
                if (lastSendvariableJsonArray.length() > 0) {
                    String url_Ubidots = ipAddress;
                    // A slash is ensured before the path, e.g. "host/api" becomes
                    // "host/api/collections/values/?force=true&token=..."; the token is
                    // thingSpeakSettings.channelID.
                    if (!url_Ubidots.endsWith("/")) url_Ubidots += "/";
                    url_Ubidots += "collections/values/?force=true&token=" + thingSpeakSettings.channelID;
                    lastConnectionTime = currentTime;
                    lastSetConnectionTime = currentTime;
                    // Set before the task starts so serverTick stops calling send until the task's
                    // onPostExecute clears the flag.
                    responseInActive = true;
                    new HttpRequestAsyncMultiSendCommand(url_Ubidots, lastSendvariableJsonArray).execute();
                }
            }
        } else {
            // Reached only when no write is queued. The chosen read stays in the buffer until its
            // reply handler removes it, so a failed read is requested again on a later tick.
            ClassMqttTopic topic = getFirstInfoVariableFromBuffer();
            if (topic != null) {
                // page_size=1 limits the reply to one value per read; this URL is built on
                // baseUrl(), while writes are built on ipAddress.
                String url_Ubidots = baseUrl() + "variables/" + topic.topic2 + "/values/?page_size=1&token=" + thingSpeakSettings.channelID;
                lastConnectionTime = currentTime;
                new HttpRequestInfoCommand(url_Ubidots, topic).execute();
            }
        }
    }//send

    @Override
    public void serverTick() {
        // Nothing starts while wait is set or a request is in flight. A non-empty buffer is worked
        // off first, and new read commands are requested from ActivityMain only when the buffer is
        // empty and isTimeToSend reports that the refresh is due.
        if (!wait & !responseInActive) {
            if (commandsBufferList.size() > 0) send();
            else if (isTimeToSend()) ActivityMain.addInfoCommandsToServerBuffer(this, 0);
        }
    }

    /**
     * Buffer entries: a read is "!Vpp=?", a write "!Vpp=<value>", pp the pin with two digits at
     * least. Entries are compared whole, never by prefix.
     */
    static String commandKey(int pin) {
        // Pins below 10 get a leading zero: pin 5 gives "!V05=" and pin 12 gives "!V12="; pins of
        // 100 and over get three digits.
        return "!V" + (pin < 10 ? "0" : "") + pin + "=";
    }

    static int commandPin(String command) {
        // Reads the digits between the "!V" prefix and the first '=': "!V05=3.5" gives
        // substring(2, 4) = "05", so pin 5. This relies on every buffer entry having the
        // commandKey form.
        return Integer.parseInt(command.substring(2, command.indexOf('=')));
    }

    static boolean isReadCommand(String command) {
        // Any entry whose text ends in "=?" counts as a read; all other entries are writes.
        return command.endsWith("=?");
    }

    @Override
    String pinKey(int pinMode, int pin, int unitID, int functionID) {
        // Keys depend only on pin mode and pin, e.g. mode 200 and pin 7 give "200/7"; unit and
        // function IDs are ignored.
        return pinMode + "/" + pin;
    }

    @Override
    public void addInfoCommands(ArrayList<ClassCommandMini> commands) {
        ArrayList<String> list = new ArrayList<>();
        // Only pin mode 200 with a non-negative pin is served, and reads are de-duplicated, so a
        // pin already waiting to be read is not queued twice.
        for (ClassCommandMini cmd : commands) if (cmd.pinMode == 200 && cmd.pin >= 0) list.add(commandKey(cmd.pin) + "?");
        addMultiCommandBuffer(list, false);
    }

    @Override
    public void addCommand(ClassCommandMini cmd) {
        ArrayList<String> list = new ArrayList<>();
        // Writes are always appended, even when an identical entry is already queued, so each
        // setting gets sent; a command with another pin mode adds nothing.
        if (cmd.pinMode == 200 && cmd.pin >= 0) list.add(commandKey(cmd.pin) + ActivityMain.doubleToString(cmd.value));
        addMultiCommandBuffer(list, true);
    }

    /**
     * The pending writes of usable variables, in buffer order, each also added to
     * lastSendStringList; a write that cannot be sent leaves the buffer.
     */
    public JSONArray getSendVariablesAsJsonArray() {
        JSONArray array = new JSONArray();
        lastSendStringList.clear();
        // Example with ten topics and the buffer ["!V03=?", "!V05=2.5", "!V40=1"]: the read is
        // skipped, pin 5 yields {"variable": topic2 of pin 5, "value": 2.5}, and "!V40=1" is
        // removed because pin 40 has no topic.
        for (int i = 0; i < commandsBufferList.size(); i++) {
            String command = commandsBufferList.get(i);
            if (isReadCommand(command)) continue;
            int pin = commandPin(command);
            try {
                // A write needs a non-empty topic field, while the posted variable name is taken
                // from topic2.
                if (pin < mqttTopicsList.size() && isCommandAcceptable(pin)) {
                    double value = Double.parseDouble(command.substring(command.indexOf('=') + 1));
                    array.put(new JSONObject().put("variable", mqttTopicsList.get(pin).topic2).put("value", value));
                    lastSendStringList.add(command);
                    continue;
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
            // Reached for an out-of-range pin, an empty topic, a value that cannot be parsed or a
            // JSON error; i-- keeps the index on the entry that moved into the removed slot.
            commandsBufferList.remove(i--);
        }
        return array;
    }

    /** Adds the non-empty commands in order; unless addAlways, one already queued is not added again. */
    public void addMultiCommandBuffer(ArrayList<String> commands, boolean addAlways) {
        for (String command : commands)
            if (command.length() > 0 && (addAlways || !commandsBufferList.contains(command))) commandsBufferList.add(command);
    }

    public boolean isVariableToSendInBuffer() {
        // send uses this to choose between the write path and the read path.
        for (String command : commandsBufferList) if (!isReadCommand(command)) return true;
        return false;
    }

    /** The variable of the first read that can be served, left in the buffer; reads of unusable pins leave it. */
    public ClassMqttTopic  getFirstInfoVariableFromBuffer() {
        for (int i = 0; i < commandsBufferList.size(); i++) {
            String command = commandsBufferList.get(i);
            if (!isReadCommand(command)) continue;
            int pin = commandPin(command);
            // A read needs topic2, the variable id used in the GET URL. A pin missing from the
            // list, or one with an empty topic2, has its read dropped so it cannot block later
            // reads.
            ClassMqttTopic topic = pin < mqttTopicsList.size() ? getVariableFromPin(pin) : null;
            if (topic != null && topic.topic2.length() > 0) return topic;
            commandsBufferList.remove(i--);
        }
        return null;
    }

    private void clearLastSendCommandsFromBuffer() {
        // Removes only the first buffer entry equal to each sent string. Two identical writes sent
        // together remove two entries, while writes queued after the batch was built stay for the
        // next batch.
        for (int i = 0; i < lastSendStringList.size(); i++) {
            String var = lastSendStringList.get(i);
            for (int ii = 0; ii < commandsBufferList.size(); ii++) {
                if (commandsBufferList.get(ii).equals(var)) {
                    commandsBufferList.remove(ii);
                    break;
                }
            }
        }
    }

    public void clearCommandFromBuffer(String command) {
        for (int i = 0; i < commandsBufferList.size(); i++) {
            // The argument is the text after "!V" and must match whole; for example, "05=?"
            // removes every read of pin 5.
            if (commandsBufferList.get(i).equals("!V" + command)) commandsBufferList.remove(i--);
        }
    }

    public void clearAllSendCommandFromBuffer() {
        // Drops every queued write, answered or not; the send reply handler calls it once
        // communicationAttempts consecutive failures are reached.
        for (int i = 0; i < commandsBufferList.size(); i++) {
            if (!isReadCommand(commandsBufferList.get(i))) commandsBufferList.remove(i--);
        }
    }

    public boolean clearInfoCommandFromBuffer(int ID) {
        // Builds the same "!Vpp=?" form as commandKey by hand and removes all copies; the result
        // is always true.
        String tID = ID + "";
        if (ID < 10) tID = "0" + tID;
        String command = "!V" + tID;
        for (int i = 0; i < commandsBufferList.size(); i++) {
            if (commandsBufferList.get(i).equals(command + "=?")) commandsBufferList.remove(i--);
        }
        return true;
    }

    /**
     * Handles the server reply to a last-value read request
     */
    @SuppressLint("HandlerLeak")
    Handler infoCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg2 carries the pin from the request task, and obj holds the reply text, or "error"
            // when the request got no usable reply.
            String readMessage = (String) msg.obj;
            int pin = msg.arg2;
            boolean ok = true;
            if (PublicVoids.isJSONValid(readMessage)) {
                try {
                    JSONObject jsonObject = new JSONObject(readMessage);
                    JSONArray resultsArray = jsonObject.getJSONArray("results");

                    long date = 0;
                    // 0.0000001 marks that no value was found, so a real value equal to it is
                    // treated the same way; when there are several results, the last one read
                    // wins.
                    double value = 0.0000001;
                    for (int i = 0; i < resultsArray.length(); i++) {
                        JSONObject arrayObject = resultsArray.getJSONObject(i);
                        if (arrayObject.has("created_at")) {
                            date = arrayObject.getLong("created_at");
                        }
                        if (arrayObject.has("value")) {
                            value = arrayObject.getDouble("value");
                        }
                    }
                    // A value found is stored. The answered read leaves the buffer either way (an
                    // empty result or an entry without a value too), so it is not requested again
                    // in this cycle.
                    if (value != 0.0000001 && pin < virtualMemoryUnit.length) {
                        virtualMemoryUnit[pin] = new ClassStatUnit(pin, value, date);
                        ActivityMain.setPinValue(200, pin, ID, 0, 0, value, null);
                    }
                    clearInfoCommandFromBuffer(pin);


                } catch (JSONException e) {
                    ok = false;
                }
            } else ok = false;
            if (ok) {
                // On success the status icon is set to 6 and clearServerOK runs 400 ms later.
                // lastConnectionTime restarts only when nothing else is queued, so the refresh
                // interval counts from the end of a burst of reads.
                setStatusIconImage(6);
                errorResponses = 0;
                serverDisconnectAtempts = 0;
                if (serverCheckDisconnectPin >= 0) {
                    informDisconnectPin(0);
                }
                final Handler handler = new Handler();
                handler.postDelayed(clearServerOK, 400);
                if (commandsBufferList.size() == 0) lastConnectionTime = Calendar.getInstance().getTimeInMillis();
            } else {
                // On failure the read stays queued, and lastConnectionTime is moved back so that
                // only 1000 ms of refreshTime remain; with a 60000 ms refresh, a failure at time T
                // stores T - 59000.
                lastErrorMessage = readMessage;
                errorResponses++;
                setStatusIconImage(1);
                long date = Calendar.getInstance().getTimeInMillis();
                lastConnectionTime = date - refreshTime + 1000;
                if (serverCheckDisconnectPin >= 0) {
                    serverDisconnectAtempts++;
                    informDisconnectPin(serverDisconnectAtempts);
                }
                // errorResponses is shared with the send handler, so read and write failures add
                // up. Once the limit is reached the read is given up, the interval restarts from
                // now and the counter resets.
                if (errorResponses >= ActivityMain.moreSettings.communicationAttempts) {
                    clearInfoCommandFromBuffer(pin);
                    lastConnectionTime = date;
                    if (ActivityMain.showErrorsLog()) {
                        // errorStatus 3 and the appended log entry are set only when the errors
                        // log is enabled; otherwise the status is reset to 0.
                        errorStatus = 3;
                        if (lastErrorMessage.length() > 0)
                            errorsBuffer += " \nError: " + lastErrorMessage + "\nTime:" + ActivityMain.TheDateFormat.format(date) + " " + ActivityMain.timeWithSecsFormat.format(date) + "\n";
                        else errorsBuffer += " \nError\nTime:" + ActivityMain.TheDateFormat.format(date) + " " + ActivityMain.timeWithSecsFormat.format(date) + "\n";
                        Toast.makeText(ActivityMain.appContext, lastErrorMessage + "\n" + ActivityMain.appContext.getResources().getString(R.string.server_commands_cenceled), Toast.LENGTH_SHORT).show();
                    } else errorStatus = 0;
                    setStatusIconImage(1);
                    errorResponses = 0;
                }
            }
        }
    };

    /**
     * Handles the server reply to a multi-value send request
     */
    @SuppressLint("HandlerLeak")
    Handler setCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String readMessage = (String) msg.obj;
            boolean ok = true;
            try {

                // The reply must be a JSON array with one object per posted value, in posting
                // order. Any other text, including "error" or an empty reply, throws and takes the
                // failure path.
                JSONArray jsonArray = new JSONArray(readMessage);
                String text = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject com = jsonArray.getJSONObject(i);
                    if (com.has("status_code")) {
                        int statusCode = com.getInt("status_code");
                        text += "statusCode " + i + "=" + statusCode;
                        // A status of 400 for element i is logged against the i-th posted
                        // variable. The toast shows the status codes gathered so far and appears
                        // only when that element carries an errors object; other codes are only
                        // collected.
                        if ((statusCode == 400) & ActivityMain.showErrorsLog()) {
                            errorStatus = 3;
                            errorsBuffer += "\n" + getVariableErrorInfo(i) + "\n";
                            if (com.has("errors")) {
                                JSONObject errors = com.getJSONObject("errors");
                                errorsBuffer += errors.toString() + "\n";
                                showMessage(text);
                            }
                        }
                    }
                }

                // Per-value errors still count as a delivered batch: the sent writes leave the
                // buffer and the failure counters reset.
                clearLastSendCommandsFromBuffer();

                setStatusIconImage(6);
                errorResponses = 0;
                serverDisconnectAtempts = 0;
                if (serverCheckDisconnectPin >= 0) {
                    informDisconnectPin(0);
                }
                final Handler handler = new Handler();
                handler.postDelayed(clearServerOK, 400);

            } catch (JSONException e) {
                Log.e("setCommandHandler", ">>>>============== error= " + e.getMessage());
                ok = false;
            }
            // Runs on success and failure alike: the delay before the next batch counts from the
            // reply, and the sent list is emptied only after the buffer has been cleared of it. On
            // failure the writes stay queued and are rebuilt into a new batch.
            lastSetConnectionTime = Calendar.getInstance().getTimeInMillis();
            lastSendStringList.clear();
            if (!ok) {
                lastErrorMessage = readMessage;
                errorResponses++;
                setStatusIconImage(1);
                long date = Calendar.getInstance().getTimeInMillis();
                // Leaves 2000 ms of refreshTime, one second more than after a failed read.
                lastConnectionTime = date - refreshTime + 2000;
                if (serverCheckDisconnectPin >= 0) {
                    serverDisconnectAtempts++;
                    informDisconnectPin(serverDisconnectAtempts);
                }
                // Once the allowed attempts are used up, every queued write is dropped, not just
                // those of the last batch.
                if (errorResponses >= ActivityMain.moreSettings.communicationAttempts) {
                    clearAllSendCommandFromBuffer();
                    if (ActivityMain.showErrorsLog()) {
                        errorStatus = 3;
                        long timeL = System.currentTimeMillis();
                        if (lastErrorMessage.length() > 0)
                            errorsBuffer += " \nError: " + lastErrorMessage + "\nTime:" + ActivityMain.TheDateFormat.format(timeL) + " " + ActivityMain.timeWithSecsFormat.format(timeL) + "\n";
                        else errorsBuffer += " \nError\nTime:" + ActivityMain.TheDateFormat.format(timeL) + " " + ActivityMain.timeWithSecsFormat.format(timeL) + "\n";
                        Toast.makeText(ActivityMain.appContext, lastErrorMessage + "\n" + ActivityMain.appContext.getResources().getString(R.string.server_commands_cenceled), Toast.LENGTH_SHORT).show();
                    } else errorStatus = 0;
                    setStatusIconImage(1);
                    errorResponses = 0;
                }
            }
        }
    };

    /**
     * Posts one batch of writes and passes the reply to setCommandHandler, which runs on the
     * looper of the thread that created this server, since the Handler was bound when the field
     * was initialised.
     */
    private class HttpRequestAsyncMultiSendCommand extends AsyncTask<Void, Void, Void> {
        private String requestReply;
        private String url_Ubidots;
        JSONArray variablesJsonArray = null;

        public HttpRequestAsyncMultiSendCommand(String url, JSONArray variablesJsonArray) {
            // responseInActive is raised already in the constructor, before execute is called, not
            // only in onPreExecute.
            responseInActive = true;
            url_Ubidots = url;
            this.variablesJsonArray = variablesJsonArray;
            setStatusIconImage(2);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            lastErrorMessage = "";
            requestReply = postRequest(url_Ubidots, variablesJsonArray);
            // An empty reply is passed on unchanged and then fails JSON parsing in the handler.
            if (requestReply == null) {
                requestReply = "error";
                lastErrorMessage = requestReply;
            } //no response from server
            // arg1 holds the reply length, which the handler does not read.
            setCommandHandler.obtainMessage(0, requestReply.length(), 0, requestReply).sendToTarget();
            return null;
        }

        protected void onPostExecute(Void unused) {
            // Clears the flag only after the background step has queued the reply message.
            responseInActive = false;
        }

        @Override
        protected void onPreExecute() {
            responseInActive = true;
        }
    }

    /**
     * Reads one variable; the pin comes from the topic, not from the buffer entry.
     */
    private class HttpRequestInfoCommand extends AsyncTask<Void, Void, Void> {
        private String requestReply;
        private String url_Ubidots;
        private int pin = -1;

        public HttpRequestInfoCommand(String url, ClassMqttTopic mqttTopic) {
            responseInActive = true;
            url_Ubidots = url;
            pin = mqttTopic.pin;
            setStatusIconImage(2);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            lastErrorMessage = "";
            requestReply = getRequest(url_Ubidots);
            // Unlike the write task, this task also turns an empty reply into "error".
            if (requestReply == null || requestReply.length() == 0) {
                requestReply = "error";
                lastErrorMessage = requestReply;
            } //no response from server
            // The pin travels in arg2 so the handler can store the value and remove that pin's
            // read.
            infoCommandHandler.obtainMessage(0, requestReply.length(), pin, requestReply).sendToTarget();

            return null;
        }

        protected void onPostExecute(Void unused) {
            responseInActive = false;
        }

        @Override
        protected void onPreExecute() {
            responseInActive = true;
        }
    }

    /**
     * Callers of getServerData implement this to learn that a history download ended, whether
     * through success, an error or cancellation.
     */
    public interface DownloadFinishedCallbackInterface {
        void onDownloadFinished();
    }

    public ClassMqttTopic getVariableFromPin(int pin) {
        // Returns null for a negative pin or a null list. A pin at or beyond the list size throws
        // IndexOutOfBoundsException, which getFirstInfoVariableFromBuffer avoids by checking the
        // size first.
        if (pin >= 0) {
            try {
                return mqttTopicsList.get(pin);
            } catch (NullPointerException e) {
                return null;
            }
        } else return null;
    }

    public String getRequest(String url) {
        String result = "";
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            String fullURL = url;
            if (!url.startsWith("http")) fullURL = "http://" + url;
            URI uri = new URI(fullURL);
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity responseEntity = response.getEntity();
            InputStream is = responseEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            result = reader.readLine();
            is.close();
        } catch (ClientProtocolException e) {
            result = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            result = e.getMessage();
            e.printStackTrace();
        } catch (URISyntaxException e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * start (epoch ms) is passed unchanged as the start parameter. Without a variable for the pin it
     * returns without showing a dialog or calling callBack.
     */
    public void getServerData(int pin, long start, ClassDatabaseStat tempDataBase, final int serverID, DownloadFinishedCallbackInterface callBack) {
        ClassMqttTopic topic = getVariableFromPin(pin);
        if (topic == null) return;
        // The history URL differs from the read URL only in having start in place of page_size=1.
        String url_Ubidots = baseUrl() + "variables/" + topic.topic2 + "/values/?start=" + start + "&token=" + thingSpeakSettings.channelID;
        lastConnectionTime = Calendar.getInstance().getTimeInMillis();
        // A dialog left from an earlier download is closed first, so only one is on screen.
        if (progress != null) progress.dismiss();
        progress = ProgressDialog.show(ActivityMain.appContext, ActivityMain.appContext.getString(R.string.iot_download) + name, ActivityMain.appContext.getResources().getString(R.string.public_please_wait), true);
        // appContext must be an Activity, because the task casts it to post progress through
        // runOnUiThread.
        new HttpRequestAsyncTaskGetData(ActivityMain.appContext, url_Ubidots, tempDataBase, pin, callBack).execute();
    }


    class HttpRequestAsyncTaskGetData extends AsyncTask<Void, Void, Void> {
        final int handlerState = 0;
        private String getDataURL;
        private String requestReply;
        Context context;
        Resources res;
        /**
         * Stays 1 unless the whole parse and store succeed, which covers a null reply, invalid
         * JSON and JSON errors.
         */
        private int errorCode = 1;
        DownloadFinishedCallbackInterface callback;

        private int pin;

        public HttpRequestAsyncTaskGetData(Context con, String url, ClassDatabaseStat tempDataBase, int pin, DownloadFinishedCallbackInterface callBack) {
            context = con;
            getDataURL = url;
            this.pin = pin;
            responseInActive = true;
            setStatusIconImage(2);
            res = context.getResources();
            this.tempDataBase = tempDataBase;
            ClassServerUbidots.this.callBack = callBack;
        }

        boolean avgBoolean = false;
        long index = 0;
        ClassDatabaseStat tempDataBase = null;
        int percent;
        /**
         * Filled in reverse reply order, since each value is inserted at the front.
         */
        final ArrayList<ClassStatUnit> unitsList = new ArrayList<ClassStatUnit>();

        @Override
        protected Void doInBackground(Void... arg0) {
            lastErrorMessage = "";
            requestReply = getRequest(getDataURL);
            // A null reply leaves errorCode at 1 and goes straight to clearing responseInActive.
            if (requestReply != null) {
                if (PublicVoids.isJSONValid(requestReply)) {
                    try {
                        JSONObject jsonObject = new JSONObject(requestReply);
                        final JSONArray jArray = jsonObject.getJSONArray("results");

                        ((Activity) ActivityMain.appContext).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!progress.isShowing()) progress.show();
                                        progress.setMessage(res.getString(R.string.thingspeak_save_values) + jArray.length());
                                    }
                                });
                        // Integer division sets the step. 250 values give th = 25, and since
                        // percent starts at -10, progress reads 0% at 25, 10% at 50 and so on.
                        // With fewer than 10 values th is 0 and only one update (0%) is shown, at
                        // i = 0.
                        int th = Math.round(jArray.length() / 10);
                        percent = -10;
                        // progress is reported every tenth of the values
                        int nextStep = th;
                        for (int i = 0; i < jArray.length(); i++) {
                            if (i == nextStep) {
                                percent += 10;
                                ((Activity) ActivityMain.appContext).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!progress.isShowing()) progress.show();
                                                progress.setMessage(res.getString(R.string.thingspeak_convert) + percent + "%");
                                            }
                                        });
                                nextStep += th;
                            }

                            JSONObject arrayObject = jArray.getJSONObject(i);
                            long date = 0;
                            double value = 0.0000001;
                            if (arrayObject.has("created_at")) {
                                date = arrayObject.getLong("created_at");
                            }
                            if (arrayObject.has("value")) {
                                value = arrayObject.getDouble("value");
                            }
                            // Entries without a value, or with the sentinel value, are skipped; an
                            // entry without created_at keeps date 0.
                            if (value != 0.0000001) {
                                ClassStatUnit nUnit = new ClassStatUnit(0, value, date);
                                // Inserting at index 0 reverses the reply's order, so results [a,
                                // b, c] are stored as c, b, a.
                                unitsList.add(0, nUnit);
                            }
                        }
                        ((Activity) ActivityMain.appContext).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!progress.isShowing()) progress.show();
                                        progress.setMessage(res.getString(R.string.thingspeak_delete_values));
                                    }
                                });
                        ((Activity) ActivityMain.appContext).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!progress.isShowing()) progress.show();
                                        progress.setMessage(res.getString(R.string.thingspeak_loaded_part1) + " " + unitsList.size() + " " + res.getString(R.string.thingspeak_loaded_part2));
                                    }
                                });
                        // Existing rows are deleted before the new ones are written, so the table
                        // holds only this download; the deletion happens before the insert
                        // transaction begins.
                        tempDataBase.deleteAllValues();
                        SQLiteDatabase db = tempDataBase.getWritableDatabase();
                        db.beginTransaction();
                        // A single ContentValues is reused; each row sets the same three keys, so
                        // nothing carries over between rows.
                        ContentValues values = new ContentValues();
                        for (index = 0; index < unitsList.size(); index++) {
                            ClassStatUnit unit = unitsList.get((int) index);
                            values.put("value", unit.value);
                            values.put("date", unit.date);
                            values.put("sID", unit.sID);
                            db.insert("statUnit", null, values);
                            (((Activity) ActivityMain.appContext)).runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!progress.isShowing()) progress.show();
                                            progress.setMessage(res.getString(R.string.thingspeak_saved_part1) + " " + index + " " + res.getString(R.string.thingspeak_saved_part2) + unitsList.size() + " " + res.getString(R.string.thingspeak_saved_part3));
                                        }
                                    });
                        }
                        // All inserts are committed together as one transaction.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        try {
                            db.close();
                        } catch (Exception e) {
                        }
                        unitsList.clear();
                        errorCode = 0;
                        // As in the read handler, the refresh interval restarts only when no
                        // command is queued.
                        if (commandsBufferList.size() == 0) lastConnectionTime = Calendar.getInstance().getTimeInMillis();
                    } catch (JSONException e) {
                        errorCode = 1;
                        e.printStackTrace();
                    }
                } else errorCode = 1;
            }
            // Cleared here as well as in onPostExecute, so serverTick can send again before the
            // dialog is closed.
            responseInActive = false;
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation resets the status icon to 0 and still calls the stored callback.
            setStatusIconImage(0);
            responseInActive = false;
            if (progress != null) progress.dismiss();
            if (callBack != null) callBack.onDownloadFinished();
        }

        @Override
        protected void onPostExecute(Void result) {
            responseInActive = false;
            if (progress != null) progress.dismiss();
            if (errorCode == 0) {
                setStatusIconImage(6);
                final Handler handler = new Handler();
                handler.postDelayed(clearServerOK, 400);

            } else {
                // On failure the dialog shows the raw reply text.
                PublicVoids.showInfoDialog(ActivityMain.appContext, res.getString(R.string.thingspeak_error_response) + ": " + requestReply);
                setStatusIconImage(1);
            }
            if (callBack != null) callBack.onDownloadFinished();
        }

        @Override
        protected void onPreExecute() {
            responseInActive = true;
        }

    }//HttpRequestAsyncTaskGetData


    /**
     * Connect timeout is 5 s and read timeout 20 s. As in getRequest, a url without a scheme gets
     * "http://". The body is the array's JSON text sent as application/json. Only the first line of
     * the reply is returned, or the exception message on failure.
     */
    public String postRequest(String url, JSONArray jsonArray) {
        String result = "";
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            if (!url.startsWith("http")) url = "http://" + url;
            URI uri = new URI(url);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(uri);
            StringEntity stringEntity = new StringEntity(jsonArray.toString());
            stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpPost.setEntity(stringEntity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            InputStream is = responseEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            result = reader.readLine();
            is.close();
        } catch (ClientProtocolException e) {
            result = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            result = e.getMessage();
            e.printStackTrace();
        } catch (URISyntaxException e) {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    private String getVariableErrorInfo(int i) {
        // Builds the log line for reply element i from the i-th posted object; an index past the
        // posted array, or a JSON error, gives "\nError".
        if (lastSendvariableJsonArray.length() > i) {
            try {
                JSONObject sentCommand = lastSendvariableJsonArray.getJSONObject(i);
                String variable = "";
                if (sentCommand.has("variable")) variable = sentCommand.getString("variable");
                long time = System.currentTimeMillis();
                return res.getString(R.string.email_error) + " " + res.getString(R.string.ubidots_variable_id) + ":" + variable + "\nTime:" + ActivityMain.TheDateFormat.format(time) + " " + ActivityMain.timeWithSecsFormat.format(time);
            } catch (JSONException e) {
                return "\nError";
            }
        } else {
            return "\nError";
        }
    }

    private long getUTCtoLocalDate(String dateString) {
        // Parses a "yyyy-MM-dd'T'HH:mm:ss" timestamp as UTC into epoch milliseconds;
        // "1970-01-01T00:00:01" gives 1000, and a parse error gives 0.
        try {
            Date datee = UTCFormat.parse(dateString);
            return datee.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private boolean isCommandAcceptable(int v) {
        try {
            // A write is accepted when its topic field is non-empty. A null list, element or field
            // gives false; an index past the list throws, which getSendVariablesAsJsonArray avoids
            // by checking the size first.
            return mqttTopicsList.get(v).topic.length() > 0;
        } catch (NullPointerException e) {
            return false;
        }
    }



    private void showMessage(final String message) {
        ((Activity) ActivityMain.appContext).runOnUiThread(new Runnable() {
            public void run() {
                PublicVoids.showToast(ActivityMain.appContext, message);
            }
        });
    }

}
