/*
 * Launches one activity under Robolectric, either the package's default launcher activity or the
 * one named by the "screen" system property, and then calls host.settle. It then prints the
 * toolbar title, the now-playing text and each visible row's title and description. Finally it
 * draws the window's decor view into a bitmap and writes it as a PNG.
 */
package com.healthcare.metallica.ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen from its launcher intent, as Android would, prints what it shows and saves it as
 * target/screen-NAME.png. Run: mvn -B -q test -Dtest=Start -Dscreen=Audio502575 (default: the first
 * launcher screen of the manifest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String screen = System.getProperty("screen");
        // A missing or empty property falls back to the manifest's launcher intent. Otherwise the
        // name is joined to the application's package name with a dot.
        Intent launch = screen == null || screen.isEmpty()
                ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(host.app, host.app.getPackageName() + "." + screen);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so views are attached and laid out
        // before they are read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.settle();

        System.out.println("Screen: " + type.getSimpleName());
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out as children are printed, not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out pixel size, and a zero width or height
        // makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        String file = "target/screen-" + type.getSimpleName() + ".png";
        // The path is relative to the working directory, so the target folder must already exist.
        // PNG is lossless, so the quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
