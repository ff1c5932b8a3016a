package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.elvalio.mobiledialer.mycard_21113.R;

import java.io.IOException;
import java.io.InputStream;

public final class AppImageManager {
    private final Context context;

    private AppImageManager(Context context) {
        this.context = context;
    }

    public static AppImageManager getInstance(Context context) {
        return new AppImageManager(context);
    }

    public Drawable getAppIcon() {
        return context.getResources().getDrawable(R.drawable.icon);
    }

    /** Shows the named image from the assets in the view. */
    public void setBackgroundImage(Context context, ImageView view, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
