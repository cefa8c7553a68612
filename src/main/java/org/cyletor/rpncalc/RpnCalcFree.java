/*
 * Extends the calculator activity with a layout choice, a one-time features dialog, a help dialog
 * and two linear-regression keys. The chosen layout is persisted as its index in LAYOUTS, both to
 * preferences and to the instance state, and is restored through layoutFromIndex. Key codes from
 * 200 up look up a mode change in MODES and a label override in LABELS, both at code minus 200.
 * Codes 226 and 227 estimate x or y from the fit built by linearFit and also report the
 * correlation r from computeLrr. All other codes go to the base handler.
 */
package org.cyletor.rpncalc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import app.tape.CalcActivity;
import app.tape.NoOpDialogListener;
import calc.DecimalNumber;

public class RpnCalcFree extends CalcActivity {

    /**
     * Saved state stores the index, not the resource id, so reordering would change which layout
     * old saved values restore.
     */
    public static final int[] LAYOUTS = {
            // WARNING: the order is immutable!
            R.layout.main,
            R.layout.basic,
    };

    // Values to use with MODES entries
    private static final byte MODE_2ND = 1;	// turns 2nd mode on
    private static final byte MODE_ALL = 2;	// turns 2nd mode off

    // Mode change for each key, indexed by key code - 200
    public static final byte[] MODES = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, MODE_ALL, MODE_ALL, 0, 0,
    };

    // Key labels, indexed by key code - 200; null uses the standard label
    public static final String[] LABELS = {
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, "x,r", "y,r", null, null,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the new features dialog once per features version
        if (7 > newFeaturesVersion) {
            // Raised before showing, so the check fails on later creations while this field keeps
            // 7.
            newFeaturesVersion = 7;
            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.newFeaturesTitle)
                    .setMessage(CalcActivity.formatText(getText(R.string.newFeatures)))
                    .setPositiveButton(R.string.newFeaturesOK, new NoOpDialogListener(this)).create();
            dialog.show();
            currentDialog = dialog;
        }
    }

    @Override
    public void loadLayout(SharedPreferences pref) {
        super.loadLayout(pref);
        // A missing "layout" key reads as index 0, the first layout.
        layout = layoutFromIndex(pref.getInt("layout", 0), LAYOUTS);
    }
    @Override
    public void restoreLayout(Bundle inState) {
        super.restoreLayout(inState);
        // Bundle.getInt returns 0 for a missing key, so this also falls back to the first layout.
        layout = layoutFromIndex(inState.getInt("layout"), LAYOUTS);
    }

    @Override
    public void saveLayout(SharedPreferences.Editor ed) {
        super.saveLayout(ed);
        int i;
        // Linear search for the current layout's index; if layout is R.layout.basic, i ends at 1.
        for (i = 0; i < LAYOUTS.length; ++i) {
            if (LAYOUTS[i] == layout) break;
        }
        if (i == LAYOUTS.length) i = 0;	// unknown layout saves as the first
        ed.putInt("layout", i);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        int i;
        for (i = 0; i < LAYOUTS.length; ++i)
            if (LAYOUTS[i] == layout) break;
        if (i == LAYOUTS.length) i = 0;	// unknown layout saves as the first
        out.putInt("layout", i);
    }

    /** Provide help dialogs */
    @Override
    public Dialog onCreateDialog(int id) {
        // Only id 1 builds the help dialog here; all other ids go to the base class.
        switch (id) {
            case 1:
                return new HelpDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /** Handle layout choices */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int chosenLayout = 0;
        // Item 1 selects the basic layout and item 2 the main one; any other item goes to the base
        // class.
        switch (item.getItemId()) {
            case 1:
                chosenLayout = R.layout.basic;
                break;
            case 2:
                chosenLayout = R.layout.main;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (chosenLayout != -1) {
            // Stored first so that saveLayout and onSaveInstanceState can find the index of the
            // layout now applied.
            layout = chosenLayout;
            applyLayout(chosenLayout);
        }

        return true;
    }

    /**
     * Adds the financial help and new-features entries to the base dialog's help items.
     */
    public class HelpDialog extends CalcDialog {
        public HelpDialog(Context ctx) {
            super(ctx);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addHelpItem(R.id.helpFinancial, R.string.helpFinancial);
            addHelpItem(R.id.newFeatures, R.string.newFeatures);
        }
    }


    /**
     * Handle a key code.
     * @param code value to identify the button
     */
    @Override
    public void onKeyAction(int code) {
        // While an entry is in progress, the standard handler takes the key.
        if (entryState != 0) {
            super.onKeyAction(code);
            return;
        }
        // Key code 226 gives index 26 and 227 gives 27, where both tables hold MODE_ALL and the
        // "x,r"/"y,r" labels.
        int index = code - 200;
        if (code >= 200) {	// key codes from 200 up
            // Codes past the end of MODES cause no mode change.
            if (index < MODES.length) {
                switch (MODES[index]) {
                    case MODE_2ND:
                        setMode(true);
                        break;
                    case MODE_ALL:
                        setMode(false);
                        break;
                    default:
                }
            }
            // Any pending entry is cleared before the key acts on current.
            clearEntry();
            switch (code) {
                case 227:
                {
                    // stack[1] holds the point count n; below 1 there is nothing to fit.
                    int count = stack[1].intValue();
                    if (count < 1)
                        showError(R.string.Nlt1);
                    else {
                        // linearFit fills fit[0] with the slope and fit[1] with the intercept and
                        // returns sxx, where zero means no x spread.
                        DecimalNumber[] fit = {null, null};
                        DecimalNumber sxx = linearFit(fit, count);
                        if (sxx.isZero())
                            showError(R.string.InfiniteSlope);
                        else {
                            DecimalNumber x = current;
                            // With slope 2, intercept 1 and x 3, y is 2*3+1 = 7.
                            DecimalNumber y = fit[0].multiply(x).add(fit[1]);
                            // The input is kept in last before commitEntry moves it.
                            last = current;
                            commitEntry();
                            DecimalNumber lrr = computeLrr(count);
                            setResult(y, lrr);
                        }
                    }
                }
                break;
                case 226:
                {
                    int count = stack[1].intValue();
                    if (count < 1)
                        showError(R.string.Nlt1);
                    else {
                        DecimalNumber[] fit = {null, null};
                        DecimalNumber sxx = linearFit(fit, count);
                        if (sxx.isZero())
                            showError(R.string.InfiniteSlope);
                        else if (fit[0].isZero())
                            showError(R.string.ZeroSlope);
                        else {
                            DecimalNumber y = current;
                            // Inverts the line: y 7 with slope 2 and intercept 1 gives (7-1)/2 =
                            // 3. A zero slope is rejected above because the division needs it.
                            DecimalNumber x = y.subtract(fit[1]).divide(fit[0]);
                            last = current;
                            commitEntry();
                            DecimalNumber lrr = computeLrr(count);
                            setResult(x, lrr);
                        }
                    }
                }
                break;

                default:
            }
            // Refreshes the key label for this code after the mode may have changed.
            setKeyLabel(getLabel(code), display);

            return;
        }
        // Codes below 200 never touch MODES or LABELS.
        super.onKeyAction(code);
    }

    // Correlation coefficient r from the statistics registers
    public final DecimalNumber computeLrr(int n) {
        DecimalNumber sumX = stack[2];
        DecimalNumber sumY = stack[4];
        DecimalNumber sumXY = stack[6];
        DecimalNumber sumXsquared = stack[3];
        DecimalNumber sumYsquared = stack[5];
        // For the points (1,2) and (2,4): n=2, part1 = 5-9/2 = 0.5, part2 = 20-36/2 = 2, product
        // 1, top = 10-18/2 = 1, so r = 1/sqrt(1) = 1.
        DecimalNumber part1 = sumXsquared.subtract(sumX.multiply(sumX).divideByLong(n));
        DecimalNumber part2 = sumYsquared.subtract(sumY.multiply(sumY).divideByLong(n));
        DecimalNumber product = part1.multiply(part2);
        // A product at or below zero has no usable square root, so an error is shown and zero is
        // returned.
        if (product.mantissa <= 0L) {
            showError(R.string.lrrNotSolvable);
            return DecimalNumber.ZERO;
        }
        DecimalNumber topTerm = sumXY.subtract(sumX.multiply(sumY).divideByLong(n));
        return topTerm.divide(product.sqrt());
    }

    @Override
    public String getLabel(int code) {
        // A null entry or a code outside the table falls back to the standard label.
        if (code >= 200) {
            int index = code - 200;
            if (index < LABELS.length) {
                String label = LABELS[index];
                if (label != null) return label;
            }
        }
        return super.getLabel(code);
    }
}
