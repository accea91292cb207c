package com.ixvevex.asr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.setupService(PlayerService.class);
        File file = new File(app.getFilesDir(), "outside.mp3");
        file.createNewFile();
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.play(uri, 0, "outside.mp3", false, false);
    }

    /** As the system hands a media button to the active session (Robolectric routes no controller to it). */
    private void pressKey(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        MediaSession session = (MediaSession) service.mediaSession.getMediaSession();
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        assertTrue(callback.onMediaButtonEvent(intent));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mediaButtonsToggleAndSkipTenSecondsWithinTheFile() {
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPausedState());
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, service.getPosition());
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPlayingState());

        pressKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(service.getPosition() >= 10000);
        pressKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        pressKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(service.getPosition() < 1000);
        service.seekTo(55000);
        ShadowLooper.idleMainLooper();
        // Skipping past the end lands on the end, and the file is finished.
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(service.isPlayingState() || service.isPausedState());
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatItPaused() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPausedState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPausedState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlayingState());

        service.pause(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPausedState());
    }

    @Test
    public void aLossOfAudioFocusPausesAndItsReturnResumesOnlyWhatItPaused() {
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPausedState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlayingState());

        service.pause(true);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPausedState());
    }
}
