package ge.androidgames.nfcpassportreader;

import android.content.Context;
import android.media.MediaPlayer;

public class Utils {

    public static class MediaUtils {

        /**
         * Plays a raw sound once and releases the player when it ends. MediaPlayer.create gives null
         * where the sound cannot be played: then nothing plays.
         */
        public static void PlayMusic(Context context, int rawId) {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }
}
