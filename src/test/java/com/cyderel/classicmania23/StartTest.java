/*
 * Launches a fresh process with a saved record and checks what the first frame sets up: the sprite
 * slots and their sizes, the font, the first menu state, the high score and the playing music. It
 * then leaves with back and relaunches in the same process without resetting statics.
 */
package com.cyderel.classicmania23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The launcher starts engine and its first frame runs initGame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstFrameLoadsEverythingAndShowsTheMenuWithTheSavedRecord() {
        GameHost host = GameHost.fresh();
        // The record is saved before start, so the first frame reads 4321 into game.highscore.
        host.activity.guardarRecord_seguro(0, 4321);
        host.start();

        // Each entry lists a slot, its width and its height. The ranges after it list slots that
        // must hold a bitmap; the slots between the ranges are not checked.
        int[][] sizes = {{0, 80, 56}, {1, 12, 40}, {2, 90, 90}, {17, 90, 90}, {23, 24, 24}, {24, 24, 24},
                {34, 96, 72}, {46, 180, 80}, {49, 20, 40}, {50, 16, 32}, {52, 8, 8}, {57, 110, 110},
                {65, 150, 150}, {67, 480, 222}, {68, 320, 60}, {69, 480, 800}, {73, 48, 800}, {98, 110, 70}};
        for (int[] s : sizes) {
            Bitmap b = engine.Sprites[s[0]];
            assertEquals("width of slot " + s[0], s[1], b.getWidth());
            assertEquals("height of slot " + s[0], s[2], b.getHeight());
        }
        int[][] loadedSlots = {{0, 17}, {23, 31}, {34, 50}, {52, 98}};
        for (int[] range : loadedSlots)
            for (int slot = range[0]; slot <= range[1]; slot++) assertNotNull("slot " + slot, engine.Sprites[slot]);
        assertNotNull(engine.MiColor.getTypeface());
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
        assertEquals(4321, game.highscore);
        assertTrue(((MediaPlayer) GameHost.field(engine.class, "mPlayer")).isPlaying());

        // The back key on the menu finishes the activity; a relaunch in the same process starts its own game.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A GameHost built without freshProcess keeps the current statics, and its start still
        // plays the music again.
        assertFalse(((MediaPlayer) GameHost.field(engine.class, "mPlayer")).isPlaying());
        new GameHost().start();
        assertTrue(((MediaPlayer) GameHost.field(engine.class, "mPlayer")).isPlaying());
    }
}
