/*
 * Static helpers with no shared state apart from one touch listener: dp to pixel conversion,
 * rounding and fixed-decimal formatting, JSON syntax checks, lenient parsing of edit fields with a
 * fallback value, and short toasts, dialogs and keyboard hiding.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Small static helpers shared by the widgets and screens. */
public class PublicVoids {

    /** dp to pixels on this device. */
    public static float dpToPx(float dp) {
        // Reads the system display metrics rather than a context's; 10 dp at density 2.0 gives 20
        // px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static double round(double value, int decimals) {
        // NaN and infinities are returned unchanged because BigDecimal cannot represent them and
        // its constructor would throw.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // Negative decimals count as zero. The double is converted exactly, so 2.675, stored just
        // below the half, rounds to 2.67 and not 2.68.
        return new BigDecimal(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /** The value with exactly that many decimals. */
    public static String getNumberFormat(double value, int decimals) {
        // Builds a pattern such as 0.00 for 2 decimals or 0 for none or fewer; US symbols keep the
        // point as the separator in any device locale. DecimalFormat rounds half-even by default,
        // so 3.14159 with 2 gives 3.14.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) pattern.append('.');
        for (int i = 0; i < decimals; i++) pattern.append('0');
        return new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US)).format(value);
    }

    public static boolean isJSONValid(String text) {
        // Valid text parses as either an object or an array; a NullPointerException from either
        // parser is caught too and reported as false.
        try {
            new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            try {
                new JSONArray(text);
            } catch (JSONException | NullPointerException e2) {
                return false;
            }
        }
        return true;
    }

    public static int getIntFromEditText(EditText editText, int defaultValue) {
        try {
            // Spaces are trimmed first; empty or non-numeric text, or a number beyond int range,
            // gives the default.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDoubleFromEditText(EditText editText, double defaultValue) {
        try {
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void showToast(Context context, String text) {
        // A null context skips the toast silently.
        if (context != null) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showInfoDialog(Context context, String text) {
        new AlertDialog.Builder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the input service is unavailable.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Press feedback for a view used as a button: dimmed while pressed; the click still fires. */
    public static View.OnTouchListener imageViewTouchListener = (v, event) -> {
        // ACTION_CANCEL also restores full alpha, so a gesture taken away from the view does not
        // leave it dimmed; returning false leaves the event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
        return false;
    };
    /**
     * The same listener object, so text views get identical feedback.
     */
    public static View.OnTouchListener textViewTouchListener = imageViewTouchListener;
}
