package com.dalnevo.cartoonyourself;

/**
 * Settings and flags that the screens of the app share: where the photo lies, the smoothing
 * levels (0 leaves the photo unchanged, 1 is the most), and what a save has done.
 */
public class globals
{
    public static boolean adsEnabled = true;
    public static String photoName = "photo";
    public static String photoExt = ".png";
    public static String dirName = "photos";
    public static float smoothAmnt = 0.5f;
    public static float whiteAmnt = 0.1f;

    public static boolean showSave = false;
    public static boolean didChangeBitmap = false;
    public static boolean shouldLockImage = false;
    public static boolean didWork = false;
}
