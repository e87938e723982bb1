/*
 * Starts MainActivity as a phone would and fails if onCreate logged an "App-Error" error whose
 * message begins with "MainActivity". It checks that the drawer exists and that the licence dialog
 * is showing. It then prints the title, address, three button labels, drawer titles and dialog
 * text to standard output. Finally it draws the whole window into a PNG, with native graphics mode
 * so real pixels are rendered.
 */
package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity launched to resumed as a phone would, its main screen printed and drawn
 * to target/main-screen.png. README names it as the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Test
    public void startsToTheMainScreen() throws Exception {
        // setup() drives the activity through create, start, resume and visible before any check
        // runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only an error-level entry whose tag contains "App-Error" and whose message starts
            // with "MainActivity" fails the test. The item's message becomes the failure text.
            boolean mainError = item.type == Log.ERROR && item.tag.contains("App-Error") && item.msg.startsWith("MainActivity");
            assertFalse(item.msg, mainError);
        }
        // onCreate ran to its end: the drawer's listener is the last view set up before permissions.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav);
        // The licence dialog must be the latest dialog shown at start, and it must still be open.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());

        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        screen.append("Address: ").append(((TextView) activity.findViewById(R.id.textAddress)).getText()).append('\n');
        for (int id : new int[]{R.id.button_map, R.id.button_share, R.id.button_favorite}) {
            screen.append("Button: ").append(((Button) activity.findViewById(id)).getText()).append('\n');
        }
        Menu drawer = nav.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            screen.append("Drawer: ").append(drawer.getItem(i).getTitle()).append('\n');
        }
        TextView eulaMessage = eula.findViewById(android.R.id.message);
        // Records both button labels and the dialog message on one line, in the form positive /
        // negative - message.
        screen.append("Dialog: ").append(eula.getButton(AlertDialog.BUTTON_POSITIVE).getText())
                .append(" / ").append(eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText())
                .append(" - ").append(eulaMessage.getText()).append('\n');
        System.out.println(screen);
        assertNotNull(drawer.findItem(R.id.nav_share));

        View root = activity.getWindow().getDecorView();
        // Math.max keeps both sides at least 1, because Bitmap.createBitmap throws on a zero width
        // or height, which an unmeasured window can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "target" directory must already exist, or opening the stream fails.
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
