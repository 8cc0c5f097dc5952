/*
 * Plays one bundled raw audio resource while holding music audio focus and an active media
 * session. start stores the context, sets up a session whose callback runs onPlay when any media
 * button except headset hook is released, requests focus with a listener that clears hasAudioFocus
 * and runs onFail on any kind of loss, and then starts playback. restart and stop release the
 * current MediaPlayer, and release deactivates the session and abandons focus; start must run
 * before restart or release, which use the context it stores.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import neo.maruglobal.R;

@TargetApi(Build.VERSION_CODES.M)
class Speaker {
    /**
     * looping comes from shouldLoop, which returns false; hasAudioFocus becomes true only through
     * a focus-gain callback.
     */
    boolean looping, hasAudioFocus;
    MediaPlayer mediaPlayer;
    AudioManager.OnAudioFocusChangeListener focusListener;
    MediaSessionCompat mediaSession;
    Context context;

    static boolean shouldLoop() {
        return false;
    }

    /**
     * Each call creates a new player; failures while opening, preparing or starting are swallowed,
     * leaving the player assigned but not playing.
     */
    private void startPlayback() {
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.dat1);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (looping) mediaPlayer.setLooping(true);
        } catch (Exception ignored) {}
    }

    void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Exception ignored) {}
    }

    void start(final Context ctx, final Runnable onPlay, final Runnable onFail) {
        context = ctx;
        mediaSession = new MediaSessionCompat(ctx, "P2");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_UP is handled, so one press runs onPlay once; returning false leaves
                // other events to default handling.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && onPlay != null) {
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
                        onPlay.run();
                        return true;
                    }
                }
                return false;
            }
        });
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    hasAudioFocus = false;
                    if (onFail != null)
                        onFail.run();
                } else {
                    hasAudioFocus = true;
                }
            }
        };
        // The result of the request is not checked; hasAudioFocus stays false until a gain
        // callback arrives.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        looping = shouldLoop();
        startPlayback();
        // The session reports playing at position 0 and speed 1 whether or not playback started.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        mediaSession.setActive(true);

    }

    void release() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (focusListener != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Abandons focus with the same listener instance used for the request.
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    void restart() {
        // Returns early only while focus is held and looping is off; otherwise the old player is
        // stopped and released before a new one starts.
        if (hasAudioFocus && !looping)
            return;
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException on a player that never prepared; catching it
                // lets release still run.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {}
            mediaPlayer.release();
        }
        startPlayback();
    }

    void stop() {
        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException ignored) {}
                mediaPlayer.release();
            }
            // Cleared so pause and restart skip the released player.
            mediaPlayer = null;
        } catch (Exception ignored) {
        }
    }
}
