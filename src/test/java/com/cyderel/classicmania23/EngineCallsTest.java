/*
 * Drives the engine's public calls directly on a launched activity and checks their results. The
 * calls covered are saved settings and records, sprite strips and their frame sizes, drawing onto
 * a sprite canvas with anchors, colours and the virtual screen, and the file picker, e-mail, sound
 * and path helpers. Each test gets its engine from GameHost.started, which resets static state to
 * a new process's and draws the first frame, so values such as the starting gold are whatever that
 * launch leaves.
 */
package com.cyderel.classicmania23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The engine calls a game makes, on a launched engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineCallsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storageKeepsSettingsRecordsStarsAndGold() {
        engine e = GameHost.started().activity;
        // A saved value wins over the default passed to leerAjuste, while the never-saved key 8
        // falls back to its default; the int pair below works the same way.
        e.guardarAjuste(7, false);
        assertFalse(e.leerAjuste(7, true));
        assertTrue(e.leerAjuste(8, true));
        e.guardarAjusteInt(7, 42);
        assertEquals(42, e.leerAjusteInt(7, 0));
        assertEquals(5, e.leerAjusteInt(8, 5));

        // A record never saved reads as 0, and saving 100 then 50 still reads 100, so the secure
        // record only rises.
        assertEquals(0, e.leerRecord_seguro(3));
        e.guardarRecord_seguro(3, 100);
        e.guardarRecord_seguro(3, 50);
        assertEquals(100, e.leerRecord_seguro(3));
        // Writing record3n straight into the preferences, without guardarRecord_seguro, must make
        // the read give 0 rather than 400.
        e.getSharedPreferences(engine.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("record3n", 400).commit();
        assertEquals("tampered", 0, e.leerRecord_seguro(3));

        // The old record call and the star count also keep the larger of two saves: 70 over 60,
        // and 2 over 1.
        e.guardarRecord_old(3, 70);
        e.guardarRecord_old(3, 60);
        assertEquals(70, e.leerRecord_old(3));
        e.guardarEstrella(3, 2);
        e.guardarEstrella(3, 1);
        assertEquals(2, e.leerEstrella(3));
        assertFalse(e.leerCompletado(3));
        e.guardarCompletado(3);
        assertTrue(e.leerCompletado(3));
        // A freshly launched game reads 300 gold, and sumarOro adds to it: 300 + 50 = 350.
        assertEquals(300, e.leerOro());
        e.sumarOro(50);
        assertEquals(350, e.leerOro());
    }

    @Test
    public void stripsAreCutIntoFramesAndFailPastTheLimitOrOnABadPicture() {
        engine e = GameHost.started().activity;
        // A horizontal strip of 3 fills slots 100 to 102 with 96x72 frames. The vertical strip of
        // 4 fills slots 110 to 113 at 48x200, and the scaled load with factor 2 comes out 240x400.
        assertTrue(e.loadSpritesHorizontal(100, 3, R.drawable.alien1a));
        assertEquals(96, e.getSpriteWidth(102));
        assertEquals(72, e.getSpriteHeight(102));
        assertTrue(e.loadSpritesVertical(110, 4, R.drawable.fullinterlaced));
        assertEquals(48, e.getSpriteWidth(113));
        assertEquals(200, e.getSpriteHeight(113));
        assertTrue(e.loadScaledSprite(120, R.drawable.backgroundmenu, 2));
        assertEquals(240, e.getSpriteWidth(120));
        assertEquals(400, e.getSpriteHeight(120));

        // Resource id 0 fails to load. The loop below stops at the first failed load or after 60
        // tries, and contadorStrips ending at 50 shows where strip loading is capped.
        assertFalse(e.loadSpritesHorizontal(130, 2, 0));
        for (int i = 0; i < 60 && e.loadSpritesHorizontal(130, 2, R.drawable.negro); i++) { }
        assertEquals(50, (int) (Integer) GameHost.field(engine.class, "contadorStrips"));
    }

    @Test
    public void spritesCanvasAnchorsColoursAndTheVirtualScreen() {
        GameHost host = GameHost.started();
        engine e = host.activity;
        // Slot 68 is 320x60, so POS_DOWN_RIGHT at (400, 300) puts its top-left corner at (400 -
        // 320, 300 - 60) = (80, 240). Pixel (81, 241) is painted and (79, 239) stays transparent.
        assertTrue(e.createSprite(140, 480, 400));
        assertTrue(e.setSpriteCanvas(140));
        e.drawSprite(68, 400, 300, engine.POS_DOWN_RIGHT);
        assertEquals(0xFF118811, engine.Sprites[140].getPixel(81, 241));
        assertEquals(0, engine.Sprites[140].getPixel(79, 239));
        // POS_CENTER at (240, 100) subtracts half of 320x60, giving the corner (80, 70), which is
        // checked the same way.
        e.drawSprite(68, 240, 100, engine.POS_CENTER);
        assertEquals(0xFF118811, engine.Sprites[140].getPixel(81, 71));
        assertEquals(0, engine.Sprites[140].getPixel(79, 69));
        assertFalse(e.setSpriteCanvas(engine.MaxSprites));

        // With null, setDefaultCanvas points drawing back at engineDefaultCanvas. setColor keeps
        // the full ARGB value, alpha included, in MiColor.
        e.setDefaultCanvas(null);
        assertSame(e.engineDefaultCanvas, e.engineCanvas);
        e.setColor(0x80FF0000);
        assertEquals(0x80FF0000, engine.MiColor.getColor());

        // On a 400x700 virtual screen, 10 units map to 50 device pixels across and 60 down.
        // clearLimits paints the margins around the virtual area in the current red, so the edges
        // are red and the middle is not. The blue square filled from 0 to 10 covers pixel (45,
        // 55).
        e.defineVirtualScreen(400, 700);
        assertEquals(50, e.trValueX(10));
        assertEquals(60, e.trValueY(10));
        e.setColor(Color.RED);
        e.clearLimits();
        e.setColor(Color.BLUE);
        e.fillAreaTr(0, 0, 10, 10);
        assertEquals(Color.RED, host.screen.getPixel(10, 400));
        assertEquals(Color.RED, host.screen.getPixel(475, 400));
        assertEquals(Color.RED, host.screen.getPixel(240, 10));
        assertEquals(Color.BLUE, host.screen.getPixel(45, 55));
        assertNotEquals(Color.RED, host.screen.getPixel(240, 400));
    }

    @Test
    public void filePickEmailSoundsAndPaths() throws Exception {
        GameHost host = GameHost.started();
        engine e = host.activity;
        // The picker asks for text/plain content. Its result comes back under request code 1001,
        // and the text read from it lands in the static ficheroTexto.
        e.seleccionarFicheroTexto();
        Intent pick = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/plain", pick.getType());

        File text = folder.newFile("quote.txt");
        Files.write(text.toPath(), "A line that is longer than twenty".getBytes(StandardCharsets.UTF_8));
        e.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("A line that is longer than twenty", engine.ficheroTexto);
        host.frames(1);
        // A file that no longer exists leaves the earlier text in place.
        e.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "gone.txt"))));
        assertEquals("A line that is longer than twenty", engine.ficheroTexto);
        // A content URI is read through the ContentResolver, so the shadow resolver supplies its
        // bytes.
        Uri picked = Uri.parse("content://com.example.documents/document/7");
        shadowOf(e.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("Text that a content picker hands back".getBytes(StandardCharsets.UTF_8)));
        e.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Text that a content picker hands back", engine.ficheroTexto);

        // The ACTION_SEND carrying the subject and body reaches the system wrapped in a chooser.
        e.enviarEmail("Subject", "Body");
        Intent chooser = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

        // The sound loaded into slot 2 is played through the static SoundPool kept in sPool.
        assertTrue(e.loadSound(2, R.raw.hit));
        e.playSound(2, 0.5f);
        assertTrue(shadowOf((SoundPool) GameHost.field(engine.class, "sPool")).wasResourcePlayed(R.raw.hit));

        // Going from (0, 0) towards (10, 5) with 11, the int path gives the full 10 and 5;
        // swapping start and end only flips the signs. The float version towards (10, 0) with 5
        // gives about 4.95.
        assertEquals(10, e.pathX(0, 0, 10, 5, 11));
        assertEquals(5, e.pathY(0, 0, 10, 5, 11));
        assertEquals(-10, e.pathX(10, 5, 0, 0, 11));
        assertEquals(-5, e.pathY(10, 5, 0, 0, 11));
        assertEquals(4.95f, e.pathX(0f, 0f, 10f, 0f, 5f), 0.01f);
    }
}
