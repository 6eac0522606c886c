/*
 * Stand-in for the SmartImageView of the snowdream android-smartimageview library
 * (com.github.snowdream.android.widget.SmartImageView), which no package registry serves.
 * It keeps only what this app uses: the layout constructors and setImageUrl(String, Rect),
 * which downloads the image off the main thread and shows it.
 */
package com.github.snowdream.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Downloads url in the background and shows it; on failure the current image stays.
     * fitRect is accepted for compatibility and not used.
     */
    public void setImageUrl(String url, Rect fitRect) {
        new AsyncTask<String, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(String... par) {
                InputStream in = null;
                try {
                    in = new URL(par[0]).openStream();
                    return Drawable.createFromStream(in, "img");
                } catch (Exception e) {
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Drawable d) {
                if (d != null) {
                    setImageDrawable(d);
                }
            }
        }.execute(url);
    }
}
