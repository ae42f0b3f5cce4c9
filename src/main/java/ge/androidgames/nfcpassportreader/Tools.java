package ge.androidgames.nfcpassportreader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class Tools {

    /**
     * Applies the language ("en", "ka", "ru") to the context's resources. An empty language gives
     * the default resources.
     */
    public static void setLocale(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Keeps the passport picture on the scan screen moving up and down, as if held to the phone.
     */
    public static void MovePassport(ImageView passport) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(passport, "translationY", 0f, -passport.getResources().getDisplayMetrics().density * 16);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    /**
     * PNG bytes of the bitmap, or null for no bitmap (a chip may hold no photo).
     */
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
