/*
 * Plays the game from its first stage through taps, touches and keys, reading game's static fields
 * and sometimes setting them to reach a case quickly. Helpers start play from the menu, list the
 * regular aliens in the element pool, compare a sprite slot with a picture, and clear a stage;
 * shootHero puts an enemy bullet on the hero. The tests cover the stage layout, hero moves and
 * shots, the crossing enemy, lives and the extra life, the stage-end bonus, game over with its
 * saved and submitted record, and ads that freeze the game while shown.
 */
package com.cyderel.classicmania23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyderel.classicmania23.GameHost.Element;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Play: the stage, moves and shots, the crossing enemy and lives, stage end, game over and ads, by touch and keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

    /**
     * Tapping (240, 760) on the menu starts a game, and one frame lets it set up the stage.
     */
    private static GameHost playing(GameHost host) {
        host.tap(240, 760);
        host.frames(1);
        return host;
    }

    private static List<Element> aliens() {
        List<Element> aliens = new ArrayList<>();
        for (Element e : GameHost.elements()) if (e.regularAlien()) aliens.add(e);
        return aliens;
    }

    /**
     * Loads the picture into slot 150 and compares pixels with sameAs, so slot 150 is overwritten
     * on every call.
     */
    private static boolean showsPicture(GameHost host, int slot, int picture) {
        host.activity.loadSprite(150, picture);
        return engine.Sprites[slot].sameAs(engine.Sprites[150]);
    }

    /** How far an alien is from the middle of the nearest opening between the barriers. */
    private static float gapDistance(Element alien) {
        // The openings are centred at x 120, 240 and 360, so an alien at x 250 is 10 away.
        return Math.min(Math.abs(alien.x - 120), Math.min(Math.abs(alien.x - 240), Math.abs(alien.x - 360)));
    }

    /** Clears the formation and touches the bottom once the stage-end texts are up. */
    private static void clearStage(GameHost host) {
        // With no regular alien left the stage ends. The helper waits up to 400 frames for
        // finDeNivel to pass 50, then a touch moves on.
        for (Element alien : aliens()) alien.remove();
        assertTrue(host.until(() -> game.finDeNivel > 50, 400));
        host.tap(240, 760);
        host.frames(1);
    }

    /** An enemy bullet on the hero with immunity just running out. */
    private static void shootHero(GameHost host) {
        // An immunity of 1 runs out on this frame, so the bullet hits: it is an alien-supertype
        // element of type 10 placed at the hero's position.
        game.inmunidad = 1;
        game.creaElemento(game.SUPERTIPO_ALIEN, 10, 1, 0, game.xHeroe, game.yHeroe, 0, 4, 0, 0);
        host.frames(1);
    }

    @Test
    public void startingAGameSetsUpStageOne() {
        GameHost host = playing(GameHost.started());
        assertEquals(game.EstadoJuegoJugando, game.estadoJuego);
        // A new game starts with 2 spare lives, score 0, stage 0, the pad at x 135 and the retro
        // hero picture.
        assertEquals(2, game.vidas);
        assertEquals(0, game.score);
        assertEquals(0, game.nivel);
        assertEquals(135, game.PADX);
        assertTrue(showsPicture(host, 0, R.drawable.heroeretro));
        // The 54 aliens sit in six rows 40 units apart from y 20, and (y - 20) / 40 picks each
        // row's type. So y 20 is type 3 and y 220 is type 1.
        int[] typeOfRow = {3, 2, 2, 1, 1, 1};
        assertEquals(54, aliens().size());
        for (Element alien : aliens()) assertEquals(typeOfRow[((int) alien.y - 20) / 40], alien.tipo);
        int stars = 0;
        // The background holds 100 stars, which are FX elements of type 10.
        for (Element e : GameHost.elements()) if (e.supertipo == game.SUPERTIPO_FX && e.tipo == 10) stars++;
        assertEquals(100, stars);
        // Mapa holds four barriers of ten columns each. Columns 2 to 7 are solid in the top row,
        // and columns 0 and 9 stay empty in rows 0 to 4.
        for (int barrier = 0; barrier < 4; barrier++) {
            for (int column = 2; column <= 7; column++) assertNotEquals(0, game.Mapa[0][barrier * 10 + column]);
            for (int row = 0; row < 5; row++) {
                assertEquals(0, game.Mapa[row][barrier * 10]);
                assertEquals(0, game.Mapa[row][barrier * 10 + 9]);
            }
        }

        host = GameHost.started();
        host.frames(40);
        // One controls press selects Right Pad and the mode press leaves classic mode. The pad
        // moves to x 345 and the hero uses the modern picture.
        host.tap(65, 390);
        host.tap(65, 470);
        playing(host);
        assertEquals(345, game.PADX);
        assertTrue(showsPicture(host, 0, R.drawable.heroe));
    }

    @Test
    public void padAndKeysMoveTheHeroAndShotsKillAliensAndBreakOneBarrierCell() {
        GameHost host = playing(GameHost.started());
        // Holding a touch at (75, 690) walks the hero to x 12, where it stays. DPAD_RIGHT walks it
        // to 468, which is 12 in from the right edge at 480.
        host.touch(MotionEvent.ACTION_DOWN, 75, 690);
        assertTrue(host.until(() -> game.xHeroe == 12, 100));
        host.frames(2);
        assertEquals(12, game.xHeroe, 0);
        host.touch(MotionEvent.ACTION_UP, 75, 690);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.until(() -> game.xHeroe == 468, 100));
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);

        // From x 50 the shot clears Mapa[3][4] but leaves Mapa[2][4], so each shot breaks one
        // cell. Waiting for activoDis to drop lets that shot end before the next one.
        game.xHeroe = 50;
        host.touch(MotionEvent.ACTION_DOWN, 400, 690);
        assertTrue(host.until(() -> game.Mapa[3][4] == 0, 40));
        assertNotEquals("one cell a shot", 0, game.Mapa[2][4]);
        host.touch(MotionEvent.ACTION_UP, 400, 690);
        host.until(() -> !game.activoDis, 40);

        List<Element> before = aliens();
        Element target = before.get(0);
        // The target is in the lowest row and, within that row, nearest an opening, so the shot
        // passes between the barriers to reach it.
        for (Element alien : before) if (alien.y > target.y || alien.y == target.y && gapDistance(alien) < gapDistance(target)) target = alien;
        game.xHeroe = target.x;
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Holding fire does not start another shot: on the next frame the same shot has moved up.
        assertTrue(host.until(() -> game.activoDis, 5));
        float firstY = game.yDis;
        host.frames(1);
        assertTrue("one shot at a time", game.yDis < firstY);
        assertTrue(host.until(() -> game.score > 0, 60));
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        List<Element> after = aliens();
        assertEquals(before.size() - 1, after.size());
        int points = 0;
        // An alien is worth tipo * 20 + 40, so type 1 gives 60. The kill also leaves an explosion
        // (FX type 1, dato1 10) and floating points (FX type 2) carrying that value.
        for (Element alien : before) if (!(Boolean) GameHost.field(alien.particula, "creado")) points = alien.tipo * 20 + 40;
        assertEquals(points, game.score);
        boolean explosion = false, floatingPoints = false;
        for (Element e : GameHost.elements()) {
            explosion |= e.supertipo == game.SUPERTIPO_FX && e.tipo == 1 && e.dato1 == 10;
            floatingPoints |= e.supertipo == game.SUPERTIPO_FX && e.tipo == 2 && e.dato1 == points;
        }
        assertTrue(explosion && floatingPoints);

        host = GameHost.started();
        host.frames(40);
        // Two presses select Left Auto, which fires with no touch.
        host.tap(65, 390);
        host.tap(65, 390);
        playing(host);
        assertTrue("auto fire", host.until(() -> game.activoDis, 40));
    }

    @Test
    public void theCrossingEnemyScoresAndCountsHitsCostASpareLifeAndTheExtraScoreGivesOne() {
        GameHost host = playing(GameHost.started());
        // A type 5 alien at the hero's x and y 510 is the crossing enemy. Shooting it with
        // BUTTON_A counts it in ufosDestruidos and scores 500.
        game.creaElemento(game.SUPERTIPO_ALIEN, 5, 1, 100, game.xHeroe, 510, 0, 0, 0, 0);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(host.until(() -> game.ufosDestruidos == 1, 40));
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(500, game.score);

        // A hit after immunity runs out costs one spare life and sets immunity above 150.
        shootHero(host);
        assertEquals(1, game.vidas);
        assertTrue(game.inmunidad > 150);

        // Touching a type 1 alien also costs a life, which leaves none.
        game.inmunidad = 1;
        game.creaElemento(game.SUPERTIPO_ALIEN, 1, 1, 100, game.xHeroe, game.yHeroe, 0, 0, 0, 0);
        host.frames(1);
        assertEquals(0, game.vidas);

        // Reaching the extra score gives back a life and moves the next threshold to 40000.
        game.score = game.extra;
        host.frames(1);
        assertEquals(1, game.vidas);
        assertEquals(40000, game.extra);
    }

    @Test
    public void aClearedStageAddsTheBonusOnceAndTheNextTouchStartsStageTwo() {
        clearStage(playing(GameHost.started()));
        // The bonus is 500 for each spare life, 2 * 500 = 1000, added once over all the stage-end
        // frames. Stage two then starts with 63 aliens instead of 54.
        assertEquals("500 for each of the 2 spare lives, once", 1000, game.score);
        assertEquals(1, game.nivel);
        assertEquals(0, game.finDeNivel);
        assertEquals(63, aliens().size());
    }

    @Test
    public void gameOverSavesAndSubmitsTheRecordAndTellsItWasBeaten() {
        GameHost host = GameHost.fresh();
        // The record of 500, saved before launch, is the one that 1200 must beat.
        host.activity.guardarRecord_seguro(0, 500);
        playing(host.start());
        // With no spare lives left, the hit ends the game and the music stops.
        game.vidas = 0;
        game.score = 1200;
        shootHero(host);
        assertTrue(game.finDePartida > 0);
        assertFalse(((MediaPlayer) GameHost.field(engine.class, "mPlayer")).isPlaying());
        assertTrue(host.until(() -> game.finDePartida > 50, 200));

        // The touch after game over shows the ad loaded during stage 1 and freezes the game.
        // Idling the looper lets play go on before the menu state, record, leaderboard score and
        // message are checked.
        host.tap(240, 760);
        assertTrue("game over shows the ad loaded on stage 1", engine.gameFrozen);
        shadowOf(Looper.getMainLooper()).idle();
        host.frames(1);
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
        assertEquals(1200, host.activity.leerRecord_seguro(0));
        assertEquals(1200, Games.Leaderboards.bestScore(host.activity.getString(R.string.leaderboard_id)));
        assertEquals("High Score!", game.mensajeError);
    }

    @Test
    public void adsLoadOnStageOneAndShowOnStageTwoFreezingTheGameWhileShown() {
        // Runs once for each ad provider. The flags are set after freshProcess resets statics and
        // before the activity is built, so the launch sees them.
        for (boolean unity : new boolean[] {false, true}) {
            GameHost.freshProcess();
            game.aUnity = unity;
            game.aAdmob = !unity;
            GameHost host = playing(new GameHost().start());
            assertTrue(host.activity.anuncioCargado);
            clearStage(host);
            // While the ad is up, frames draw without physics steps. Idling the looper clears
            // gameFrozen and the steps resume.
            assertTrue(engine.gameFrozen);
            int steps = game.contadorCiclos;
            host.frames(3);
            assertEquals(steps, game.contadorCiclos);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(engine.gameFrozen);
            host.frames(1);
            assertTrue(game.contadorCiclos > steps);
        }
    }
}
