package com.cyderel.classicmania23;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.ads.UnityAds;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host's part for the tests: a fresh process's static state, the activity's launch,
 * frames drawn on a Bitmap-backed canvas (17 ms of clock each, one physics step), touches given
 * in game units, and keys.
 */
final class GameHost {
    private static final Map<Field, Object> firstValues = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[] {engine.class, game.class, UnityAds.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        firstValues.put(f, f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    final ActivityController<engine> controller;
    final engine activity;
    final Canvas canvas;

    /** Static state as a new process has it; the host knows every media file. */
    static void freshProcess() {
        try {
            for (Map.Entry<Field, Object> e : firstValues.entrySet()) e.getKey().set(null, e.getValue());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** A fresh process whose engine is created but not yet started. */
    GameHost() {
        freshProcess();
        controller = Robolectric.buildActivity(engine.class).create();
        activity = controller.get();
        canvas = new Canvas(Bitmap.createBitmap(engine.AnchoDevice, engine.AltoDevice, Bitmap.Config.ARGB_8888));
    }

    /** Launches a fresh process and draws its first frame (initGame). */
    static GameHost started() {
        return new GameHost().start();
    }

    GameHost start() {
        controller.start().postCreate(null).resume().visible();
        frames(1);
        return this;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            activity.miPanel.draw(canvas);
        }
    }

    /** A touch at game coordinates (480x800 game space), as a finger on the panel. */
    void touch(int action, float x, float y) {
        float px = x * engine.AnchoDevice / 480f, py = y * engine.AltoDevice / 800f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
        activity.miPanel.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void key(int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    game juego() {
        return (game) field(activity, "miJuego");
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
