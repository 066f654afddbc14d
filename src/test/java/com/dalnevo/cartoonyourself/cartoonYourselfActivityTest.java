/*
 * Robolectric tests that drive cartoonYourselfActivity as a user would. open() plants the photo
 * file and waits for smoothing, and button clicks and direct listener calls stand in for touches.
 * After each background task, finish() drains the main looper so that callbacks have run before
 * the asserts. The ad and image libraries are stubs, so every effect is an unfiltered copy of the
 * smoothed photo.
 */
package com.dalnevo.cartoonyourself;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class cartoonYourselfActivityTest
{
    /**
     * The colour the tests expect wherever the line overlay draws a line.
     */
    private static final int LINE = Color.rgb(10, 10, 10);

    /** Does the host's part: puts the photo (none when null) where the screen reads it, starts the screen and lets its smoothing finish. */
    static cartoonYourselfActivity open(byte[] photo) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getDir(globals.dirName, Context.MODE_PRIVATE), globals.photoName + globals.photoExt);
        // The file is deleted first, so a photo left by an earlier test cannot show up in the null
        // case.
        file.delete();
        if(photo != null)
        {
            Files.write(file.toPath(), photo);
        }
        // setup() runs create, start and resume, and window focus is then given as on a device,
        // before the smoothing task is awaited.
        cartoonYourselfActivity activity = Robolectric.buildActivity(cartoonYourselfActivity.class).setup().windowFocusChanged(true).get();
        finish(activity.asyncTaskSmooth);
        return activity;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // Blocks the test thread until the background work ends, and fails with a timeout after 30
        // seconds.
        task.get(30, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, which Robolectric does not run by itself, so
        // idle() runs it and whatever it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 60x40 photo, white on the left half and black on the right. */
    private static byte[] photo()
    {
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(photo);
        // Only columns 30 to 59 are painted black, which leaves columns 0 to 29 white.
        canvas.clipRect(30, 0, 60, 40);
        canvas.drawColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void save(cartoonYourselfActivity activity) throws Exception
    {
        activity.saveBtn.performClick();
        finish(activity.asyncTaskSave);
    }

    @Test
    public void opensPhotoFittedWithLinesAndBanner() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());
        drawActivity canvas = activity.topCanvas;

        assertEquals(View.GONE, activity.loadingWin.getVisibility());
        assertEquals(View.GONE, activity.arrowLeft.getVisibility());
        assertEquals(View.VISIBLE, activity.arrowRight.getVisibility());
        assertTrue(canvas.shouldDraw);
        // The 60x40 photo is expected to fill the view's width, with height two thirds of that
        // width, and to be centred vertically. The tolerance of 0.5 allows for rounding.
        assertEquals(canvas.getWidth(), canvas.bgRect.width(), 0.5f);
        assertEquals(canvas.getHeight() / 2f, canvas.bgRect.centerY(), 0.5f);
        assertEquals(canvas.bgRect.width() * 2 / 3, canvas.bgRect.height(), 0.5f);
        assertNotNull(canvas.bitmap);
        // Pixel (50, 20) lies in the black half, where a line is expected, and (5, 20) lies in the
        // white half, where the overlay must stay clear.
        assertEquals(LINE, canvas.bitmap2.getPixel(50, 20));
        assertEquals(Color.TRANSPARENT, canvas.bitmap2.getPixel(5, 20));
        // The AdView stub keeps the request it is given, so a non-null request shows that loadAd
        // was called.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).request);
    }

    @Test
    public void noPhotoSetsNothingUpAndShowsFailWindow() throws Exception
    {
        cartoonYourselfActivity activity = open(null);

        assertNull(activity.originalBackground);
        assertNull(activity.topCanvas.bitmap2);
        assertFalse(activity.topCanvas.shouldDraw);
        assertEquals(View.GONE, activity.loadingWin.getVisibility());
        assertEquals(View.VISIBLE, activity.failWin.getVisibility());
        activity.failBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    private static void step(cartoonYourselfActivity activity, ImageView arrow, int effect)
    {
        Bitmap before = activity.topCanvas.bitmap;
        arrow.performClick();
        assertEquals(effect, (int) activity.imgIndex);
        // Each step must install a new bitmap object, not just repaint the old one.
        assertNotSame(before, activity.topCanvas.bitmap);
    }

    @Test
    public void arrowsStepThroughEffectsAndHideAtTheEnds() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());

        // The screen opens on effect 1, so eight right clicks reach 9, the last.
        for(int effect = 2; effect <= 9; effect++)
        {
            step(activity, activity.arrowRight, effect);
        }
        assertSame(activity.whitebg, activity.topCanvas.bitmap);
        assertEquals(View.GONE, activity.arrowRight.getVisibility());
        // performClick still calls the listener of a GONE view, so this checks that the handler
        // itself stops at 9.
        activity.arrowRight.performClick();
        assertEquals(9, (int) activity.imgIndex);

        for(int effect = 8; effect >= 1; effect--)
        {
            step(activity, activity.arrowLeft, effect);
        }
        assertEquals(View.GONE, activity.arrowLeft.getVisibility());
        Bitmap first = activity.topCanvas.bitmap;
        activity.arrowLeft.performClick();
        assertSame(first, activity.topCanvas.bitmap);
    }

    @Test
    public void seekBarReleaseRebuildsLinesOnlyWhenThicknessChanges() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(activity.seekbar).getOnSeekBarChangeListener();
        Bitmap lines = activity.topCanvas.bitmap2;

        // 50 gave 4.5, and 60 gives 5.2: both round to 5
        activity.seekbar.setProgress(60);
        // setProgress sends no stop-tracking event, so the release is delivered by hand.
        listener.onStopTrackingTouch(activity.seekbar);
        assertSame(lines, activity.topCanvas.bitmap2);

        activity.seekbar.setProgress(100);
        listener.onStopTrackingTouch(activity.seekbar);
        assertNotSame(lines, activity.topCanvas.bitmap2);
        // 1 + 0.07 × progress fits all three values: 50 gives 4.5, 60 gives 5.2 and 100 gives 8.
        assertEquals(8, (int) activity.lineThickness);
    }

    @Test
    public void saveWritesEffectWithLinesThenBackWaitsAndYesReturnsResult() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());
        // globals is static and can keep values from an earlier test, so the flags are cleared to
        // prove this save sets them.
        globals.didChangeBitmap = globals.shouldLockImage = globals.didWork = globals.showSave = false;
        save(activity);

        Bitmap saved = BitmapFactory.decodeFile(activity.savePath);
        // The file is saved at the photo's own size, not the view's.
        assertEquals(60, saved.getWidth());
        assertEquals(40, saved.getHeight());
        assertEquals(LINE, saved.getPixel(50, 20));
        // Around (5, 20) every neighbour is white, so the smoothing stub keeps 255. The GPUImage
        // stub applies no filter, so the pixel saves as pure white.
        assertEquals(Color.WHITE, saved.getPixel(5, 20));
        assertTrue(globals.didChangeBitmap && globals.shouldLockImage && globals.didWork);
        assertEquals(View.VISIBLE, activity.saveWin.getVisibility());

        // While the save window shows, back is expected to leave the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.saveYes.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(globals.showSave);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("dosave", false));
    }

    @Test
    public void noEndsWithoutResult() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());
        save(activity);

        activity.saveNo.performClick();
        assertTrue(activity.isFinishing());
        // With no, the screen ends without setting any result intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void saveThatCannotBeWrittenShowsFailWindowWhoseButtonEndsScreen() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());
        File file = new File(activity.savePath);
        // Replacing the save file with a directory makes writing to savePath fail.
        assertTrue(file.delete() && file.mkdir());
        save(activity);

        assertEquals(View.VISIBLE, activity.failWin.getVisibility());
        assertEquals(View.GONE, activity.saveWin.getVisibility());
        activity.failBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReleasesBitmapsAndEnds() throws Exception
    {
        cartoonYourselfActivity activity = open(photo());

        activity.backbtn.performClick();
        // Back is expected to recycle both source bitmaps before finishing.
        assertTrue(activity.originalBackground.isRecycled());
        assertTrue(activity.toonLines.isRecycled());
        assertTrue(activity.isFinishing());
    }
}
