/*
 * Runs as a command rather than a check: the screen is chosen at run time, and the output is
 * printed rows plus an image file. Native graphics and the fixed qualifiers make the picture real
 * pixels at a 360 × 640 dp xhdpi size. A StreamServer runs during the launch and is always stopped
 * afterwards.
 */
package com.evletix.duetgery.populerfttasya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the screen named by -Dscreen (Audio611529 or Audio611532) through
 * the manifest, prints the rows it lists and writes its picture to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Audio611529 is used when no screen is given.
        String name = System.getProperty("screen", "Audio611529");
        StreamServer server = new StreamServer(18000, 100, 128, "Duet radio", new byte[4096]);
        try {
            // The class comes from this package plus the given name; a name that is not a launcher
            // entry fails inside launch.
            Activity screen = new Host().launch((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name)).visible().get();
            // One more idle lets the layout and any work posted while opening finish before the
            // rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText());
            }
            View root = screen.getWindow().getDecorView();
            // Sized to the decor view; at xhdpi, 360 × 640 dp comes to 720 × 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target folder must already exist, or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                // PNG is lossless, so the quality value has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/" + name + ".png");
        } finally {
            server.stop();
        }
    }
}
