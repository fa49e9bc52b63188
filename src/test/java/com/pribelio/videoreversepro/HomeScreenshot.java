/*
 * Starts the home activity under native graphics and saves its whole window as a PNG. The
 * screenshot waits until the header image has loaded, then draws the decor view into a bitmap the
 * size of the laid-out window.
 */
package com.pribelio.videoreversepro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (PGApp from the manifest, then StartActivity) and writes the home screen, drawn
 * by Robolectric's native graphics, to target/home.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class HomeScreenshot {

    @Test
    public void start() throws Exception {
        // visible() attaches the window so the decor view is laid out at the qualifier's screen
        // size. A bitmap cannot be created with zero width.
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        ImageView header = home.findViewById(R.id.header);
        // The header image arrives asynchronously; without this wait the screenshot would show an
        // empty header.
        TestUtil.idleUntil(() -> header.getDrawable() != null);

        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory the tests run in.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen written to " + png.getAbsolutePath());
    }
}
