/*
 * Drives the whole app inside Robolectric as a single JUnit method. It builds the main activity
 * and steps the pager through every page. For each page it lets queued work finish, then walks the
 * view tree and saves a bitmap. settle must run after each page switch, since show only sees what
 * the main looper has already delivered.
 */
package org.evvolio.drony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (no *Test name): the app's host, run by Main. Robolectric creates DronyApplication
 * from the manifest; this opens DronyMainActivity, shows each of its four tabs, prints the texts
 * on screen and writes target/screen-tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        System.out.println("== application: " + DronyApplication.appContext.getClass().getSimpleName());
        // setup takes the activity through create, start, resume and first layout, so the decor
        // view has a size when show draws it.
        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            // false switches pages without the scroll animation, so the page is in place before
            // settle runs.
            pager.setCurrentItem(tab, false);
            settle();
            show(activity, "screen-tab-" + tab, pager.getAdapter().getPageTitle(tab));
        }
    }

    /** Lets the loaders' background work finish and their results reach the main thread. */
    public static void settle() throws InterruptedException {
        // About one second in all: twenty rounds of running the main-looper tasks that are due,
        // each followed by a 50 ms pause so worker threads can post more.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last pass delivers whatever arrived during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void show(Activity activity, String name, CharSequence title) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + title + ")");
        dump(root);
        // Sized from the decor view; createBitmap fails on a zero width or height, so the view
        // must already be laid out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and the target folder has to exist or the
        // stream cannot be opened.
        File out = new File("target/" + name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("   screenshot: " + out.getPath());
    }

    static void dump(View v) {
        // Returns at a view that is hidden or has no visible area, which also skips its whole
        // subtree, such as pages the pager keeps off screen.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only non-empty texts are printed; buttons and edit fields are included too, being
        // TextView subclasses.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i));
            }
        }
    }
}
