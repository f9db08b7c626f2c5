package com.cyderel.classicmania23;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.games.Games;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: a fresh process's static state, the activity's launch,
 * frames drawn on a Bitmap-backed canvas, touches given in game units, and keys. The game steps by
 * the wall clock: each frame runs at least one physics step, more when time has piled up.
 */
final class GameHost {
    private static final Map<Field, Object> firstValues = new HashMap<>();
    private static final List<Object> collections = new ArrayList<>();

    static {
        // Library stubs keep static state too, and every test needs all of it as a new process has
        // it.
        Class<?>[] owners = {engine.class, game.class, UnityAds.class, Games.Leaderboards.class,
                Games.Achievements.class, MetaData.class};
        for (Class<?> c : owners) {
            // The snapshot is taken when GameHost loads, after these classes initialise and before
            // any engine has run.
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object value = field(c, f.getName());
                // Collections are kept by reference and emptied in place, final ones included.
                // Other static finals cannot be reset and are skipped.
                if (value instanceof Map || value instanceof Collection) collections.add(value);
                else if (!Modifier.isFinal(f.getModifiers())) firstValues.put(f, value);
            }
        }
    }

    final ActivityController<engine> controller;
    final engine activity;
    final Bitmap screen;
    final Canvas canvas;

    /** Static state as a new process has it; the host knows every media file and has an accelerometer. */
    static void freshProcess() {
        try {
            for (Map.Entry<Field, Object> e : firstValues.entrySet()) e.getKey().set(null, e.getValue());
            for (Object c : collections) {
                if (c instanceof Map) ((Map<?, ?>) c).clear();
                else ((Collection<?>) c).clear();
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // Every media source reports a 4000 ms length, so the music can be prepared from any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor manager outlives a reset, so a second accelerometer is added only when none
        // exists.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The engine of the current process, created but not yet started. */
    GameHost() {
        // The activity is only created here, so a test can write preferences before start() runs
        // initGame.
        controller = Robolectric.buildActivity(engine.class).create();
        activity = controller.get();
        screen = Bitmap.createBitmap(engine.AnchoDevice, engine.AltoDevice, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
    }

    /** A fresh process whose engine is created but not yet started. */
    static GameHost fresh() {
        freshProcess();
        return new GameHost();
    }

    /** Launches a fresh process and draws its first frame (initGame). */
    static GameHost started() {
        return fresh().start();
    }

    GameHost start() {
        controller.start().postCreate(null).resume().visible();
        frames(1);
        return this;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each draw of the panel is one frame, and the game steps inside it.
            activity.miPanel.draw(canvas);
        }
    }

    /** Draws frames until the condition holds; false when it still fails after max frames. */
    boolean until(BooleanSupplier condition, int max) {
        // The condition is checked again after the loop, so a condition met on the last frame
        // still returns true.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) frames(1);
        return condition.getAsBoolean();
    }

    /** A touch at game coordinates (480x800 game space), as a finger on the panel. */
    void touch(int action, float x, float y) {
        // Game units are scaled to device pixels. On a 960x1600 device, (240,760) becomes
        // (480,1520).
        float px = x * engine.AnchoDevice / 480f, py = y * engine.AltoDevice / 800f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
        activity.miPanel.dispatchTouchEvent(event);
        // The event is returned to the pool once the panel has handled it.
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

    /** A live element of game's pool, read from its fields. */
    static final class Element {
        final Object particula;
        final int supertipo, tipo, dato1;
        final float x, y;

        Element(Object p) {
            particula = p;
            supertipo = (Integer) field(p, "supertipo");
            tipo = (Integer) field(p, "tipo");
            dato1 = (Integer) field(p, "dato1");
            x = (Float) field(p, "x");
            y = (Float) field(p, "y");
        }

        boolean regularAlien() {
            // Types 1 to 4 are the formation. Other alien types, such as 5 and 10 in PlayTest, are
            // excluded.
            return supertipo == game.SUPERTIPO_ALIEN && tipo >= 1 && tipo <= 4;
        }

        /**
         * The pool entry stays in place; only its creado flag drops, which frees it.
         */
        void remove() {
            set(particula, "creado", false);
        }
    }

    static List<Element> elements() {
        List<Element> live = new ArrayList<>();
        // The pool is a fixed array, and only entries with creado set are live.
        for (Object p : (Object[]) field(game.class, "elemento"))
            if ((Boolean) field(p, "creado")) live.add(new Element(p));
        return live;
    }

    static void set(Object owner, String name, Object value) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null instance.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
