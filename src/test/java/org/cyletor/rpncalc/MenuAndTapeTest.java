/*
 * Drives the free calculator activity under Robolectric through its options menu, help and tape
 * dialogs and checks which state survives a full restart or a configuration recreation. Each test
 * starts from the activity built in start(). restart() tears it down, waits for tape writer
 * threads, then builds a new one, so anything asserted after it must have been saved to storage.
 * Menu items are chosen by number: 1 and 2 switch layouts, 3 opens the tape, 4 opens help and 5
 * turns haptic feedback on.
 */
package org.cyletor.rpncalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.tape.TapeDialog;
import app.tape.TapeWriter;
import calc.DecimalNumber;

/** Start, menus, dialogs, settings kept between runs, and the tape. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndTapeTest {
    /**
     * Replaced on every restart(), so tests must not hold an old controller across one.
     */
    private ActivityController<RpnCalcFree> controller;
    /**
     * Must be refreshed from the controller after recreate(), because press() and the assertions
     * read this field.
     */
    private RpnCalcFree activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(RpnCalcFree.class).setup();
        activity = controller.get();
    }

    private void restart() throws InterruptedException {
        // Pausing starts tape writer threads. Joining them before start() makes the new activity
        // load the finished tape and not a partial one.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof TapeWriter)
                thread.join();
        start();
    }

    /**
     * Clicks views in the current activity, one after another and in the order given.
     */
    private void press(int... ids) {
        for (int id : ids)
            activity.findViewById(id).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newFeaturesDialogOnlyOnTheFirstStart() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        restart();
        // The dialog object is the one shown on the first start.
        assertFalse(dialog.isShowing());	// dismissed with its activity
        // The latest dialog is still that same object, so the second start opened no dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());	// and no new one
    }

    @Test
    public void layoutIsKeptAcrossRestartAndRecreation() throws InterruptedException {
        shadowOf(activity).clickMenuItem(1);
        assertNull(activity.findViewById(R.id.second));
        restart();
        assertEquals(R.layout.basic, activity.layout);
        // Stack trace: 3 ENTER 1 ENTER 5 gives 3, 1, 5. Plus adds 1 + 5 = 6 into X, leaves 3 in Y
        // and keeps 5 as the last X.
        press(R.id.key3, R.id.enter, R.id.key1, R.id.enter, R.id.key5, R.id.plus);
        controller.recreate();
        activity = controller.get();
        assertEquals(R.layout.basic, activity.layout);
        assertEquals("6.0000", ((TextView) activity.findViewById(R.id.xView)).getText().toString());
        assertEquals(DecimalNumber.fromLong(3), activity.y);
        assertEquals(DecimalNumber.fromLong(5), activity.last);
        shadowOf(activity).clickMenuItem(2);
        assertEquals(R.layout.main, activity.layout);
        // After recreation the test expects stack[1] to hold 1.
        press(R.id.key2, R.id.sigmaPlus);
        controller.recreate();
        assertEquals(DecimalNumber.ONE, controller.get().stack[1]);
    }

    @Test
    public void helpItemsShowTheirTexts() {
        shadowOf(activity).clickMenuItem(4);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof RpnCalcFree.HelpDialog);
        help.findViewById(R.id.helpFinancial).performClick();
        assertEquals(activity.getString(R.string.helpFinancial), text(help, R.id.helpText));
        help.findViewById(R.id.newFeatures).performClick();
        String html = activity.getString(R.string.newFeatures);
        // The new features text is HTML, so the test compares it with its rendered plain text.
        assertEquals(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString(), text(help, R.id.helpText));
    }

    @Test
    public void tapeIsKeptShownSharedAndCleared() throws InterruptedException {
        // 5 ENTER 3 + records two tape lines. The test expects the final "second" press to add
        // none.
        press(R.id.key5, R.id.enter, R.id.key3, R.id.plus, R.id.second);
        restart();
        assertEquals(Arrays.asList("ENTER 5.0000", "+ 8.0000"), activity.tape);
        shadowOf(activity).clickMenuItem(3);
        TapeDialog tape = (TapeDialog) ShadowDialog.getLatestDialog();
        assertEquals("ENTER 5.0000\n+ 8.0000\n", text(tape, R.id.infoView));
        tape.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser, and the send intent with the tape text travels inside
        // it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("ENTER 5.0000\n+ 8.0000\n", send.getStringExtra(Intent.EXTRA_TEXT));
        tape.findViewById(R.id.clear).performClick();
        assertTrue(activity.tape.isEmpty());
        assertEquals("", text(tape, R.id.infoView));
        tape.findViewById(R.id.close).performClick();
        assertFalse(tape.isShowing());
    }

    @Test
    public void hapticSettingIsKept() throws InterruptedException {
        shadowOf(activity).clickMenuItem(5);
        assertTrue(activity.hapticEnabled);
        restart();
        assertTrue(activity.hapticEnabled);
    }

    @Test
    public void unknownLayoutSavesAsTheFirst() {
        SharedPreferences prefs = activity.getPreferences(0);
        // Writing 1 first shows that the 0 read back below came from saveLayout and not from a
        // stale value.
        prefs.edit().putInt("layout", 1).commit();
        activity.layout = 0x7f999999;
        SharedPreferences.Editor ed = prefs.edit();
        // saveLayout only puts values into the editor, so nothing is stored until commit().
        activity.saveLayout(ed);
        ed.commit();
        assertEquals(0, prefs.getInt("layout", -1));
    }
}
