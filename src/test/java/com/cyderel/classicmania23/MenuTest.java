/*
 * Checks the menu through taps given in game units. Each settings button toggles a value and
 * reports it in game.mensajeError, and the values come back after a relaunch. The tests also cover
 * the back key on the menu and during play, Play Games sign-in with the leaderboard and
 * achievements, the privacy link, and pausing together with the accelerometer. Dialog clicks are
 * followed by an idle of the main looper before the next frames read the new state.
 */
package com.cyderel.classicmania23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;

/** The menu, its settings, the back key, Play Games, privacy, pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    /**
     * The music toggle can replace the player held in the static mPlayer, so it is read fresh on
     * each call.
     */
    private static MediaPlayer music() {
        return (MediaPlayer) GameHost.field(engine.class, "mPlayer");
    }

    /** Taps a menu button (game units) and draws a frame of the menu in its new state. */
    private static String press(GameHost host, int x, int y) {
        // The frame after the tap lets the menu act on it before its message is read.
        host.tap(x, y);
        host.frames(1);
        return game.mensajeError;
    }

    @Test
    public void settingsToggleWithTheirMessagesAndAreReadBackOnTheNextStart() {
        GameHost host = GameHost.started();
        host.frames(40);

        // The left column's buttons sit at x 65, one every 80 units from y 150: sound, music, CRT,
        // controls and mode.
        assertEquals("Sound Settings OFF", press(host, 65, 150));
        assertFalse(game.sonidoFX);
        // Turning music off and on again yields a new player, and the first one is left in the END
        // state.
        MediaPlayer first = music();
        assertEquals("Music Settings OFF", press(host, 65, 230));
        assertFalse(music().isPlaying());
        assertEquals("Music Settings ON", press(host, 65, 230));
        assertTrue(music().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // The CRT button cycles ON, CRT+, OFF and back to ON, which leaves crtFXint at 1.
        assertEquals("CRT Monitor ON", press(host, 65, 310));
        assertEquals("CRT+ Monitor ON", press(host, 65, 310));
        assertEquals("CRT Monitor OFF", press(host, 65, 310));
        assertEquals("CRT Monitor ON", press(host, 65, 310));
        // Each press advances controlFXint by one modulo 4. The labels run Right Pad (1), Left
        // Auto (2), Right Auto (3), Left Pad (0), then Right Pad (1) again.
        String[] controls = {"Right Pad", "Left Auto", "Right Auto", "Left Pad", "Right Pad"};
        for (int i = 0; i < controls.length; i++) {
            assertEquals(controls[i], press(host, 65, 390));
            assertEquals((i + 1) % 4, game.controlFXint);
        }
        assertEquals("Moderm Mode ON", press(host, 65, 470));
        assertFalse(game.classicFX);

        // On the menu, back finishes the activity and stops the music.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(host.activity.isFinishing());
        assertFalse(music().isPlaying());

        // Statics are reset but the preferences remain, so on relaunch sound stays off, music is
        // on after two toggles, CRT is 1, controls are 1 and classic mode is off.
        GameHost.started();
        assertFalse(game.sonidoFX);
        assertTrue(game.musicaFX);
        assertEquals(1, game.crtFXint);
        assertEquals(1, game.controlFXint);
        assertFalse(game.classicFX);
    }

    @Test
    public void backInAGameAsksAndNoPlaysOnWhileYesGoesToTheMenu() {
        GameHost host = GameHost.started();
        // Tapping (240, 760) on the menu starts a game.
        host.tap(240, 760);
        host.frames(2);

        // While the exit question is up, frames are drawn but contadorCiclos does not move, so no
        // physics steps run.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.salir), shadowOf(asked).getMessage().toString());
        int steps = game.contadorCiclos;
        host.frames(3);
        assertEquals("no step while asking", steps, game.contadorCiclos);
        // No resumes play; the looper idle runs the work the click posted before the frames are
        // checked.
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.frames(3);
        assertEquals(game.EstadoJuegoJugando, game.estadoJuego);
        assertTrue(game.contadorCiclos > steps);

        // Yes goes back to the first menu state without finishing the activity, unlike back
        // pressed on the menu.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.frames(1);
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void playGamesSignsInAndOutShowsTheLeaderboardAndUnlocksOnlyWhenConnected() {
        GameHost host = GameHost.started();
        // The launch signs in, and the button at (415, 150) toggles sign-in. While signed out,
        // unlocking does nothing and the achievements screen does not open.
        assertTrue(host.activity.mGoogleApiClient.isConnected());

        press(host, 415, 150);
        assertFalse(host.activity.mGoogleApiClient.isConnected());
        host.activity.desbloqueaLogro("first-blood");
        host.activity.logrosGoogleGames();
        assertFalse(Games.Achievements.isUnlocked("first-blood"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        press(host, 415, 150);
        assertTrue(host.activity.mGoogleApiClient.isConnected());
        // The button at (415, 230) opens the leaderboard, and its intent carries the
        // leaderboard_id string as leaderboardId.
        press(host, 415, 230);
        Intent board = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(host.activity.getString(R.string.leaderboard_id), board.getStringExtra("leaderboardId"));
        host.activity.desbloqueaLogro("first-blood");
        assertTrue(Games.Achievements.isUnlocked("first-blood"));
        host.activity.logrosGoogleGames();
        assertEquals("stubs.games.SHOW_ACHIEVEMENTS", shadowOf(host.activity).getNextStartedActivity().getAction());

        // Once signed out again, a failed connection shows the signin_other_error text. A second
        // failure adds no dialog, and result code 9001 with RESULT_OK connects again.
        press(host, 415, 150);
        host.activity.onConnectionFailed(new ConnectionResult(4));
        assertEquals(host.activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        host.activity.onConnectionFailed(new ConnectionResult(4));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        host.activity.onActivityResult(9001, Activity.RESULT_OK, null);
        assertTrue(host.activity.mGoogleApiClient.isConnected());
    }

    @Test
    public void privacyButtonOpensThePolicyPage() {
        GameHost host = GameHost.started();
        host.frames(40);
        // The button at (415, 550) opens the privacy policy page with a VIEW intent.
        press(host, 415, 550);
        Intent page = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://privacy-policy.example/"), page.getData());
    }

    @Test
    public void pauseMutesAndStopsPhysicsResumeRestoresAndTiltFollowsRotation() {
        GameHost host = GameHost.started();
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        // Pausing sets the music volume to 0, removes the sensor listener and stops physics steps.
        // Resuming brings back volume 1, the listener and the steps.
        host.controller.pause();
        ShadowMediaPlayer player = shadowOf(music());
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertFalse(shadowOf(sensors).hasListener(host.activity));
        int steps = game.contadorCiclos;
        host.frames(5);
        assertEquals(steps, game.contadorCiclos);

        host.controller.resume();
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertTrue(shadowOf(sensors).hasListener(host.activity));
        host.frames(5);
        assertTrue(game.contadorCiclos > steps);

        // Readings (1, 2, 3) at rotation 0 give cieloXAce -1 and cieloYAce 2, so x is negated and
        // y is kept. At ROTATION_90 the axes swap, giving 2 and 1.
        SensorEvent tilt = SensorEventBuilder.newBuilder().setValues(new float[] {1f, 2f, 3f})
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).build();
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        assertEquals(-1f, host.activity.cieloXAce, 0f);
        assertEquals(2f, host.activity.cieloYAce, 0f);
        shadowOf(host.activity.display).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        assertEquals(2f, host.activity.cieloXAce, 0f);
        assertEquals(1f, host.activity.cieloYAce, 0f);
    }
}
