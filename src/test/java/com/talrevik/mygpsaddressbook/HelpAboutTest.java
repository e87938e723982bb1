package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.sections.AboutApp;
import com.talrevik.mygpsaddressbook.sections.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Help and About: their content, and sharing the app from their menus. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static void sharesTheApp(Activity activity, int menuId) {
        MenusTest.toolbarIn(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(menuId, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void help() {
        HelpActivity activity = open(HelpActivity.class);
        RecyclerView rows = activity.findViewById(R.id.scroll_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        assertEquals(17, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals(activity.getString(R.string.desc_user_modal), ((TextView) first.findViewById(R.id.icon_text)).getText().toString());
        assertTrue(((android.widget.ImageView) first.findViewById(R.id.icon_image)).getDrawable() != null);
        sharesTheApp(activity, R.id.action_share);
    }

    @Test
    public void about() {
        AboutApp activity = open(AboutApp.class);
        assertEquals(activity.getString(R.string.menu_about), activity.getSupportActionBar().getTitle());
        View about = activity.findViewById(android.R.id.content);
        assertTrue(about.toString(), textIn(about).contains("Find the address where you stand"));
        sharesTheApp(activity, R.id.menu_share);
    }

    private static String textIn(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            text.append('\n').append(textIn(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
