/*
 * Runs one launch from SplashActivity to a filled home screen, printing the visible texts of the
 * splash, the first-run notice and the home screen, then saving a PNG of the home screen. The
 * splash is built directly, and next then waits on the main looper for the MainActivity intent
 * that the splash starts. The notice must be agreed before the list is read, and the run waits for
 * more than one list entry and for the second row's thumbnail, so the screenshot shows loaded
 * images.
 */
package com.minerix.a51paimaifang;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app from SplashActivity against the backend stand-in, as a user opens it,
 * prints what each screen shows and writes a screenshot of the home screen to target/home.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppHost {

    @Test
    public void run() throws IOException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("[splash] " + texts(splash.getWindow().getDecorView()));

        MainActivity home = next(MainActivity.class);
        // The notice is taken as the latest dialog, so it has to be read here, before anything
        // else opens a dialog.
        Dialog notice = ShadowDialog.getLatestDialog();
        System.out.println("[notice] " + texts(notice.getWindow().getDecorView()));
        ((CheckBox) notice.findViewById(R.id.checked)).setChecked(true);
        notice.findViewById(R.id.tips_agree).performClick();

        ListView list = home.findViewById(R.id.house_list);
        waitFor("the house list", () -> list.getCount() > 1);
        View screen = home.getWindow().getDecorView();
        waitFor("the pictures", () -> ((ImageView) list.getChildAt(1).findViewById(R.id.hi_thumb)).getDrawable() != null);
        System.out.println("[home] " + texts(screen));

        // With the configured qualifiers (360x640 dp at xhdpi, two pixels per dp), a full-window
        // decor view gives a 720x1280 pixel bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so the file lands in target
        // only when the run starts from the project root.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] target/home.png");
    }
}
