package com.dalnevo.cartoonyourself;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (mvn test -Dtest=ScreenStart -Dphoto=FILE): hands the screen the photo as the host
 * app does, opens it and writes the whole screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart
{
    @Test
    public void start() throws Exception
    {
        cartoonYourselfActivity activity = cartoonYourselfActivityTest.open(Files.readAllBytes(Paths.get(System.getProperty("photo"))));
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
