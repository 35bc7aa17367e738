package com.lorvovik.virtuino_hmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Only the static date helper the JSON converter calls; there is no MQTT server here. */
public class ClassServerMqtt {

    /** Parses "yyyy-MM-dd'T'HH:mm:ss" as UTC and returns epoch millis, or 0 when it does not parse. */
    static long getUTCtoLocalDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(dateString).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
