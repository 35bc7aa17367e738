package com.lorvovik.virtuino_hmi;


import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A ThingSpeak channel and its TalkBack queue over HTTP (server type 4). Pin mode 100 is channel
 * field 1-8: writes queued while the uploader holds wait go out as one update, reads fetch the
 * channel's last entry for all fields at once. Pin mode 101 with commandType 3 adds commandText to
 * the TalkBack queue at position pin (0 or less: at the end). The ids and keys are in
 * thingSpeakSettings; ipAddress is the service's address.
 *
 * Buffer strings: "field<n>=<value>" (a field's later write replaces its earlier one),
 * "command_string=<text>&position=<p>" and "last" (the read of the last entry).
 */
public class ClassServerThingSpeak extends ClassServer {
    static final String READ = "last";

    public ClassServerThingSpeak(int id) {
        super(id);
    }

    /** Field values have no unit or function. */
    @Override
    String pinKey(int pinMode, int pin, int unitID, int functionID) {
        return pinMode + "/" + pin;
    }

    @Override
    public void addCommand(ClassCommandMini cmd) {
        if (cmd.pinMode == 100 && cmd.pin >= 1 && cmd.pin <= 8) {
            String field = "field" + cmd.pin + "=";
            for (int i = commandsBufferList.size() - 1; i >= 0; i--)
                if (commandsBufferList.get(i).startsWith(field)) commandsBufferList.remove(i);
            commandsBufferList.add(field + ActivityMain.doubleToString(cmd.value));
        } else if (cmd.pinMode == 101 && cmd.commandType == 3 && cmd.commandText != null)
            commandsBufferList.add("command_string=" + cmd.commandText + "&position=" + (cmd.pin > 0 ? cmd.pin : ""));
    }

    @Override
    public void addInfoCommands(ArrayList<ClassCommandMini> commands) {
        for (ClassCommandMini c : commands)
            if (c.pinMode == 100 && !commandsBufferList.contains(READ)) commandsBufferList.add(READ);
    }

    @Override
    public void serverTick() {
        if (wait || responseInActive) return;
        if (commandsBufferList.size() > 0) send();
        else if (isTimeToSend()) ActivityMain.addInfoCommandsToServerBuffer(this, 0);
    }

    /** One request: the field writes as one update, else the first TalkBack command, else the read. */
    @Override
    public void send() {
        ArrayList<String> sent = new ArrayList<>();
        for (String s : commandsBufferList) if (s.startsWith("field")) sent.add(s);
        String url, body = null;
        if (sent.size() > 0) {
            url = baseUrl() + "update.json";
            body = "api_key=" + thingSpeakSettings.writeKey + "&" + TextUtils.join("&", sent);
        } else if (!commandsBufferList.get(0).equals(READ)) {
            sent.add(commandsBufferList.get(0));
            url = baseUrl() + "talkbacks/" + thingSpeakSettings.talkbackID + "/commands.json";
            body = "api_key=" + thingSpeakSettings.talkbackKey + "&" + sent.get(0);
        } else {
            sent.add(READ);
            url = baseUrl() + "channels/" + thingSpeakSettings.channelID + "/feeds/last.json?api_key=" + thingSpeakSettings.readKey;
        }
        responseInActive = true;
        lastConnectionTime = System.currentTimeMillis();
        setStatusIconImage(2);
        String requestBody = body;
        new Thread(() -> {
            String reply, error = null;
            try {
                reply = request(url, requestBody);
            } catch (IOException e) {
                reply = null;
                error = e.toString();
            }
            String answer = reply, errorText = error;
            mainHandler.post(() -> onReply(sent, answer, errorText));
        }).start();
    }

    /** GET, or POST of the form body when there is one; the reply's body. A failed status throws with the body. */
    static String request(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            String text = bytes.toString("UTF-8");
            if (status >= 400) throw new IOException("HTTP " + status + " " + text);
            return text;
        } finally {
            c.disconnect();
        }
    }

    /**
     * On the main thread. An update must answer its entry, a TalkBack command its id; the last
     * entry (-1 when the channel has none) gives the values of its fields. A failure is retried
     * until communicationAttempts failures in a row, then the request is dropped.
     */
    void onReply(ArrayList<String> sent, String reply, String error) {
        responseInActive = false;
        if (error == null) {
            try {
                if (sent.get(0).equals(READ)) {
                    if (!reply.trim().equals("-1")) {
                        JSONObject entry = new JSONObject(reply);
                        for (int i = 1; i <= 8; i++)
                            if (!entry.isNull("field" + i))
                                ActivityMain.setPinValue(100, i, ID, 0, 0, 0, entry.getString("field" + i));
                    }
                } else if (!new JSONObject(reply).has(sent.get(0).startsWith("field") ? "entry_id" : "id"))
                    error = reply;
            } catch (JSONException e) {
                error = reply;
            }
        }
        // One buffer entry per request sent: an equal command queued again is still to be sent.
        Runnable removeSent = () -> {
            for (String s : sent) commandsBufferList.remove(s);
        };
        if (error == null) removeSent.run();
        onRequestResult(error, removeSent);
    }
}
