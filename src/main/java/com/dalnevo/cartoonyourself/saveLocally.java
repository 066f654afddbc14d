package com.dalnevo.cartoonyourself;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.FileOutputStream;

/**
 * Writes a bitmap as PNG to path, turned first by angle degrees, in the background. The result
 * reaches the caller only through the listener: true once the file is written, else false.
 */
public class saveLocally extends AsyncTask<Bitmap, Void, Boolean>
{
    private final String path;
    private final float angle;
    private bTaskListener listener;

    public saveLocally(String path, float angle)
    {
        this.path = path;
        this.angle = angle;
    }

    @Override
    protected Boolean doInBackground(Bitmap... params)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try (FileOutputStream out = new FileOutputStream(path))
        {
            Bitmap turned = Bitmap.createBitmap(params[0], 0, 0, params[0].getWidth(), params[0].getHeight(), matrix, true);
            return turned.compress(Bitmap.CompressFormat.PNG, 100, out);
        }catch(Exception ex) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
        {
            listener.bTaskFinished(result);
        }
    }

    public interface bTaskListener
    {
        void bTaskFinished(Boolean result);
    }

    public void setListener(bTaskListener thisL)
    {
        listener = thisL;
    }
}
