/*
 * Runs the calculator activity under Robolectric as a scriptable session rather than a test. It
 * reads tokens from a system property, taps the matching view in a shown dialog or the activity,
 * or restarts, recreates or opens a menu item. After each token it drains the main looper and
 * prints X, the key label, any toast, any started share intent and any newly shown dialog text.
 * The field dialogShown carries the last printed dialog between tokens so that unchanged dialogs
 * stay quiet. At the end it draws the activity, and any shown dialog centred over it, into a PNG.
 */
package org.cyletor.rpncalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.tape.TapeWriter;

/**
 * The start command, not a test (surefire's default pattern leaves it out): runs RpnCalcFree under
 * Robolectric and taps the keys given in -Dkeys="...", one token at a time: the text or view id
 * name of a key, long:TOKEN, menu:N, restart or recreate. Writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ActivityController<RpnCalcFree> controller;
    /**
     * Empty means no dialog was shown at the last check, so a dialog that reopens is printed
     * again.
     */
    private String dialogShown = "";

    @Test
    public void run() throws Exception {
        start();
        String keys = System.getProperty("keys", "").trim();
        // A blank or missing property gives no tokens, and only the screen is written.
        for (String token : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
            // Clearing toasts makes the toast printed below belong to this token only.
            ShadowToast.reset();
            if (token.equals("restart")) {
                controller.pause().stop().destroy();
                waitForTape();
                start();
                // start() already printed the new state, so the per-token output is skipped.
                continue;
            } else if (token.equals("recreate")) {
                controller.recreate();
            } else if (token.startsWith("menu:")) {
                // Throws NumberFormatException when the text after "menu:" is not an integer.
                shadowOf(controller.get()).clickMenuItem(Integer.parseInt(token.substring(5)));
            } else {
                boolean longPress = token.startsWith("long:");
                // "long:" is five characters, the same length as "menu:", so substring(5) strips
                // either prefix.
                View key = findKey(longPress ? token.substring(5) : token);
                if (key == null)
                    System.out.println(token + ": no such key");
                else if (longPress)
                    key.performLongClick();
                else
                    key.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();	// runs what the tap posted, such as a dismiss
            RpnCalcFree activity = controller.get();
            String toast = ShadowToast.getTextOfLatestToast();
            System.out.println(token + "  ->  X " + text(activity.findViewById(R.id.xView))
                    + "   key label " + text(activity.findViewById(R.id.keyLabel))
                    + (toast != null ? "   toast: " + toast : ""));
            if (token.startsWith("menu:") || token.equals("recreate"))
                System.out.println("   layout " + activity.getResources().getResourceEntryName(activity.layout)
                        + ", haptic feedback " + (activity.hapticEnabled ? "on" : "off"));
            // Fetching the next started activity also consumes it, so each share is printed once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null)	// the tape's share button: a chooser for a text
                System.out.println("   started " + started.getAction() + ": "
                        + started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
            printDialog();
        }
        writeScreen();
    }

    private void start() {
        controller = Robolectric.buildActivity(RpnCalcFree.class).setup();
        RpnCalcFree activity = controller.get();
        System.out.println("start  ->  X " + text(activity.findViewById(R.id.xView))
                + "   layout " + activity.getResources().getResourceEntryName(activity.layout));
        printDialog();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints the dialog shown when it is new or its text has changed. */
    private void printDialog() {
        Dialog dialog = shownDialog();
        // The dialog is keyed by its class name plus every visible text, so a text change inside
        // the same dialog counts as new.
        String shown = dialog == null ? "" : "   dialog " + dialog.getClass().getSimpleName() + ":"
                + texts(dialog.getWindow().getDecorView(), new StringBuilder());
        if (!shown.isEmpty() && !shown.equals(dialogShown))
            System.out.println(shown);
        dialogShown = shown;
    }

    private static String text(View view) {
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Collects texts depth-first in child order, skipping hidden and empty views. Each one
        // goes on its own indented line.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text(view).length() > 0)
            out.append("\n      ").append(text(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The clickable view whose text or id name is token, in the dialog shown first. */
    private View findKey(String token) {
        Dialog dialog = shownDialog();
        View key = dialog == null ? null : find(dialog.getWindow().getDecorView(), token);
        // Searches the dialog first, so a dialog button hides an activity key with the same text
        // or id name.
        return key != null ? key : find(controller.get().getWindow().getDecorView(), token);
    }

    private static View find(View view, String token) {
        // text(null) is "", and split tokens are never empty, so only TextViews match by text. Any
        // clickable view can match by id entry name when its id is positive. The first match in
        // depth-first order wins.
        if (view.isClickable() && (token.equals(text(view instanceof TextView ? view : null))
                || view.getId() > 0 && token.equals(view.getResources().getResourceEntryName(view.getId()))))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), token);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The tape is written on its own thread when the activity pauses. */
    private static void waitForTape() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof TapeWriter)
                thread.join();
    }

    private void writeScreen() throws Exception {
        View root = controller.get().getWindow().getDecorView();
        // The bitmap takes the size of the activity's decor view after setup() has laid it out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Robolectric lays out no dialog window: measure it within the screen.
            window.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // Centres the dialog by shifting half the leftover space. For example, a root 1080
            // wide and a window 800 wide gives (1080 - 800) / 2 = 140.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and any earlier screen is overwritten.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }
}
