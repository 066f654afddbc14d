/*
 * Turns a stored photo into a cartoon: the file at savePath is decoded and skin-smoothed on a
 * background task, then fitted to the overlay canvas. One GPUImage instance renders a coloured
 * background layer into topCanvas.bitmap and a transparent line layer into topCanvas.bitmap2.
 * Every render reuses the shared filters list and mGPUImage, so each pass clears the list, sets an
 * image, applies a new filter group and reads the bitmap back. The arrows step imgIndex through
 * nine background styles in changeBg, the seek bar reruns the line pass with a new blur thickness,
 * and saving flattens both layers and hands them to saveLocally. The loading, fail and
 * save-confirm windows decide which taps onClick acts on.
 */
package com.dalnevo.cartoonyourself;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.amnix.skinsmoothness.AmniXSkinSmooth;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Acts as its own click listener, so a single onClick handles the arrows, save, back and dialog
 * buttons, told apart by view id.
 */
public class cartoonYourselfActivity extends AppCompatActivity implements View.OnClickListener
{

    AppCompatSeekBar seekbar;
    ImageView saveBtn;
    smoothenBitmap asyncTaskSmooth;
    /**
     * Set when the smoothing task is started, so later focus changes do not start a second one.
     */
    Boolean didSetup = false;
    //used for when the image changes...
    Bitmap originalBackground;
    /**
     * Posterized, blurred photo colour-blended with itself; setupDrawLineWork turns it into line
     * work on each thickness change.
     */
    Bitmap toonLines;
    /**
     * Texture blended over styles 4 to 6; setupBG replaces it with a copy scaled to the fitted
     * image size.
     */
    Bitmap noiseDK;
    Bitmap whitebg;
    /**
     * Lookup table that fadeLookup applies for styles 3 and 6.
     */
    Bitmap fade;
    List<GPUImageFilter> filters;
    GPUImageLookupFilter fadeLookup;
    /**
     * Measured size of the overlay canvas, zero until setupBG reads it.
     */
    float thisW;
    float thisH;
    /**
     * Seek position mapped onto startSeek..endSeek by range; once rounded, it becomes the blur
     * size used as line thickness.
     */
    Float thisP;
    Integer startSeek;
    Integer endSeek;
    /**
     * Last rounded thickness that was applied, so releasing the bar at the same value skips a
     * re-render.
     */
    Integer lastSeek;
    /**
     * Current background style, from 1 to totalEffects; each value is one branch in changeBg.
     */
    Integer imgIndex;
    Integer totalEffects;
    /**
     * Overlay view that draws bitmap under bitmap2 at the position and scale that setupBG stores
     * on it.
     */
    drawActivity topCanvas;
    GPUImage mGPUImage;
    Integer lineThickness;
    saveLocally asyncTaskSave;

    String photoName;
    String photoExt;
    String dirName;
    /**
     * Private-storage file that doSmoothen reads and saveBitmap passes to saveLocally.
     */
    String savePath;

    ImageView arrowLeft;
    ImageView arrowRight;
    Button saveYes;
    Button saveNo;
    Button failBtn;
    /**
     * Set by saveEffect; while it is true, onClick ignores the main controls and onBackPressed
     * does nothing.
     */
    boolean didSave;

    FrameLayout saveWin;
    FrameLayout loadingWin;
    FrameLayout failWin;

