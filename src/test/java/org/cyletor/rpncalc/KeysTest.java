/*
 * Drives the free calculator activity through its key views under Robolectric and checks the
 * display, the stack fields and the statistics registers. Each test gets a newly set up activity
 * in the main layout, and the expected values below follow the stack rules of CalcActivity, traced
 * step by step in the comments.
 */
package org.cyletor.rpncalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.tape.CalcActivity;
import calc.DecimalNumber;

/** The calculator keys of the main layout, pressed as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private RpnCalcFree activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // before any press.
        activity = Robolectric.buildActivity(RpnCalcFree.class).setup().get();
    }

    private void press(int... ids) {
        // performClick goes through the view's click listener, as a tap does.
        for (int id : ids)
            activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void addPoint(int xKey, int yKey) {
        // y is typed first and lifted by ENTER, so Σ+ sees x in X and y in Y.
        press(yKey, R.id.enter, xKey, R.id.sigmaPlus);
    }

    /**
     * These points lie on y = 2x + 1: Sxx 2, Sxy 4, slope 2, intercept 1.
     */
    private void addPoints() {	// (1,3), (2,5), (3,7)
        addPoint(R.id.key1, R.id.key3);
        addPoint(R.id.key2, R.id.key5);
        addPoint(R.id.key3, R.id.key7);
    }

    @Test
    public void mainLayoutShowsKeysAndDisplay() {
        assertEquals(R.layout.main, activity.layout);
        for (int id : new int[] {R.id.second, R.id.sigmaPlus, R.id.key0, R.id.key9, R.id.enter, R.id.plus})
            assertNotNull(activity.findViewById(id));
        assertEquals("0.0000", text(R.id.xView));
    }

    @Test
    public void entryAndArithmetic() {
        // The entry shows its raw text 12.5 until a non-entry key finishes it.
        press(R.id.key1, R.id.key2, R.id.point, R.id.key5);
        assertEquals("12.5", text(R.id.xView));
        press(R.id.enter, R.id.key2, R.id.times);
        // ENTER copies 12.5 into Y, and the 2 typed next replaces X without a lift.
        assertEquals("25.0000", text(R.id.xView));
        press(R.id.lastx);
        // LSTx lifts 25 into Y and recalls 2.
        assertEquals("2.0000", text(R.id.xView));
        press(R.id.divide, R.id.key5, R.id.minus);
        // 25 ÷ 2 = 12.5; the 5 lifts it into Y, and 12.5 − 5 = 7.5.
        assertEquals("7.5000", text(R.id.xView));
        press(R.id.key2, R.id.plus, R.id.key1, R.id.swap);
        // 7.5 + 2 = 9.5; the 1 then lifts it, and x↔y brings 9.5 back to X.
        assertEquals("9.5000", text(R.id.xView));
        press(R.id.clx);
        assertEquals("0.0000", text(R.id.xView));
        assertEquals("CLx", text(R.id.keyLabel));
    }

    @Test
    public void chsChangesTheEntryOrX() {
        press(R.id.key5, R.id.chs);
        // During an entry, CHS only edits the text.
        assertEquals("-5", text(R.id.xView));
        press(R.id.chs);
        assertEquals("5", text(R.id.xView));
        press(R.id.enter, R.id.chs);
        // After ENTER no entry is open, so CHS negates X itself.
        assertEquals("-5.0000", text(R.id.xView));
    }

    @Test
    public void enterClxAndSigmaPlusKeepTheNextEntryFromLifting() {
        press(R.id.key3, R.id.enter, R.id.key4, R.id.plus);
        // The 4 after ENTER does not lift, so 3 + 4 leaves Y at its old 0.
        assertEquals(DecimalNumber.fromLong(7), activity.current);
        assertEquals(DecimalNumber.ZERO, activity.y);
        press(R.id.key3, R.id.enter, R.id.key5, R.id.clx, R.id.key4, R.id.plus);
        // CLx zeroes X and the 4 replaces that zero, so Y still holds 3.
        assertEquals(DecimalNumber.fromLong(7), activity.current);
        press(R.id.key3, R.id.enter, R.id.key1, R.id.sigmaPlus, R.id.key5);
        // Σ+ shows n = 1, and the 5 typed next replaces it, so Y keeps 3.
        assertEquals(DecimalNumber.fromLong(3), activity.y);
        press(R.id.plus, R.id.key4);	// after any other key it lifts
        // After +, X holds 5 + 3 = 8, and the 4 lifts it into Y.
        assertEquals(DecimalNumber.fromLong(8), activity.y);
    }

    @Test
    public void sigmaPlusCollectsAndClearSigmaClears() {
        addPoint(R.id.key1, R.id.key3);
        addPoint(R.id.key2, R.id.key5);
        assertEquals("2.0000", text(R.id.xView));
        // For the points (1,3) and (2,5): Σx² = 1 + 4, Σy² = 9 + 25 and Σxy = 3 + 10.
        long[] sums = {2, 3, 5, 8, 34, 13};	// n, Σx, Σx², Σy, Σy², Σxy
        for (int i = 0; i < sums.length; i++)
            assertEquals(DecimalNumber.fromLong(sums[i]), activity.stack[i + 1]);
        press(R.id.second, R.id.clx);	// CLΣ
        for (int i = 1; i <= 6; i++)
            assertEquals(DecimalNumber.ZERO, activity.stack[i]);
        addPoint(R.id.key1, R.id.key3);
        // A long click on Σ+ clears n as well.
        activity.findViewById(R.id.sigmaPlus).performLongClick();
        assertEquals(DecimalNumber.ZERO, activity.stack[1]);
    }

    @Test
    public void linearEstimates() {
        addPoints();
        press(R.id.key4, R.id.second, R.id.key2);	// ŷ,r
        // ŷ at 4 on y = 2x + 1 is 9, and Y gets r = 1 because the points are collinear.
        assertEquals("9.0000", text(R.id.xView));
        assertEquals(DecimalNumber.ONE, activity.y);
        assertEquals("y,r", text(R.id.keyLabel));
        press(R.id.key9, R.id.second, R.id.key1);	// x̂,r
        // x̂ for 9 is (9 − 1)/2 = 4.
        assertEquals("4.0000", text(R.id.xView));
    }

    private String estimateError(int key) {
        // Resets the toast record so that the latest toast belongs to this key.
        ShadowToast.reset();
        press(R.id.second, key);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void estimateErrors() {
        // No points are stored yet at this step.
        assertEquals(activity.getString(R.string.Nlt1), estimateError(R.id.key2));
        addPoint(R.id.key1, R.id.key3);
        addPoint(R.id.key1, R.id.key5);
        // Both x values are 1, so Sxx = 2 − 4/2 = 0.
        assertEquals(activity.getString(R.string.InfiniteSlope), estimateError(R.id.key1));
        assertEquals(activity.getString(R.string.InfiniteSlope), estimateError(R.id.key2));
        press(R.id.second, R.id.clx);
        addPoint(R.id.key1, R.id.key3);
        addPoint(R.id.key2, R.id.key3);
        // Both y values are 3, so Sxy = 9 − 3·6/2 = 0 and the slope is 0.
        assertEquals(activity.getString(R.string.ZeroSlope), estimateError(R.id.key1));
        assertEquals(activity.getString(R.string.lrrNotSolvable), estimateError(R.id.key2));
        assertEquals("3.0000", text(R.id.xView));	// ŷ is still given
        assertEquals(DecimalNumber.ZERO, activity.y);
    }

    @Test
    public void secondModeTogglesKeysAndTurnsOffAfterAKey() {
        press(R.id.second);
        assertEquals(72, activity.clickCode);
        assertEquals("x̂,r", text(R.id.key1));
        // In 2nd mode the keys show their alternate labels and the mode sign appears.
        assertEquals("2nd", text(R.id.modeSign));
        press(R.id.key5);	// no alternate code: sends 5, and 2nd mode ends
        assertEquals(0, activity.clickCode);
        assertEquals("1", text(R.id.key1));
        assertEquals("", text(R.id.modeSign));
        assertEquals("5", text(R.id.xView));
        // A long click on key7 also leaves 2nd mode on.
        activity.findViewById(R.id.key7).performLongClick();
        assertEquals(72, activity.clickCode);
        press(R.id.second);
        // Pressing 2nd while the mode is on turns it off.
        assertEquals(0, activity.clickCode);
    }

    @Test
    public void layoutFromIndexFallsBackToTheFirst() {
        int[] layouts = {R.layout.main, R.layout.basic};
        assertEquals(R.layout.basic, CalcActivity.layoutFromIndex(1, layouts));
        // Index 2 is past the end and −1 is before the start, so both give the first layout.
        assertEquals(R.layout.main, CalcActivity.layoutFromIndex(2, layouts));
        assertEquals(R.layout.main, CalcActivity.layoutFromIndex(-1, layouts));
    }
}
