/*
 * Runs an RPN calculator screen on top of the tape activity. Each key code goes through pressKey,
 * which lets onKeyAction change the entry or the X, Y, Z, T stack, then shows X and adds a tape
 * line. Digits build a text entry that is parsed into X only when a later key needs it, and
 * lastCode decides whether a new entry lifts the stack. The statistics keys keep running sums in
 * registers 1 to 6, which linearFit reads. Settings go to the activity's preferences on pause,
 * while the stack and registers go into the instance state bundle and come back in onCreate.
 */
package app.tape;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.cyletor.rpncalc.R;
import org.cyletor.rpncommon.CalcLabel;
import org.cyletor.rpncommon.HexButton;

import calc.DecimalNumber;

/**
 * RPN calculator activity: the stack X, Y, Z, T with LASTx and the registers, number entry, the
 * standard keys, 2nd mode, the options menu and the settings kept between runs.
 */
public class CalcActivity extends TapeActivity {

    // Standard labels of the key codes 0 to 21; code 129 is the 2nd key.
    public static final String[] KEY_LABELS = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "CHS", "ENTER",
            "+", "−", "×", "÷", "CLx", "x↔y", "LSTx", "Σ+", "CLΣ",
    };

    /**
     * Read from and written to the activity's preferences along with newFeaturesVersion, and
     * flipped by menu item 5.
     */
    public boolean hapticEnabled = false;
    /**
     * Only setMode writes it; onKeyAction compares it with 72, so pressing 2nd a second time turns
     * the mode off.
     */
    public int clickCode = 0;			// 72 while 2nd mode is on
    /**
     * Walked back through the previous links by setMode; applyLayout resets both heads before
     * inflating, so widgets of a replaced layout drop out of the lists.
     */
    public CalcLabel lastLabel = null;	// head of the labels with label text
    public HexButton lastHex = null;	// head of the hex buttons with alternate text
    public int newFeaturesVersion = 0;
    /**
     * Only the tape dialog is stored here, so that onDestroy can dismiss it.
     */
    public Dialog currentDialog = null;
    public int layout;
    /**
     * The view that holds xView and keyLabel; it is looked up again after every setContentView,
     * because the old view belongs to the replaced layout.
     */
    public View display;

    /**
     * Becomes 1 only in the digit branch of onKeyAction, and goes back to 0 when the entry is
     * finished or clearEntry runs.
     */
    public int entryState = 0;			// 0 = no entry in progress
    /**
     * Typed text such as "-12.5"; it is parsed into X only when a non-entry key arrives, and it is
     * emptied when the next entry starts rather than when one ends.
     */
    public final StringBuilder entry = new StringBuilder();
    /**
     * The digit branch reads it to decide on a stack lift; pressKey sets it after the handler
     * runs, so the handler always sees the previous key.
     */
    public int lastCode = 0;			// the key before this one, 2nd left out

    // Registers R0..R9; 1 to 6 hold n, Σx, Σx², Σy, Σy², Σxy.
    public DecimalNumber[] stack = new DecimalNumber[10];
    public DecimalNumber current = DecimalNumber.ZERO;	// X
    public DecimalNumber y = DecimalNumber.ZERO;
    public DecimalNumber z = DecimalNumber.ZERO;
    public DecimalNumber t = DecimalNumber.ZERO;
    public DecimalNumber last = DecimalNumber.ZERO;	// LASTx

    {
        // Every register starts at ZERO so that Σ+ can add to any of them without a null check.
        Arrays.fill(stack, DecimalNumber.ZERO);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // TapeActivity.onCreate loads the tape before any setup here.
        super.onCreate(savedInstanceState);
        // Saved settings come first; restoreLayout then overwrites only the stack and registers
        // when the activity is recreated.
        loadLayout(getPreferences(MODE_PRIVATE));
        if (savedInstanceState != null)
            restoreLayout(savedInstanceState);
        // The layout is inflated last, because applyLayout ends in showX, which must display the
        // restored X.
        applyLayout(layout);
    }

    @Override
    public void onPause() {
        // The superclass starts writing the tape; the settings below are written with apply, which
        // does not block the pause.
        super.onPause();
        SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
        saveLayout(ed);
        ed.apply();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the tape dialog's window from outliving the activity.
        if (currentDialog != null)
            currentDialog.dismiss();
        super.onDestroy();
    }

    public void loadLayout(SharedPreferences pref) {
        // Missing keys give 0 and false, the same values as the field defaults.
        newFeaturesVersion = pref.getInt("newFeaturesVersion", 0);
        hapticEnabled = pref.getBoolean("hapticEnabled", false);
    }

    public void saveLayout(SharedPreferences.Editor ed) {
        ed.putInt("newFeaturesVersion", newFeaturesVersion);
        ed.putBoolean("hapticEnabled", hapticEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // X, Y, Z, T, LASTx, then the registers
        DecimalNumber[] stackValues = {current, y, z, t, last};
        // 15 strings: X, Y, Z, T, LASTx, then R0 to R9, in the same order restoreLayout reads them
        // back.
        String[] values = new String[5 + stack.length];
        for (int i = 0; i < values.length; i++)
            values[i] = (i < 5 ? stackValues[i] : stack[i - 5]).toString();
        out.putStringArray("values", values);
    }

    public void restoreLayout(Bundle inState) {
        // Expects the array written by onSaveInstanceState; a bundle without it, or with fewer
        // than 15 entries, fails here.
        String[] values = inState.getStringArray("values");
        current = DecimalNumber.parse(values[0]);
        y = DecimalNumber.parse(values[1]);
        z = DecimalNumber.parse(values[2]);
        t = DecimalNumber.parse(values[3]);
        last = DecimalNumber.parse(values[4]);
        for (int i = 0; i < stack.length; i++)
            stack[i] = DecimalNumber.parse(values[5 + i]);
    }

    /** The layout at index, or the first one for an index out of range. */
    public static int layoutFromIndex(int index, int[] layouts) {
        // The array must not be empty, since layouts[0] is read; for example, index 2 with two
        // layouts gives layouts[0].
        return (index >= 0 && index < layouts.length) ? layouts[index] : layouts[0];
    }

    public void applyLayout(int layoutId) {
        // The widgets of the new layout link themselves into fresh lists while it inflates.
        lastLabel = null;
        lastHex = null;
        setContentView(layoutId);
        // Looked up after setContentView, because the view belongs to the new layout.
        display = findViewById(R.id.display);
        // Every new layout starts outside 2nd mode, so its labels show their original text.
        setMode(false);
        showX();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 5 are the ones onOptionsItemSelected switches on; ids 1 and 2 reach its default
        // branch and go to the superclass.
        menu.add(0, 1, 0, R.string.basicLayout);
        menu.add(0, 2, 0, R.string.mainLayout);
        menu.add(0, 3, 0, R.string.tape);
        menu.add(0, 4, 0, R.string.help);
        // The check mark starts from the saved setting.
        menu.add(0, 5, 0, R.string.haptic).setCheckable(true).setChecked(hapticEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // Kept so onDestroy can dismiss it.
                currentDialog = showTape();
                return true;
            case 4:
                // Shown through the activity's managed dialogs under id 1.
                showDialog(1);
                return true;
            case 5:
                // Only the field flips here; the new value is persisted on the next pause.
                hapticEnabled = !hapticEnabled;
                item.setChecked(hapticEnabled);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Dialog with one button per help item and a text view that shows the chosen item. */
    public class CalcDialog extends Dialog {
        public CalcDialog(Context ctx) {
            super(ctx);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // addHelpItem looks up views of this layout, so it works only once the dialog is
            // created, for example after show().
            setContentView(R.layout.help);
        }

        /**
         * The listener reads textId through the enclosing activity, because this class is not
         * static; each click replaces whatever helpText showed before.
         */
        public void addHelpItem(int viewId, final int textId) {
            findViewById(viewId).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((TextView) findViewById(R.id.helpText)).setText(formatText(getText(textId)));
                }
            });
        }
    }

    /** The text itself when it holds no HTML tag, else the text rendered from its HTML. */
    public static CharSequence formatText(CharSequence text) {
        String s = text.toString();
        // (?s) lets .* cross newlines. A tag here is '<' followed by a letter or '/', so "a < b"
        // stays plain while "<b>x</b>" is rendered.
        if (!s.matches("(?s).*<[a-zA-Z/][^>]*>.*"))
            return text;
        // Legacy mode renders text the way HTML does, so plain text takes the other branch and
        // keeps its line breaks.
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Handles a key, shows the result and adds the key's line to the tape. */
    public void pressKey(int code) {
        // The handler runs before lastCode changes, so it still sees the key before this one.
        onKeyAction(code);
        // 2nd leaves lastCode alone, so pressing 2nd between ENTER and a digit still keeps that
        // digit from lifting the stack.
        if (code != 129)
            lastCode = code;
        // showX runs after the handler, so the tape line carries the X text after the key, for
        // example "× 25.0000".
        String shown = showX();
        String label = getLabel(code);
        setKeyLabel(label, display);
        // Keys that leave an entry in progress (digits, '.', CHS during entry) and 2nd add no line.
        if (entryState == 0 && code != 129)
            tape.add(label + " " + shown);
    }

    /** The standard key handler. */
    public void onKeyAction(int code) {
        // For example, typing 5 then ENTER parses "5" into X, then handles ENTER with no entry in
        // progress, which lifts the stack.
        if (entryState != 0 && code > 11) {
            // Any key but a digit, '.' or CHS first finishes the entry and is then handled.
            current = DecimalNumber.parse(entry.toString());
            entryState = 0;
            onKeyAction(code);
            return;
        }
        // 2nd turns the mode on when it is off and off when it is on; every other key turns it
        // off.
        setMode(code == 129 && clickCode != 72);
        // Codes 0 to 9 are digits and 10 is '.', and all of them only edit the entry.
        if (code >= 0 && code <= 10) {
            if (entryState == 0) {
                // A new entry lifts the stack unless ENTER, CLx or Σ+ came just before.
                if (lastCode != 12 && lastCode != 17 && lastCode != 20)
                    commitEntry();
                // The old entry text is dropped only here, when a new entry starts.
                entry.setLength(0);
                entryState = 1;
            }
            // A second '.' in one entry is ignored, so typing 1.2.3 gives "1.23".
            if (code < 10)
                entry.append((char) ('0' + code));
            else if (entry.indexOf(".") < 0)
                entry.append('.');
            // Digits leave X unchanged; X is set from the text when the entry finishes.
            return;
        }
        // X as it was before the key, kept for LASTx and the statistics sums.
        DecimalNumber x = current;
        switch (code) {
            case 11:	// CHS
                // With no entry, X is negated directly; during an entry only the leading '-' of
                // the text is toggled, so "5" becomes "-5" and back.
                if (entryState == 0)
                    current = x.negate();
                else if (entry.length() > 0 && entry.charAt(0) == '-')
                    entry.deleteCharAt(0);
                else
                    entry.insert(0, '-');
                break;
            case 12:	// ENTER
                // X stays in place and is copied into Y, so a following entry replaces the copy
                // instead of lifting again.
                commitEntry();
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                // For example, Y 25 and X 2 with ÷ give X 12.5 and LASTx 2; the stack then drops,
                // and the old T stays in both Z and T.
                last = x;
                // Dividing by zero gives Infinity or NaN, as DecimalNumberTest expects, rather
                // than throwing.
                current = code == 13 ? y.add(x) : code == 14 ? y.subtract(x)
                        : code == 15 ? y.multiply(x) : y.divide(x);
                y = z;
                z = t;
                break;
            case 17:	// CLx
                current = DecimalNumber.ZERO;
                break;
            case 18:	// x<>y
                current = y;
                y = x;
                break;
            case 19:	// LSTx
                // Lifts first, so the recalled value pushes the old X into Y.
                commitEntry();
                current = last;
                break;
            case 20:	// Σ+
                // X is the point's x and Y its y; LASTx and Y are left unchanged, and X shows the
                // new count n.
                stack[1] = stack[1].add(DecimalNumber.ONE);
                stack[2] = stack[2].add(x);
                stack[3] = stack[3].add(x.multiply(x));
                stack[4] = stack[4].add(y);
                stack[5] = stack[5].add(y.multiply(y));
                stack[6] = stack[6].add(x.multiply(y));
                current = stack[1];
                break;
            case 21:	// CLΣ
                // Only registers 1 to 6 are cleared; R0 and R7 to R9 keep their values.
                Arrays.fill(stack, 1, 7, DecimalNumber.ZERO);
                break;
            default:
        }
    }

    /** Drops any entry in progress. */
    public void clearEntry() {
        // The entry text stays in place but is ignored, because only entryState is tested and the
        // next entry empties the text.
        entryState = 0;
    }

    /** Lifts the stack: T = Z, Z = Y, Y = X. */
    public void commitEntry() {
        // The old T is lost and X is kept, so X and Y hold the same value afterwards.
        t = z;
        z = y;
        y = current;
    }

    public void setResult(DecimalNumber x, DecimalNumber yValue) {
        // Replaces X and Y in place with no lift; Z, T and LASTx are unchanged.
        current = x;
        y = yValue;
    }

    /**
     * Least-squares line through the points in the statistics registers: fit[0] the slope, fit[1]
     * the intercept. Returns Sxx; zero means an infinite slope, and fit is then not filled.
     */
    public DecimalNumber linearFit(DecimalNumber[] fit, int n) {
        // Sxx = Σx² − (Σx)²/n, with n given by the caller; for the points (1,3), (2,5), (3,7) it
        // is 14 − 36/3 = 2.
        DecimalNumber sxx = stack[3].subtract(stack[2].multiply(stack[2]).divideByLong(n));
        if (sxx.isZero())
            return sxx;
        // Sxy = Σxy − Σx·Σy/n, which is 34 − 6·15/3 = 4 for the same points.
        DecimalNumber sxy = stack[6].subtract(stack[2].multiply(stack[4]).divideByLong(n));
        // fit needs at least two slots; the slope here is 4/2 = 2.
        fit[0] = sxy.divide(sxx);
        // Intercept = (Σy − slope·Σx)/n = (15 − 12)/3 = 1, which gives y = 2x + 1.
        fit[1] = stack[4].subtract(fit[0].multiply(stack[2])).divideByLong(n);
        return sxx;
    }

    public void showError(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** Turns 2nd mode on or off. */
    public void setMode(boolean on) {
        clickCode = on ? 72 : 0;
        // Each list is walked from its head through the previous links, which the widgets set up
        // while the layout inflated.
        for (HexButton hex = lastHex; hex != null; hex = hex.previousHex)
            hex.setToggled(on);
        for (CalcLabel label = lastLabel; label != null; label = label.previousLabel)
            label.setText(on ? label.labelText : label.originalText);
    }

    public void setKeyLabel(String label, View display) {
        ((TextView) display.findViewById(R.id.keyLabel)).setText(label);
    }

    public String getLabel(int code) {
        if (code == 129)
            return "2nd";
        // Any other code, such as 72, gets an empty label.
        return (code >= 0 && code < KEY_LABELS.length) ? KEY_LABELS[code] : "";
    }

    /** Shows X, or the entry while one is in progress, and returns the text shown. */
    public String showX() {
        // Finished values use four decimals in format mode 0, e.g. 25 as "25.0000"; an entry shows
        // its raw text, e.g. "12.5".
        String text = entryState != 0 ? entry.toString() : current.format(new StringBuilder(), 4, 0);
        ((TextView) display.findViewById(R.id.xView)).setText(text);
        return text;
    }
}