    ImageView backbtn;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartoon_yourself);
        didSetup = false;

        // Defaults give a thickness range of 1 to 8 and nine styles; imgIndex starts at 1 because
        // setupBG's first background render uses the same hard-light chain as style 1.
        thisW = 0;
        thisH = 0;
        lineThickness = 4;
        originalBackground = null;
        toonLines = null;
        fade = null;
        thisP = 0.0f;
        startSeek = 1;
        endSeek = 8;
        lastSeek = 1;
        imgIndex = 1;
        totalEffects = 9;
        didSave = false;

        loadingWin = findViewById(R.id.isLoading);
        // The loading window stays up until setupDrawLineWork, or the fail path in doSmoothen,
        // hides it.
        showIsLoading(this);

        if(globals.adsEnabled) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        arrowLeft = findViewById(R.id.imageView8);
        arrowRight = findViewById(R.id.imageView5);
        failWin = findViewById(R.id.didFail);
        failBtn = findViewById(R.id.button11);

        saveWin = findViewById(R.id.shouldsave);
        saveYes = findViewById(R.id.button15);
        saveNo = findViewById(R.id.button16);
        //when it saves...
        saveBtn = findViewById(R.id.imageView11);

        backbtn = findViewById(R.id.backbtn);
        // With imgIndex at 1, this hides the left arrow and shows the right one.
        if(imgIndex.equals(totalEffects))
        {
            hideArrow(this, arrowRight);
        }else{
            showArrow(this, arrowRight);
        }
        if(imgIndex.equals(1))
        {
            hideArrow(this, arrowLeft);
        }else{
            showArrow(this, arrowLeft);
        }
        fade = BitmapFactory.decodeResource(getResources(), R.drawable.lookup_fade);
        whitebg = BitmapFactory.decodeResource(getResources(), R.drawable.whitebg);

        photoName = globals.photoName;
        photoExt = globals.photoExt;
        dirName = globals.dirName;

        noiseDK = BitmapFactory.decodeResource(getResources(), R.drawable.noisedk);

        seekbar = findViewById(R.id.seekBar);
        // The starting thickness comes from the bar's initial position: progress 50 gives 1 + 7 *
        // 50 / 100 = 4.5, which rounds to 5.
        thisP = range(seekbar.getProgress(), startSeek, endSeek);
        lastSeek = Math.round(thisP);
        lineThickness = lastSeek;

        // The photo lives in an app-private directory named by globals.dirName; this absolute path
        // is the file that is read and later saved.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File mypath = new File(directory, photoName + photoExt);
        savePath = mypath.getAbsolutePath();
        topCanvas = findViewById(R.id.bgOverlaycanvas);
        BitmapFactory.decodeResource(getResources(), R.drawable.trans);

        // Only the release of the thumb triggers work, so dragging does not start a costly GPU
        // render on every step.
        seekbar.setOnSeekBarChangeListener(new AppCompatSeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                thisP = range(seekbar.getProgress(), startSeek, endSeek);
                Integer rounded = Math.round(thisP);

                // Re-renders only when nothing is loading, the thickness actually changed and the
                // canvas already has its background, rectangle and drawing flag.
                if(loadingWin.getVisibility() == View.GONE && !lastSeek.equals(rounded) && originalBackground != null && topCanvas.bgRect != null && topCanvas.shouldDraw && topCanvas.bitmap != null)
                {
                    lastSeek = rounded;
                    lineThickness = lastSeek;
                    setupDrawLineWork(lineThickness, originalBackground, toonLines, true);
                }
            }
        });

        // Locks the orientation so the measured canvas size used for fitting stays valid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public void onBackPressed()
    {
        // After a save has started, back presses are ignored; otherwise GPU filters and every
        // bitmap this screen owns are released before finishing.
        if(!didSave)
        {
            // Setting an empty group before deleteImage leaves no filter holding references to the
            // blend bitmaps.
            if (filters != null && mGPUImage != null) {
                filters.clear();
                mGPUImage.setFilter(new GPUImageFilterGroup(filters));
                mGPUImage.deleteImage();
            }

            if (originalBackground != null) {
                originalBackground.recycle();
            }

            if (toonLines != null)
            {
                toonLines.recycle();
            }

            if (fade != null) {
                fade.recycle();
            }

            if (noiseDK != null) {
                noiseDK.recycle();
            }

            if (whitebg != null) {
                whitebg.recycle();
            }

            finish();
        }
    }


    @Override
    protected void onDestroy()
    {
        // Detaching listeners means a task that finishes after destruction no longer calls into
        // this activity's views.
        if(asyncTaskSmooth != null)
        {
            asyncTaskSmooth.setListener(null);
        }

        if(asyncTaskSave != null)
        {
            asyncTaskSave.setListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Measured sizes are only known after layout, so setup waits for the first window focus
        // and then runs once.
        if(!didSetup && hasFocus && (thisH == 0 || thisH != topCanvas.getMeasuredHeight()))
        {
            didSetup = true;
            doSmoothen();
        }
    }

    private void doSmoothen()
    {
        // ARGB_8888 keeps full colour and alpha for the smoothing step and the later GPU passes.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // This reads the same file that saveBitmap later overwrites at savePath. If decoding
        // fails, null goes to the task, and the listener below shows the fail window instead of
        // calling setupBG.
        Bitmap original = BitmapFactory.decodeFile(savePath, options);

        asyncTaskSmooth = new smoothenBitmap();
        asyncTaskSmooth.setListener(new smoothenBitmap.dTaskListener()
        {
            @Override
            public void dTaskFinished(Bitmap bitmp)
            {
                // The null check on originalBackground stops a late second result from rebuilding
                // the scene. A null bitmap skips setup and shows the fail window.
                if(originalBackground == null && bitmp != null)
                {
                    setupBG(bitmp);
                }else if(bitmp == null)
                {
                    hideIsLoading(cartoonYourselfActivity.this);
                    failBtn.setOnClickListener(cartoonYourselfActivity.this);
                    showFail(cartoonYourselfActivity.this);
                }
            }
        });

        // The decode above runs on the UI thread; only the smoothing runs in the background.
        asyncTaskSmooth.execute(original);
    }

    /**
     * Static, so the task holds no implicit reference to the activity; the listener is its only
     * link back, and onDestroy clears it.
     */
    private static class smoothenBitmap extends AsyncTask<Bitmap, Void, Bitmap>
    {
        /**
         * One shared SDK instance is driven through store, init, process, read, uninit for each
         * task.
         */
        private final AmniXSkinSmooth amniXSkinSmooth = AmniXSkinSmooth.getInstance();
        private dTaskListener listener;

        @Override
        protected Bitmap doInBackground(Bitmap... params)
        {
            Bitmap withSkin = null;
            // Any exception from the SDK is swallowed, leaving withSkin null so the fallback below
            // returns the input; a null input therefore comes back as null and leads to the fail
            // window.
            try {
                amniXSkinSmooth.storeBitmap(params[0], false);
                amniXSkinSmooth.initSdk();
                amniXSkinSmooth.startFullBeauty(globals.smoothAmnt, globals.whiteAmnt);
                withSkin = amniXSkinSmooth.getBitmapAndFree();
                amniXSkinSmooth.unInitSdk();
            }catch(Exception ex) {}

            // fall back to the unsmoothed bitmap
            if(withSkin == null)
            {
                withSkin = params[0];
            }

            return withSkin;
        }


        /**
         * Runs on the UI thread, so the listener may touch views directly.
         */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (listener != null)
            {
                listener.dTaskFinished(result);
            }
        }

        public interface dTaskListener
        {
            void dTaskFinished(Bitmap result);
        }

        private void setListener(dTaskListener thisL)
        {
            listener = thisL;
        }
    }

    /**
     * Fits the smoothed photo into the canvas, renders the cartoon colour layer, and then starts
     * the line pass.
     */
    private void setupBG(Bitmap source)
    {
        originalBackground = source;

        // Called after window focus, so these are real laid-out sizes.
        thisW = topCanvas.getMeasuredWidth();
        thisH = topCanvas.getMeasuredHeight();

        float bitmapW = originalBackground.getWidth();
        float bitmapH = originalBackground.getHeight();
        float scale = 1.0f;

        // Picks the fit axis: a 2000x1000 photo on a 1080x1500 canvas gets 1080 / 2000 = 0.54,
        // giving 1080x540.
        if(bitmapW > bitmapH)
        {
            scale = (thisW / bitmapW);
        }else{
            scale = (thisH / bitmapH);
        }

        // Clamps to the other axis too: a 2000x1900 photo on 1080x800 first gets 0.54, height 1026
        // exceeds 800, so the scale becomes 800 / 1900, about 0.421.
        if((bitmapW * scale) > thisW)
        {
            scale = (thisW / bitmapW);
        }

        if((bitmapH * scale) > thisH)
        {
            scale = (thisH / bitmapH);
        }

        float newW = bitmapW * scale;
        float newH = bitmapH * scale;
        // Centres the fitted image; in the 1080x540 example thisX is 0 and thisY is (1500 - 540) /
        // 2 = 480.
        float thisX = (thisW - newW) / 2;
        if(thisX < 0){thisX = 0;}
        float thisY = (thisH - newH) / 2;
        if(thisY < 0){thisY = 0;}

        topCanvas.newW = newW;
        topCanvas.newH = newH;
        topCanvas.scale = scale;
        topCanvas.thisX = thisX;
        topCanvas.thisY = thisY;

        // Noise and white layers are resized to the fitted size so their pixels line up with the
        // rendered layers.
        Bitmap scaledNoise = Bitmap.createScaledBitmap(noiseDK, Math.round(newW), Math.round(newH), true);
        if (whitebg != null) {
            whitebg = Bitmap.createScaledBitmap(whitebg, Math.round(newW), Math.round(newH), true);
        }

        if(scaledNoise != null)
        {
            noiseDK = scaledNoise;
        }

        if(originalBackground != null)
        {
            // GPU objects are created here and reused by setupDrawLineWork and changeBg, which
            // both need setupBG to have run first.
            mGPUImage = new GPUImage(this);
            fadeLookup = new GPUImageLookupFilter();
            filters = new LinkedList<GPUImageFilter>();
            mGPUImage.setImage(originalBackground);

            // blur is kept as a variable because its size is changed between the two renders
            // below. The filter objects are reused, and only the group is rebuilt.
            GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter(0.75f);
            blur.setBlurSize(0.75f);

            // First render: posterize to 8 levels, light blur, then colour-blend with the photo,
            // giving toonLines.
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(blur);

            GPUImageFilter blendlines1 = blendEffects(this, GPUImageColorBlendFilter.class, originalBackground);
            if(blendlines1 != null)
            {
                filters.add(blendlines1);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            toonLines = mGPUImage.getBitmapWithFilterApplied();

            // Second render reuses posterize and blur at size 3.0, swapping the colour blend for
            // hard light; the result is the style-1 background.
            blur.setBlurSize(3.0f);
            if(blendlines1 != null)
            {
                if (filters.contains(blendlines1)) {
                    filters.remove(blendlines1);
                }
            }

            GPUImageFilter hardlightLines = blendEffects(this, GPUImageHardLightBlendFilter.class, originalBackground);
            if(hardlightLines != null)
            {
                filters.add(hardlightLines);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();

            // false marks the first run, so listeners get attached and the foreground is set.
            setupDrawLineWork(lineThickness, originalBackground, toonLines, false);
        }

    }

    /**
     * Builds the line layer with a dodge sketch method: a grey copy is dodged against its own
     * blurred inverse, so flat areas go white and edges stay dark; thickness is the blur size of
     * that inverse.
     */
    private void setupDrawLineWork(Integer thickness, Bitmap background, Bitmap lines, Boolean isAdjust)
    {
        // Clears the previous pass's filters and switches the source to the line base.
        filters.clear();
        mGPUImage.setImage(lines);

        // Multiplying by the background, then removing saturation, gives a grey version of the
        // cartoon image.
        GPUImageFilter multi = blendEffects(this, GPUImageMultiplyBlendFilter.class, background);
        if(multi != null)
        {
            filters.add(multi);
        }

        GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter();
        blur.setBlurSize(0.25f);
        filters.add(new GPUImageSaturationFilter(0.0f));
        filters.add(blur);

        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        // blendInv is the grey, lightly blurred image that later passes use as a blend layer.
        Bitmap blendInv = mGPUImage.getBitmapWithFilterApplied();
        // Appending invert and then raising blur's size in place means this render is the same
        // grey image, inverted and blurred by thickness.
        filters.add(new GPUImageColorInvertFilter());
        blur.setBlurSize(thickness);
        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        Bitmap decolorInv = mGPUImage.getBitmapWithFilterApplied();

        // Next pass takes the inverted blurred image as input and dodges, then multiplies, it with
        // the grey copy.
        filters.clear();
        mGPUImage.setImage(decolorInv);

        GPUImageFilter mainColorLay1 = blendEffects(this, GPUImageColorDodgeBlendFilter.class, blendInv);
        if(mainColorLay1 != null)
        {
            filters.add(mainColorLay1);
        }

        GPUImageFilter mainColorLay2 = blendEffects(this, GPUImageMultiplyBlendFilter.class, blendInv);
        if(mainColorLay2 != null)
        {
            filters.add(mainColorLay2);
        }
        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        blendInv = mGPUImage.getBitmapWithFilterApplied();

        // Final pass dodges that result against decolorInv; removeWhite then keeps only the dark
        // strokes.
        filters.clear();
        mGPUImage.setImage(blendInv);

        GPUImageFilter sec1 = blendEffects(this, GPUImageColorDodgeBlendFilter.class, decolorInv);
        if(sec1 != null)
        {
            filters.add(sec1);
        }

        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        Bitmap bitmapWithFilterApplied = mGPUImage.getBitmapWithFilterApplied();
        Bitmap lineWork = removeWhite(bitmapWithFilterApplied);

        // Empties the filter group and drops the image so no blend bitmap stays attached between
        // renders.
        filters.clear();
        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        mGPUImage.deleteImage();

        // The intermediate bitmaps are recycled only once the transparent line layer is in place.
        if(lineWork != null)
        {
            topCanvas.bitmap2 = lineWork;
            bitmapWithFilterApplied.recycle();
            decolorInv.recycle();
        }

        // Click listeners are attached only after the first overlay exists (the fail button's also
        // when the photo cannot be read), so taps during initial loading do nothing.
        if(!isAdjust)
        {
            arrowLeft.setOnClickListener(this);
            arrowRight.setOnClickListener(this);
            failBtn.setOnClickListener(this);
            saveYes.setOnClickListener(this);
            saveNo.setOnClickListener(this);
            saveBtn.setOnClickListener(this);
            backbtn.setOnClickListener(this);
            topCanvas.setForeground();
        }else{
            // On a thickness change, only the view is refreshed.
            topCanvas.doChange();
        }

        // Hides the loading window opened in onCreate or when the thumb is released.
        hideIsLoading(this);
    }

    public void showSaveWindow()
    {
        showSave(this);
    }

    /**
     * Writes the flattened image off the UI thread; a null source, or a task reporting false,
     * shows the fail window instead.
     */
    public void saveBitmap(Bitmap source)
    {
        showIsLoading(this);

        if(source != null)
        {
            // Saves to the same private file that doSmoothen read from.
            asyncTaskSave = new saveLocally(savePath, 0.0f);
            asyncTaskSave.setListener(new saveLocally.bTaskListener()
            {
                @Override
                public void bTaskFinished(Boolean bt)
                {
                    if (bt)
                    {
                        // Flags in globals record that the stored photo changed and should stay
                        // locked.
                        globals.didChangeBitmap = true;
                        globals.shouldLockImage = true;
                        globals.didWork = true;
                        showSaveWindow();
                    } else {
                        showFail(cartoonYourselfActivity.this);
                    }
                }
            });

            asyncTaskSave.execute(source);
        }else{
            showFail(this);
        }
    }

    /**
     * Flattens both layers into one bitmap and saves it, disabling the bar and further controls
     * first so nothing re-renders mid-save.
     */
    public void saveEffect()
    {
        seekbar.setEnabled(false);
        didSave = true;

        //get bitmap size of top image...
        Integer newW = topCanvas.bitmap.getWidth();
        Integer newH = topCanvas.bitmap.getHeight();
        // The output uses the background bitmap's size; the line layer is stretched into the same
        // rectangle, and both come from setupBG's fitted size.
        Bitmap temp = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        RectF destination = new RectF(0, 0, newW, newH);
        canvas.drawBitmap(topCanvas.bitmap, null, destination, null);
        canvas.drawBitmap(topCanvas.bitmap2, null, destination, null);
        saveBitmap(temp);
    }

    /**
     * This and the other show or hide helpers post to the UI thread, so they can be called from
     * any thread; they only toggle visibility.
     */
    private void hideArrow(final Activity activity, final ImageView img)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                img.setVisibility(View.GONE);
            }
        });
    }

    private void showArrow(final Activity activity, final ImageView img)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                img.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showIsLoading(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingWin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideIsLoading(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingWin.setVisibility(View.GONE);
            }
        });
    }

    public void showFail(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                failWin.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showSave(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                saveWin.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Creates a two-input blend filter by reflection through its no-argument constructor and sets
     * its second input; any failure returns null, and every caller then leaves that layer out.
     */
    private static GPUImageFilter blendEffects(Context context, Class<? extends GPUImageTwoInputFilter> filterClass, Bitmap lookup)
    {
        try
        {
            GPUImageTwoInputFilter filter = filterClass.newInstance();
            filter.setBitmap(lookup);
            return filter;
        } catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Saved so a re-render happens only when an arrow actually moved the index.
        Integer lastIndex = imgIndex;

        // Dialog buttons are handled first: save-yes returns a result asking the caller to save,
        // while save-no and the fail button just finish.
        if(saveWin.getVisibility() == View.VISIBLE)
        {
            if(v.getId() == R.id.button15)
            {
                globals.showSave = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("dosave",true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }else if(v.getId() == R.id.button16)
            {
                finish();
            }
        }else if(failWin.getVisibility() == View.VISIBLE)
        {
            if(v.getId() == R.id.button11)
            {
                finish();
            }
        }

        // Main controls work only when nothing is loading, both layers are ready and no save has
        // started.
        if(loadingWin.getVisibility() == View.GONE && topCanvas.bgRect != null && topCanvas.shouldDraw && topCanvas.bitmap2 != null && !didSave)
        {
            if(v.getId() == R.id.backbtn)
            {
                onBackPressed();
            }
            else if(v.getId() == R.id.imageView11)
            {
                saveEffect();
            }else if(v.getId() == R.id.imageView5)
            {
                // Arrow taps move imgIndex one step within 1..totalEffects; hidden arrows are
                // ignored.
                if(arrowRight.getVisibility() == View.VISIBLE)
                {
                    if(imgIndex < totalEffects)
                    {
                        imgIndex = imgIndex + 1;
                    }
                }
            }else if(v.getId() == R.id.imageView8)
            {
                if(arrowLeft.getVisibility() == View.VISIBLE)
                {
                    if(imgIndex > 1)
                    {
                        imgIndex = imgIndex - 1;
                    }
                }
            }

            // Hides an arrow at either end of the range, e.g. index 9 hides the right one.
            if(imgIndex.equals(totalEffects))
            {
                hideArrow(this, arrowRight);
            }else{
                showArrow(this, arrowRight);
            }

            if(imgIndex.equals(1))
            {
                hideArrow(this, arrowLeft);
            }else{
                showArrow(this, arrowLeft);
            }

            // Shows the loading window before the render; changeBg hides it when it finishes.
            if(!imgIndex.equals(lastIndex))
            {
                showIsLoading(this);
                changeBg(imgIndex);
            }
        }
    }

    /**
     * Re-renders only the background layer for the chosen style from the smoothed photo; the line
     * layer in bitmap2 stays as it is.
     */
    private void changeBg(Integer thisIndex)
    {
        // Each style starts from the unmodified smoothed photo, so effects never stack across
        // style changes.
        final Bitmap bg = originalBackground;

        // Styles 1 and 2 are posterize, blur 3.0 and then a hard-light or soft-light blend of the
        // photo over itself.
        if(thisIndex == 1)
        {
            //hard
            filters.clear();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));
            GPUImageFilter mainColor = blendEffects(this, GPUImageHardLightBlendFilter.class, bg);
            if(mainColor != null)
            {
                filters.add(mainColor);
            }
            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 2)
        {
            //soft
            filters.clear();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));
            GPUImageFilter mainColor = blendEffects(this, GPUImageSoftLightBlendFilter.class, bg);
            if(mainColor != null)
            {
                filters.add(mainColor);
            }
            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 3)
        {
            //faded
            filters.clear();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(2.0f));

            // Styles 3 and 6 colour-grade through the fade lookup table after a lighter 2.0 blur.
            fadeLookup.setBitmap(fade);
            if(fadeLookup != null)
            {
                filters.add(fadeLookup);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 4)
        {
            //hard dk
            filters.clear();
            mGPUImage.setImage(bg);

            GPUImageFilter mainColor = blendEffects(this, GPUImageHardLightBlendFilter.class, bg);
            if(mainColor != null)
            {
                filters.add(mainColor);
            }

            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));

            GPUImageFilter sec1 = blendEffects(this, GPUImageHardLightBlendFilter.class, noiseDK);
            if(sec1 != null)
            {
                filters.add(sec1);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 5)
        {
            //soft dk
            filters.clear();
            mGPUImage.setImage(bg);
            GPUImageFilter mainColor = blendEffects(this, GPUImageSoftLightBlendFilter.class, bg);
            if(mainColor != null)
            {
                filters.add(mainColor);
            }

            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));

            GPUImageFilter sec1 = blendEffects(this, GPUImageSoftLightBlendFilter.class, noiseDK);
            if(sec1 != null)
            {
                filters.add(sec1);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 6)
        {
            //faded dk
            filters.clear();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(2.0f));

            fadeLookup.setBitmap(fade);
            if(fadeLookup != null)
            {
                filters.add(fadeLookup);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));

            // Style 6 adds a soft-light noise layer on top of the faded chain before the final
            // render.
            GPUImageFilter sec1 = blendEffects(this, GPUImageSoftLightBlendFilter.class, noiseDK);
            if(sec1 != null)
            {
                filters.add(sec1);
            }

            mGPUImage.setFilter(new GPUImageFilterGroup(filters));
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }

        else if(thisIndex == 7)
        {
            //sepia
            mGPUImage.deleteImage();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));
            mGPUImage.setFilter(new GPUImageSepiaFilter());
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 8)
        {
            //bw
            mGPUImage.deleteImage();
            mGPUImage.setImage(bg);
            filters.add(new GPUImagePosterizeFilter(8));
            filters.add(new GPUImageGaussianBlurFilter(3.0f));
            mGPUImage.setFilter(new GPUImageGrayscaleFilter());
            topCanvas.bitmap = mGPUImage.getBitmapWithFilterApplied();
            topCanvas.doChange();
        }
        else if(thisIndex == 9)
        {
            //just draw lines
            topCanvas.bitmap = whitebg;
            topCanvas.doChange();
        }



        // Every branch ends here, releasing filters and the image before the loading window is
        // hidden.
        filters.clear();
        mGPUImage.setFilter(new GPUImageFilterGroup(filters));
        mGPUImage.deleteImage();

        hideIsLoading(this);
    }


    /**
     * Linear map from 0..100 onto start..end, e.g. value 25 with 1..8 gives 1 + 7 * 25 / 100 =
     * 2.75.
     */
    protected float range(int value, float start, float end)
    {
        return start + (end - start) * value / 100.0f;
    }

    /**
     * Turns the sketch into an overlay by testing only the blue channel: values above 185 become
     * fully transparent and everything else becomes opaque near-black.
     */
    private Bitmap removeWhite(Bitmap originalBitmap)
    {
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Copies the pixels into an array, then rewrites them in place and writes them back once
        // at the end.
        int[] intArray = new int[result.getHeight()*result.getWidth()];
        originalBitmap.getPixels(intArray, 0, result.getWidth(), 0, 0, result.getWidth(),result.getHeight());
        result.setPixels(intArray, 0, w, 0, 0, w, h);

        // near-white pixels become transparent, the rest dark line colour
        for(int i=0;i<result.getHeight()*result.getWidth();i++)
        {
            int value = intArray[i];
            int blueValue = Color.blue(value);

            // Blue 200 gives |200 - 255| = 55 < 70, so that pixel turns transparent; blue 185
            // gives 70, which is not below 70, so it stays as a line pixel.
            if(Math.abs(blueValue - 255) < 70)
            {
                intArray[i] = Color.alpha(0);
            }else{
                intArray[i] = Color.argb(255, 10, 10, 10);
            }
        }
        result.setPixels(intArray, 0, result.getWidth(), 0, 0, result.getWidth(),result.getHeight());
        return result;
    }
}
