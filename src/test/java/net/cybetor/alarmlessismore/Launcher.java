/*
 * Boots the app's launcher activity under Robolectric with native graphics, draws its whole window
 * into a bitmap and writes it as a PNG. The activity class is resolved from the package's launch
 * intent rather than named, so the class follows whatever the manifest marks as launcher. The
 * output path is relative to the working directory.
 */
package net.cybetor.alarmlessismore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The host's part of a start (mvn test -Dtest=Launcher): runs the launcher activity and saves its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component name is only a string, so the class is loaded by reflection, and a
        // launcher that is not an Activity fails in asSubclass with ClassCastException.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        View screen = Robolectric.buildActivity(activity, intent).setup().visible().get().getWindow().getDecorView();
        // createBitmap throws if the decor view still has zero width or height, so this depends on
        // setup() and visible() having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
