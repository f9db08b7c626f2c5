/*
 * Runs a fixed-formation shooting game whose drawing, asset loading, sound, settings storage and
 * clock all go through the engine object given to the constructor. initGame must run first: it
 * works out the virtual-to-device scale, registers images under numbered slots, fills the 250-slot
 * Particula pool and the barrier grid Mapa, reads saved settings and enters the menu. On each
 * frame, processGame advances fisica in 17 ms steps until it has caught up with the clock, then
 * calls pintar once to draw either the menu or the playing screen. onTouch only sets static flags
 * (irIzq, irDer, irDis and the ordenIr orders), and the next fisica step reads them, so state
 * changes that a touch requests happen inside the physics step. Almost all game state is static
 * and shared by these methods, and positions are kept in a 480x800 virtual space that juegoX and
 * juegoY scale to the device.
 */
package com.cyderel.classicmania23;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Holds the game rules, state and drawing. Every platform-facing call goes through miEngine, and
 * most state sits in static fields that the physics, drawing and touch methods all read and write.
 */
public class game{
    /**
     * Engine used for every asset load, draw, settings read or write, and clock query in this
     * class. It must be set before initGame runs.
     */
    engine miEngine;

    /**
     * Only stores the engine; scale factors, pool, map and settings stay unset until initGame
     * runs.
     */
    game(engine MyEngine)
    {
        miEngine = MyEngine;
    }

    public static final boolean tienePublicidad   = true;
    public static final boolean googleGames   = true;

    Typeface fuente1;
    Typeface fuente2;

    /**
     * Builds a default bold face and a face loaded from the asset joystix.ttf. It then sets the
     * asset face on the engine's MiColor paint, which is why it needs the engine's assets to be
     * ready and is called from initGame.
     */
    public void cargarFuentes()
    {
        fuente1 = Typeface.create((String)null, Typeface.BOLD);
        fuente2 = Typeface.createFromAsset(miEngine.getAssets(), "joystix.ttf");
        miEngine.MiColor.setTypeface(fuente2);
    }

    public void initGame()            {
        // These ratios map the 480x800 virtual space onto the device. For example, a 1080x1920
        // screen gives 2.25 and 2.4, so juegoX(240) lands on pixel 540.
        rANCHO_JUEGO = miEngine.AnchoDevice/(float) ANCHO_JUEGO;
        rALTO_JUEGO  = miEngine.AltoDevice/(float) ALTO_JUEGO;
        Log.e("JUEGO", "VALORES!:" + rANCHO_JUEGO + " " + rALTO_JUEGO + " " + miEngine.AnchoDevice + " " + miEngine.AltoDevice);

        cargarFuentes();

        // Fills the hero, barrier, enemy and star slots before the fixed slots below are
        // registered.
        cargaGraficos(classicFX);

        // The drawing code uses these slot numbers directly. In 57-66 each unpressed pad image is
        // followed by its pressed one, so (pressed?1:0)+base picks the right one. 67 is the pad
        // background, 68 the play button, 69 the menu background, 71 the message box, 73-75 the
        // CRT overlays, 80 the next button, 81-97 the menu toggle images and 98 the image over the
        // touch zone that opens a web page.
        miEngine.loadSprite      (57,R.drawable.btarr);
        miEngine.loadSprite      (58,R.drawable.btarrpul);
        miEngine.loadSprite      (59,R.drawable.btaba);
        miEngine.loadSprite      (60,R.drawable.btabapul);
        miEngine.loadSprite      (61,R.drawable.btizq);
        miEngine.loadSprite      (62,R.drawable.btizqpul);
        miEngine.loadSprite      (63,R.drawable.btder);
        miEngine.loadSprite      (64,R.drawable.btderpul);
        miEngine.loadSprite      (65,R.drawable.btfire);
        miEngine.loadSprite      (66,R.drawable.btfirepul);
        miEngine.loadSprite      (67,R.drawable.mandofondo);
        miEngine.loadSprite      (68,R.drawable.botonplay);
        miEngine.loadSprite      (69,R.drawable.backgroundmenu);
        miEngine.loadSprite      (70,R.drawable.negro);
        miEngine.loadSprite4444  (71,R.drawable.requestemid);
        miEngine.loadSprite4444  (72,R.drawable.requestepeq);
        miEngine.loadSprite4444  (73,R.drawable.fullinterlaced);
        miEngine.loadSprite4444  (74,R.drawable.rollbar);
        miEngine.loadSprite      (75,R.drawable.reflejov7);
        miEngine.loadSprite      (76,R.drawable.negro);
        miEngine.loadSprite      (77,R.drawable.negro);
        miEngine.loadSprite      (78,R.drawable.negro);
        miEngine.loadSprite      (79,R.drawable.candado);
        miEngine.loadSprite      (80,R.drawable.botonnext);
        miEngine.loadSprite4444  (81,R.drawable.btn_login);
        miEngine.loadSprite4444  (82,R.drawable.btn_logout);
        miEngine.loadSprite4444  (83,R.drawable.btn_leaderboard);
        miEngine.loadSprite4444  (84,R.drawable.btn_logros);
        miEngine.loadSprite4444  (85,R.drawable.btn_sound_on);
        miEngine.loadSprite4444  (86,R.drawable.btn_sound_off);
        miEngine.loadSprite4444  (87,R.drawable.btn_music_on);
        miEngine.loadSprite4444  (88,R.drawable.btn_music_off);
        miEngine.loadSprite4444  (89,R.drawable.btn_crt_off);
        miEngine.loadSprite4444  (90,R.drawable.btn_crt_on);
        miEngine.loadSprite4444  (91,R.drawable.btn_crt_plus_on);
        miEngine.loadSprite      (92,R.drawable.btn_padizq_manual);
        miEngine.loadSprite      (93,R.drawable.btn_padder_manual);
        miEngine.loadSprite      (94,R.drawable.btn_padizq_auto);
        miEngine.loadSprite      (95,R.drawable.btn_padder_auto);
        miEngine.loadSprite      (96,R.drawable.btn_classic);
        miEngine.loadSprite      (97,R.drawable.btn_updated);
        miEngine.loadSprite      (98,R.drawable.privacypolicy);

        // Track 1 is the one controlMusica starts looping.
        miEngine.loadMusic        (1,R.raw.musica14);

        miEngine.setAntialias(true);
        miEngine.setText(miEngine.trValue(20));

        // Every pool slot must hold a Particula before creaElemento or any update or draw loop
        // runs, because those loops read each slot's creado directly.
        for (int i = 0; i < MAXIMO_ELEMENTOS; i++)
        {
            elemento[i]         = new Particula();
            elemento[i].creado  = false;
        }

        // At this point score is still 0, so this stores 0 through guardarRecord_seguro, reloads
        // highscore from record slot 0 and submits it.
        calcularHighScore();

        mensajeErrorTiempo = 0;

        // The numeric keys here match the ones finishGame writes, so the toggles set on the menu
        // carry over between sessions.
        sonidoFX             = miEngine.leerAjuste(1,true);
        musicaFX             = miEngine.leerAjuste(2,true);
        crtFXint             = miEngine.leerAjusteInt(3,0);
        controlFXint         = miEngine.leerAjusteInt(4,0);
        classicFX            = miEngine.leerAjuste(5, true);
        ufosDestruidos       = miEngine.leerAjusteInt(5,0);

        // Barrier grid of NUMERO_C_Y rows by NUMERO_C_X columns. A cell is 0 when empty, otherwise
        // an offset added to Grafico_barrera. irSubNivel overwrites it with the starting pattern
        // for each level.
        Mapa = new int[NUMERO_C_Y][];
        for (int I=0;I < NUMERO_C_Y;I++)
        {
            Mapa[I] = new int[NUMERO_C_X];
            for (int J=0;J < NUMERO_C_X;J++)
            {
                Mapa[I][J] = 0;
            }
        }

        // contadorCiclos drives every timed event and animation, so it starts from 0 here.
        contadorCiclos = 0;
        // Starting lastTime at the current clock makes the first processGame call run a single
        // physics step instead of catching up from time zero.
        lastTime       = miEngine.currentTime();

        // Enters the menu state; estadoJuego is still 0 here, so irMenu1 skips its score check.
        irMenu1();

    }

    /**
     * Loads the sprite set for one visual style into fixed slots. The hero goes in 0 and its shot
     * in 1, with 8 hero explosion frames in 2-9 and 8 enemy explosion frames in 10-17. Barrier
     * pieces fill 23-31, the five enemy kinds take three frames each in 34-48, the two enemy
     * bullets sit in 49 and 50, and five star images fill 52-56. Both branches fill the same
     * slots, so switching style only swaps the images behind them.
     */
    void cargaGraficos(boolean _classicFX)
    {
        if (_classicFX)
        {
            miEngine.loadSprite      (Grafico_heroe+0,R.drawable.heroeretro);
            miEngine.loadSprite      (Grafico_heroe+1,R.drawable.balaheroeretro);
            miEngine.loadSpritesHorizontal(Grafico_heroe+2,8,R.drawable.exploheroretro);

            miEngine.loadSpritesHorizontal(Grafico_heroe+10,8,R.drawable.exploretro);

            miEngine.loadSprite      (Grafico_barrera+0,R.drawable.negro);
            miEngine.loadSpritesHorizontal(Grafico_barrera+1,8,R.drawable.escudoretro);

            miEngine.loadSpritesHorizontal(Grafico_enemigos+0,3,R.drawable.alien1aretro);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+3,3,R.drawable.alien1bretro);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+6,3,R.drawable.alien2retro);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+9,3,R.drawable.alien3retro);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+12,3,R.drawable.onviretro);
            miEngine.loadSprite      (Grafico_enemigos+15,R.drawable.bala1retro);
            miEngine.loadSprite      (Grafico_enemigos+16,R.drawable.bala2retro);

            miEngine.loadSpritesHorizontal(Grafico_estrellas,5,R.drawable.estrellas);

        }else
        {
            miEngine.loadSprite      (Grafico_heroe+0,R.drawable.heroe);
            miEngine.loadSprite      (Grafico_heroe+1,R.drawable.balaheroe);
            miEngine.loadSpritesHorizontal(Grafico_heroe+2,8,R.drawable.exploherohd);

            miEngine.loadSpritesHorizontal(Grafico_heroe+10,8,R.drawable.explohd);

            miEngine.loadSprite      (Grafico_barrera+0,R.drawable.negro);
            miEngine.loadSpritesHorizontal(Grafico_barrera+1,8,R.drawable.escudo);

            miEngine.loadSpritesHorizontal(Grafico_enemigos+0,3,R.drawable.alien1a);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+3,3,R.drawable.alien1b);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+6,3,R.drawable.alien2);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+9,3,R.drawable.alien3);
            miEngine.loadSpritesHorizontal(Grafico_enemigos+12,3,R.drawable.onvi);
            miEngine.loadSprite      (Grafico_enemigos+15,R.drawable.bala1);
            miEngine.loadSprite      (Grafico_enemigos+16,R.drawable.bala2);

            miEngine.loadSpritesHorizontal(Grafico_estrellas,5,R.drawable.estrellas);
        }
    }

    /**
     * Passes the current score to guardarRecord_seguro, reads record slot 0 back into highscore
     * and submits that value with subirRecord. The menu shows the best score only while highscore
     * is above 0.
     */
    void calcularHighScore()
    {
        miEngine.guardarRecord_seguro(0,score);
        game.highscore = miEngine.leerRecord_seguro(0);
        miEngine.subirRecord(game.highscore);
    }

    /**
     * Always stops the current track first. It then restarts track 1, looping at full volume, only
     * when musicaFX is on, so turning the setting off silences it at once.
     */
    void controlMusica()
    {
         miEngine.stopMusic();
         if (musicaFX) miEngine.playMusic(1, true, 1.0f);
    }

    /**
     * Called when leaving a game as well as at startup. The High Score message shows for 120 steps
     * and is tested before calcularHighScore refreshes highscore from storage.
     */
    void irMenu1()
    {
        if (estadoJuego==EstadoJuegoJugando)
        {
            if (score>highscore) mensajeError("High Score!",120);
            calcularHighScore();
        }

        // Resetting the counter restarts the pulsing play-button brightness, which alphaCiclico2
        // derives from it.
        contadorCiclos = 0;
        estadoJuego    = EstadoJuegoMenu1;

        controlMusica();
    }

    /**
     * Starts a new game. It reloads sprites for the current classicFX, gives 2 spare lives, sets
     * the first extra-life threshold to 10000 and resets level and score. It also places the pad
     * centre at x 135 for control modes 0 and 2 or x 345 for modes 1 and 3, then builds level 0
     * through irSubNivel.
     */
    void irJugando()
    {
        if (classicFX) cargaGraficos(true);
        else             cargaGraficos(false);

        vidas             = 2;
        extra             = 10000;
        game.nivel        = 0;
        game.score        = 0;

        PADY              = 690;
        if(controlFXint == 0 || controlFXint == 2 ) PADX  = 135;
        else             PADX  = 345;

        irSubNivel();
    }

    /**
     * Builds the level numbered by nivel. It calls cargarAnuncio on even levels and mostrarAnuncio
     * on odd ones, so the two calls alternate as levels advance.
     */
    void irSubNivel()
    {
        if (game.nivel%2==0) miEngine.cargarAnuncio();
        else if (game.nivel%2==1) miEngine.mostrarAnuncio();

        contadorCiclos = 0;
        estadoJuego    = EstadoJuegoJugando;


        xHeroe    = xHeroeInicio;
        yHeroe    = yHeroeInicio;
        // With inmunidad at 160 the hero stays hidden for one step and cannot fire until it drops
        // below 140, which takes 21 steps, about 357 ms at 17 ms per step.
        inmunidad = 160;
        xDis      = xHeroe;
        yDis      = yHeroe;
        activoDis = false;
        finDePartida     = 0;
        finDeNivel       = 0;

        irIzq = false;
        irDer = false;
        irArr = false;
        irAba = false;
        irDis = false;

        // oleadaX only supplies a sign here: a positive start sends the formation right first, and
        // mueveElementos replaces its size with the computed speed on the first step.
        oleadaTY = 0;
        oleadaX  = 0.5f;
        ordenBajar = false;
        totalEnemigos = 0;

        // Frees every slot before repopulating, so nothing from the previous level survives.
        for (int I = 0; I < MAXIMO_ELEMENTOS; I++)
        {
            elemento[I].creado = false;
        }
        for (int I = 0; I < 100; I++)
        {
            // Adds 100 background stars at random virtual positions. The fall speed in dato2
            // alternates between 1 and 2, and dato3 cycles 0-4 to pick one of the five star images
            // (slot 52 + dato3). Their type never expires, so they last for the whole level.
            creaElemento(SUPERTIPO_FX,10,0,0,(int)(Math.random()*ANCHO_JUEGO),(int)(Math.random()*ALTO_JUEGO),0,( (I % 2) + 1),I%5,0);
        }

        // Row count is nivel+6 capped at 9: level 0 gets 6 rows of 9 (54 aliens), and level 3 and
        // later get 81. Columns are 46 px apart from x 20 and rows are 40 px apart from y 20.
        int MAXI = nivel + 6; if (MAXI > 9) MAXI = 9;
        for (int I = 0; I < MAXI; I++)
        for (int J = 0; J < 9; J++)
        {
            int tipoAlien  = nivel; if (tipoAlien > 3) tipoAlien = 3;
            // The type comes from min(nivel,3) and the row index, clamped to 1-4. At level 0, rows
            // 0-5 get types 3,2,2,1,1,1. At level 3 they get 4,4,3,3,2,2,1,1,1, so tougher-looking
            // kinds fill the top rows.
            tipoAlien      = (tipoAlien-I+6) / 2;  if (tipoAlien < 1) tipoAlien = 1; if (tipoAlien > 4) tipoAlien = 4;
            int resistencia = 1;

            // A vida of 1 means one hit destroys the alien. The x in the middle ranges from 20 to
            // 388.
            creaElemento(SUPERTIPO_ALIEN,tipoAlien,  resistencia,100,20+J*46,20+I*40,0,0,0,0 );
        }

        {
            // Starting barrier pattern: four blocks of six columns at columns 2-7, 12-17, 22-27
            // and 32-37, with values 1-8 choosing slots 24-31. Puesto needs exactly NUMERO_C_Y
            // rows of NUMERO_C_X entries, because the copy below indexes it with those bounds.
            int[] POS0 = {0,0,4,5,5,5,5,6,0,0,0,0,4,5,5,5,5,6,0,0,0,0,4,5,5,5,5,6,0,0,0,0,4,5,5,5,5,6,0,0};
            int[] POS1 = {0,0,1,2,2,2,2,3,0,0,0,0,1,2,2,2,2,3,0,0,0,0,1,2,2,2,2,3,0,0,0,0,1,2,2,2,2,3,0,0};
            int[] POS4 = {0,0,4,8,8,8,8,6,0,0,0,0,4,8,8,8,8,6,0,0,0,0,4,8,8,8,8,6,0,0,0,0,4,8,8,8,8,6,0,0};
            int[] POS7 = {0,0,7,0,0,0,0,7,0,0,0,0,7,0,0,0,0,7,0,0,0,0,7,0,0,0,0,7,0,0,0,0,7,0,0,0,0,7,0,0};
            int[][] Puesto =
            {
               POS1,POS0,POS0,POS4,POS7
            };
            for (int I = 0; I < NUMERO_C_Y; I++)
            {
              for (int J = 0; J < NUMERO_C_X; J++)
              {
                Mapa[I][J] = Puesto[I][J];
              }
            }
        }

    }

    /**
     * Writes the current toggles and the destroyed-flyer counter through the engine's settings
     * calls, using the keys initGame reads them back from.
     */
    public void finishGame()
    {
        miEngine.guardarAjuste(1,sonidoFX);
        miEngine.guardarAjuste(2,musicaFX);
        miEngine.guardarAjusteInt(3,crtFXint);
        miEngine.guardarAjusteInt(4,controlFXint);
        miEngine.guardarAjusteInt(5, ufosDestruidos);
        miEngine.guardarAjuste(5,classicFX);

    }

    public void despuesDeFinishGame()
    {

    }

    /**
     * Turns a fraction of the device width into pixels; for example, 0.5 on a 1080-wide screen
     * gives 540.
     */
    float rAncho (float Valor)
    {
        return ( Valor * miEngine.AnchoDevice );
    }

    /**
     * Same as rAncho for height; for example, 0.25 of 1920 gives 480.
     */
    float rAlto (float Valor)
    {
        return ( Valor * miEngine.AltoDevice);
    }


    /**
     * Reports every trackball event as handled without changing any state.
     */
    public boolean onTrackball(MotionEvent event)
    {
        return true;
    }


    /**
     * Virtual y of the top of the barrier grid. With 5 rows of 12 px the grid covers y 435 to 495.
     */
    public static final int   INICIO_Y                 = 435;

    /**
     * Values of estadoJuego. pintar, fisica and onTouch each branch on these two states only.
     */
    public static final int   EstadoJuegoMenu1              = 1;
    public static final int   EstadoJuegoJugando            = 10;

    /**
     * Sound and music toggles, flipped by menu touches and read before every sound or music start.
     */
    public static volatile boolean musicaFX                                 = true;
    public static volatile boolean sonidoFX                                 = true;


    /**
     * First slot of each sprite group. Sprite indices elsewhere are these bases plus an offset, so
     * they must match the layout cargaGraficos loads.
     */
    private static final int   Grafico_heroe              = 0;
    private static final int   Grafico_barrera            = 23;
    private static final int   Grafico_enemigos           = 34;
    private static final int   Grafico_estrellas          = 52;
    private static final int   Grafico_control            = 57;
    private static final int   Grafico_varios             = 68;

    /**
     * Pool size. Once all 250 slots are taken, creaElemento returns -1 and the requested object is
     * simply not created.
     */
    public static final int   MAXIMO_ELEMENTOS = 250;

    /**
     * Length of one physics step, about 59 steps per second. Every speed and timer in fisica
     * counts in steps, so inmunidad 160 lasts roughly 2.7 s.
     */
    private static final int   MILISEGUNDOS_POR_CICLO     = 17;

    /**
     * Barrier cell size and grid size. 40 columns of 12 px span exactly the 480-px virtual width.
     */
    public  static final int   ALTO_C                     = 12;
    public  static final int   ANCHO_C                    = 12;
    public  static final int   NUMERO_C_X                 = 40;
    public  static final int   NUMERO_C_Y                 = 5;

    /**
     * Formation motion shared by all aliens of types 1-4. oleadaX is the signed horizontal speed
     * per step. oleadaY is the drop per step while oleadaTY counts down. ordenBajar is raised when
     * an alien reaches an edge. totalEnemigos is the formation count from the latest
     * mueveElementos pass.
     */
    public static volatile float   oleadaX;
    public static volatile float   oleadaY                      = 7.0f;
    public static volatile int     oleadaTY                     = 0;
    public static volatile int     totalEnemigos                = 0;
    public static volatile boolean ordenBajar                   = false;
    /**
     * Virtual screen size that all game coordinates use.
     */
    private static final int    ANCHO_JUEGO                  = 480;
    private static final int    ALTO_JUEGO                   = 800;
    public static volatile float  xHeroeInicio                 = 240;
    public static volatile float  yHeroeInicio                 = 546;
    /**
     * The hero's x is clamped to 12-468 and moves 6 px per step, so crossing the whole range takes
     * 76 steps, about 1.3 s.
     */
    final float  HMINX                        = 12;
    final float  HMAXX                        = 468;
    final float  HV                           = 6.0f;
    /**
     * Collision sizes. disColi is the radius of the hero's shot, heroeColi the hero's radius, and
     * heroeColi2 half the horizontal gap between the hero's two test points.
     */
    public static volatile float  disColi                      = 7.0f;
    public static volatile float  heroeColi                    = 10.0f;
    public static volatile float  heroeColi2                   = 5.0f;

    /**
     * Fixed pool of game objects. A slot counts as live only while its creado is true.
     */
    static Particula[] elemento = new Particula[MAXIMO_ELEMENTOS];

    public static final  int   SUPERTIPO_ALIEN       = 1;
    public static final  int   SUPERTIPO_FX          = 3;

    /**
     * Incremented once per visible physics step and reset on each state change. It drives the
     * timed events, flashing text and animation frames.
     */
    public static int     contadorCiclos               = 0;

    public static int              estadoJuego                  = 0;
    public static volatile int     nivel                        = 0;
    public static volatile int     score                        = 0;
    public static volatile int     highscore                    = 0;
    /**
     * Score at which the next spare life is granted. It rises by 30000 after each award.
     */
    public static volatile int     extra                        = 0;
    public static volatile int     vidas;
    public static volatile float   xHeroe;
    public static volatile float   yHeroe;
    public static volatile float   xDis;
    public static volatile float   yDis;
    /**
     * Only one hero shot can exist at a time; activoDis says whether it is in flight at xDis,yDis.
     */
    public static volatile boolean activoDis                    = false;
    /**
     * Counts down one per step. While above 0 the hero cannot be hit, at 160 or more the hero is
     * hidden, and only below 140 can the hero fire.
     */
    public static volatile int     inmunidad                    = 0;
    /**
     * End-of-game and end-of-level counters. 0 means inactive, 1 starts them, and they then grow
     * by one per step: at 20 the messages show and above 50 the next button appears.
     */
    public static volatile int     finDePartida                 = 0;
    public static volatile int     finDeNivel                   = 0;
    /**
     * Virtual centre of the touch pad, used for both drawing it and hit-testing touches.
     */
    public static volatile int     PADY;
    public static volatile int     PADX;
    /**
     * controlFXint cycles 0-3 (the menu labels them Left Pad, Right Pad, Left Auto, Right Auto),
     * and values above 1 make fisica fire automatically. crtFXint cycles 0-2: 0 draws no overlay,
     * 1 draws slot 73, and 2 also draws 74 and 75.
     */
    public static volatile int controlFXint             = 0;
    public static volatile int crtFXint             = 0;
    public static volatile boolean classicFX;


    /**
     * Input state that onTouch writes. fisica reads irIzq, irDer and irDis, and pintarJugando
     * reads them to highlight the pad.
     */
    public static volatile boolean irIzq                       = false;
    public static volatile boolean irDer                       = false;
    public static volatile boolean irArr                       = false;
    public static volatile boolean irAba                       = false;
    public static volatile boolean irDis                       = false;

    /**
     * Text of the transient message box and its remaining time in steps. pintar draws it while the
     * time is above 0, and fisica counts it down.
     */
    public static volatile String  mensajeError                = "";
    public static volatile int     mensajeErrorTiempo          = 0;

    /**
     * State-change requests set by onTouch. fisica clears and runs them at the end of a step, so a
     * transition never happens halfway through an update.
     */
    public static volatile boolean ordenIrMenu1                = false;
    public static volatile boolean ordenIrSubNivel             = false;
    public static volatile boolean ordenIrJugando              = false;

    /**
     * Virtual-to-device scale factors set by initGame and used by every juegoX and juegoY call.
     */
    private static float rANCHO_JUEGO                    = 1;
    private static float rALTO_JUEGO                     = 1;

    /**
     * Counts destroyed flyers (alien type 5) and is stored by finishGame.
     */
    public static volatile int ufosDestruidos                    = 0;

    /**
     * One pooled object. supertipo picks the update and draw branch and tipo the variant. Aliens
     * use types 1-4 for formation members, 5 for the flyer, and 10 and 11 for enemy bullets.
     * Effects use type 1 for a frame animation, 2 for floating score text and 10 for a star. The
     * meaning of dato1-dato4 depends on the variant: movement in dato1 and dato2 for the flyer and
     * bullets, first and last frame for effect type 1, points for effect type 2, and speed and
     * image for stars.
     */
    private class Particula
    {
        boolean			creado = false;
        int				supertipo;
        int				tipo;
        int				dato1;
        int				dato2;
        int				dato3;
        int				dato4;
        int				tiempo;
        int				maxtiempo;
        float			x;
        float			y;
        int				vida;
        int 		    grafico;
        /**
         * shape is set when the hero's shot hits this object and is cleared right after the next
         * draw, so the hit shows as a single tinted frame.
         */
        boolean         shape;
        /**
         * Marks enemy bullets. The hero's shot passes through them, but they still hit the hero.
         */
        boolean         esbala;

        /**
         * sizeColi is the collision radius. sizeColi2 shifts the object's two test points left and
         * right of its centre, so wide objects get two overlapping circles.
         */
        float           sizeColi;
        float           sizeColi2;
    }

    public static final boolean   pintaColisiones = false;

    /**
     * Each sound method creates its player on first use and keeps it, so later plays call start on
     * the same player.
     */
    MediaPlayer mp1 = null;
    MediaPlayer mp2 = null;
    MediaPlayer mp3 = null;
    MediaPlayer mp4 = null;
    MediaPlayer mp5 = null;
    MediaPlayer mp6 = null;
    MediaPlayer mp7 = null;
    MediaPlayer mp8 = null;
    MediaPlayer mp9  = null;
    MediaPlayer mp10 = null;
    MediaPlayer mp11 = null;

    /**
     * Converts a virtual y to a barrier row; for example, y 460 gives (460-435)/12 = 2. Java
     * division truncates toward zero, so y 424-434 would also give 0, which is why the callers
     * reject y below INICIO_Y first.
     */
    public static int YToLinea( int _Y )
    {
        return (_Y-INICIO_Y) / ALTO_C;
    }

    /**
     * Converts a virtual x to a barrier column; for example, x 100 gives 8.
     */
    public static int XToColumna( int _X )
    {
        return _X / ANCHO_C;
    }

    /**
     * Left edge of a column; for example, column 8 starts at x 96.
     */
    public static int columnaToX( int columna )
    {
        return columna * ANCHO_C;
    }

    /**
     * Top of a row; for example, row 2 starts at y 459.
     */
    public static int lineaToY( int linea )
    {
        return INICIO_Y + linea*ALTO_C;
    }

    /**
     * Returns the barrier cell under a virtual point, or 0 for anything outside the grid. For
     * example, (30,440) maps to column 2, row 0, which is 1 in the starting pattern.
     */
    public static int ladrilloXY( int _X, int _Y )
    {
        if ((_X<0)||(_Y<INICIO_Y)) return(0);
        {
            int COL      = XToColumna(_X);
            int LINEA    = YToLinea  (_Y);

            if ( COL >= NUMERO_C_X) return(0);
            if ( LINEA>= NUMERO_C_Y) return(0);
            return
                 Mapa[LINEA][COL];
        }
    }

    /**
     * Writes a barrier cell under a virtual point and ignores points outside the grid. Every
     * caller passes 0 to erase the cell.
     */
    public void setLadrilloXY( int _X, int _Y , int estado )
    {
        if ((_X<0)||(_Y<INICIO_Y)) return;
        {
            int COL      = XToColumna(_X);
            int LINEA    = YToLinea  (_Y);
            if ( COL >= NUMERO_C_X) return;
            if ( LINEA>= NUMERO_C_Y) return;

            Mapa[LINEA][COL] = estado;
        }
    }

    public static volatile    int[][] Mapa;
    static volatile int ultimoArrastreX;
    static volatile int ultimoArrastreY;

    public static boolean aUnity;
    public static boolean aAdmob    = true;

    public static boolean modeTAdmobFUnity = true;

    /**
     * Draws the CRT overlay over the whole menu. Its alpha steps through 80, 105, ..., 205 as
     * contadorCiclos goes through each 6-step cycle. Slot 73 is repeated at raw y 0, 800, 1600,
     * 2400 and 3200 with a vertical scale of 1.
     */
    void pintaInterlaced1()
    {
        if (crtFXint==0) return;

        int Alfaf = (contadorCiclos % 6) * 25 + 80;
        miEngine.setAlpha(Alfaf);

        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 0*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 1*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 2*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 3*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 4*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);

        // Mode 2 adds bar 74. Its virtual y is ((contadorCiclos % 240) - 60) * 6, so it sweeps
        // from -360 to 1074 at 6 px per step and restarts every 240 steps. Overlay 75 is drawn
        // over it at alpha 112.
        if(crtFXint==2)
        {
            miEngine.setAlpha( 2*40 );
            miEngine.draw3DSpriteFast(74, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(((contadorCiclos % 240) - 60) * 6), rANCHO_JUEGO*1.01f, rALTO_JUEGO,0.5f,0.5f);

            miEngine.setAlpha(112);
            miEngine.draw3DSpriteFast (75,(int)juegoX(ANCHO_JUEGO/2), (int)juegoY(-3),rANCHO_JUEGO*2.01f,rALTO_JUEGO*2.16f,0.5f,0);
        }
        // Restores full opacity so that later draws in the frame are not faded.
        miEngine.setAlpha(255);
    }

    /**
     * Draws the same overlay for the playing screen, clipped from the origin to virtual (480,
     * 577), which leaves the pad area below it uncovered. Overlay 75 is stretched less here: a
     * height factor of 2.08*0.84625, about 1.76, instead of 2.16.
     */
    void pintaInterlaced2()
    {
        if (crtFXint==0) return;

        // The save must pair with the restore below, or the clip would persist into the next
        // frame's drawing.
        miEngine.engineCanvas.save();
        miEngine.setClip((int)juegoX(0),(int)juegoY(0), (int)juegoX(ANCHO_JUEGO), (int)juegoY(577));

        int Alfaf = (contadorCiclos % 6) * 25 + 80;
        miEngine.setAlpha(Alfaf);

        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 0*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 1*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 2*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 3*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);
        miEngine.draw3DSpriteFast (73,(int)juegoX(ANCHO_JUEGO/2), 4*ALTO_JUEGO,rANCHO_JUEGO*10.1f,1,0.5f,0);

        if(crtFXint==2)
        {
            miEngine.setAlpha( 2*40 );
            miEngine.draw3DSpriteFast(74, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(((contadorCiclos % 240) - 60) * 6), rANCHO_JUEGO*1.01f, rALTO_JUEGO,0.5f,0.5f);

            miEngine.setAlpha(112);
            miEngine.draw3DSpriteFast (75,(int)juegoX(ANCHO_JUEGO/2), (int)juegoY(-3),rANCHO_JUEGO*2.01f,rALTO_JUEGO*2.08f*0.84625f,0.5f,0);
        }
        miEngine.engineCanvas.restore();
        miEngine.setAlpha(255);
    }

    /**
     * Draws the menu. animacionInicio counts down from 36 in fisica, and every animated element is
     * offset by a multiple of it, so everything slides into place as it reaches 0.
     */
    private void pintarMenu1()
    {
        miEngine.setColor(255,0,0,0);
        miEngine.fillArea(0,0,miEngine.AnchoDevice+2,miEngine.AltoDevice+2);

        // The background fades in: at 36 the alpha is 300-288 = 12, and it reaches the 255 cap
        // once animacionInicio is 5 or less.
        int ALFAFONDO   = (300-(animacionInicio)*(8));
        if (ALFAFONDO<0)   ALFAFONDO = 0;
        if (ALFAFONDO>255) ALFAFONDO = 255;
        miEngine.setAlpha( ALFAFONDO );

        miEngine.draw3DSpriteFast(69, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(0),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0);
        miEngine.setAlpha(255);

        // Right-column items start 15 px per remaining count to the right and settle at x 415,
        // centred on the 350-480 touch column that onTouch tests.
        miEngine.draw3DSpriteFast(98, (int)juegoX(animacionInicio * 15 + ANCHO_JUEGO - 65) , (int)juegoY(550),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);

        // alphaCiclico2 peaks at 120, so the play button's added brightness pulses between 0 and
        // 60.
        int BOTONALFA =  alphaCiclico2()/2;
        miEngine.setColorFilterMulAdd(255,255,255,BOTONALFA,BOTONALFA,BOTONALFA);
        miEngine.draw3DSpriteFast(68, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(animacionInicio * 15 + 724),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0);
        miEngine.resetColorFilterMulAdd();

        // The best score is drawn twice: first 3 px right and 3 px lower in half-alpha black, then
        // in white over it, which gives a drop shadow.
        if (highscore>0)
        {
            miEngine.setText((int)juegoX(42));
            miEngine.setTextAlign(engine.POS_UP_CENTER);
            miEngine.setText((int)juegoX(24));
            miEngine.setColor(128,0,0,0);
            miEngine.drawText( "HIGHSCORE", (int)juegoX(ANCHO_JUEGO/2+3), (int)juegoY(400-2) );
            miEngine.setColor(255,255,255,255);
            miEngine.drawText( "HIGHSCORE", (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(400-5) );

            miEngine.setText((int)juegoX(42));
            // Left-pads to 7 digits: 1234 gives "0001234". Values with more than 7 digits keep
            // only their last 7, so 12345678 shows as "2345678".
            String number     = "0000000" + highscore;
            String number_rec = number.substring(number.length() - 7);
            miEngine.setColor(128,0,0,0);
            miEngine.drawText( number_rec, (int)juegoX(ANCHO_JUEGO/2+3), (int)juegoY(443) );
            miEngine.setColor(255,255,255,255);
            miEngine.drawText( number_rec, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(440) );
        }

        // With a connected client the menu shows images 82 and 83 at y 150 and 230; otherwise it
        // shows 81. When the client is null, this column shows neither. These positions line up
        // with the touch bands 110-190 and 190-270.
        if (miEngine.mGoogleApiClient !=null)
        {
            if (miEngine.mGoogleApiClient.isConnected())
            {
                miEngine.draw3DSpriteFast(82, (int)juegoX(animacionInicio * 15 + ANCHO_JUEGO - 65), (int)juegoY(150),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);

                miEngine.draw3DSpriteFast(83, (int)juegoX(animacionInicio * 15 + ANCHO_JUEGO - 65), (int)juegoY(230),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);

            } else {
                miEngine.draw3DSpriteFast(81, (int)juegoX(animacionInicio * 15 + ANCHO_JUEGO - 65), (int)juegoY(150),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
            }
        }

        // Left-column toggles sit at y 150, 230, 310, 390 and 470, centred on the touch bands
        // onTouch tests for each setting. Each image reflects the current value.
        if (sonidoFX)
        {
            miEngine.draw3DSpriteFast(85,(int)juegoX(65-animacionInicio*15), (int)juegoY(150),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else {
            miEngine.draw3DSpriteFast(86,(int)juegoX(65-animacionInicio*15), (int)juegoY(150),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        }
        if (musicaFX)
        {
            miEngine.draw3DSpriteFast(87,(int)juegoX(65-animacionInicio*15), (int)juegoY(230),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else {
            miEngine.draw3DSpriteFast(88,(int)juegoX(65-animacionInicio*15), (int)juegoY(230),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        }
        if (crtFXint==0)
        {
            miEngine.draw3DSpriteFast(89,(int)juegoX(65-animacionInicio*15), (int)juegoY(310),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else if (crtFXint==1)
        {
            miEngine.draw3DSpriteFast(90,(int)juegoX(65-animacionInicio*15), (int)juegoY(310),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else {
            miEngine.draw3DSpriteFast(91,(int)juegoX(65-animacionInicio*15), (int)juegoY(310),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        }
        if (controlFXint==0)
        {
            miEngine.draw3DSpriteFast(92,(int)juegoX(65-animacionInicio*15), (int)juegoY(390),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else if (controlFXint==1)
        {
            miEngine.draw3DSpriteFast(93,(int)juegoX(65-animacionInicio*15), (int)juegoY(390),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else if (controlFXint==2)
        {
            miEngine.draw3DSpriteFast(94,(int)juegoX(65-animacionInicio*15), (int)juegoY(390),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else if (controlFXint==3)
        {
            miEngine.draw3DSpriteFast(95,(int)juegoX(65-animacionInicio*15), (int)juegoY(390),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        }
        if (classicFX)
        {
            miEngine.draw3DSpriteFast(96,(int)juegoX(65-animacionInicio*15), (int)juegoY(470),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        } else {
            miEngine.draw3DSpriteFast(97,(int)juegoX(65-animacionInicio*15), (int)juegoY(470),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        }


        miEngine.setText((int)juegoX(25));
        miEngine.setTextAlign(engine.POS_UP_CENTER);

        miEngine.setColor(255,255,255,255);
        // ficheroTexto is only drawn when it is longer than 20 characters.
        if (miEngine.ficheroTexto.length()>20)
            miEngine.drawText(miEngine.ficheroTexto,(int)juegoX(ANCHO_JUEGO/2),(int)juegoY(200));

        // The overlay is drawn last so that it covers everything on the menu.
        pintaInterlaced1();
    }

    /**
     * Draws one playing frame in back-to-front order: background, barrier, pooled objects, hero,
     * shot, messages, pad, lives, score, next button and finally the clipped overlay.
     */
    private void pintarJugando()
    {


        miEngine.setColor( 0xFF000000 );
        miEngine.fillArea(0,0,miEngine.AnchoDevice+2,miEngine.AltoDevice+2);

        miEngine.setColor( 0xFF000000 );


        pintaBarrera();

        pintaElementos();

        // The hero blinks in 10-step phases while inmunidad is below 160, for example shown at 125
        // and hidden at 135, and stays hidden while it is 160 or more. This is why a hit (200)
        // hides the hero for 41 steps, and game over, which pins it at 300, hides the hero for
        // good.
        if (  (inmunidad<(160)) &&  (((inmunidad % 20)<10))  )
        {
            miEngine.draw3DSpriteComplex(Grafico_heroe+0,(int)juegoX(xHeroe),(int)juegoY(yHeroe),0,0,0,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.7f);

        }
        if (activoDis)
        {
            miEngine.draw3DSpriteComplex(Grafico_heroe+1,(int)juegoX(xDis  ),(int)juegoY(yDis  ),0,0,0,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.5f);

        }




        miEngine.setAlpha(255);

        // The stage banner shows for the first 100 steps in a random bright colour each frame,
        // with every channel between 55 and 254.
        if (contadorCiclos<100)
        {
            miEngine.setText((int)juegoX(34));
            miEngine.setTextAlign(engine.POS_UP_CENTER);
            miEngine.setColor(255,(int)(Math.random()*200+55),(int)(Math.random()*200+55),(int)(Math.random()*200+55));
            String level = "STAGE:  " + (nivel+1);
            miEngine.drawText( level, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(310) );
        }

        // Game-over and level-complete texts appear once their counters pass 20. The bonus shown
        // matches the vidas*500 that fisica added at step 20.
        if (finDePartida> 20)
        {
            miEngine.setText((int)juegoX(34));
            miEngine.setTextAlign(engine.POS_UP_CENTER);
            miEngine.setColor(255,(int)(Math.random()*200+55),(int)(Math.random()*200+55),(int)(Math.random()*200+55));
            String gameover = miEngine.getApplicationContext().getString(R.string.gameover);
            miEngine.drawText( gameover, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(250) );
        }

        if (finDeNivel> 20)
        {
            miEngine.setText((int)juegoX(24));
            miEngine.setTextAlign(engine.POS_UP_CENTER);
            miEngine.setColor(255,(int)(Math.random()*200+55),(int)(Math.random()*200+55),(int)(Math.random()*200+55));
            String levelcompleted1 = miEngine.getApplicationContext().getString(R.string.levelcompleted1);
            String levelcompleted2 = miEngine.getApplicationContext().getString(R.string.levelcompleted2);
            miEngine.drawText( levelcompleted1, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(200) );
            miEngine.drawText( levelcompleted2, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(250) );
            if (vidas>0) miEngine.drawText( "BONUS:  " + vidas*500, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(300) );
        }

        // The fire button also shows as pressed while the shot is within 60 px above the hero. At
        // 14 px per step that covers its first 5 steps, which gives feedback in the auto-fire
        // modes too.
        boolean irPadIzq = game.irIzq;
        boolean irPadDer = game.irDer;
        boolean irPadDis = game.irDis;

           if (activoDis && (yDis>yHeroe-60)) irPadDis = true;

        // In the right-side modes the pad background is drawn with 180 in its second angle
        // argument, mirroring it.
        if (controlFXint==0 || controlFXint==2 ) miEngine.draw3DSpriteComplex ( 67, (int)juegoX(ANCHO_JUEGO/2),(int)juegoY(578),0,0,0,rANCHO_JUEGO,rALTO_JUEGO,0.5f,0);
        else                                     miEngine.draw3DSpriteComplex ( 67, (int)juegoX(ANCHO_JUEGO/2),(int)juegoY(578),0,180,0,rANCHO_JUEGO,rALTO_JUEGO,0.5f,0);

        // Arrows sit 73 px either side of PADX, and fire buttons 230 px either side. With PADX 135
        // the left fire button is at x -95, and with PADX 345 the right one is at 575, so in each
        // mode one fire button lies off-screen.
        miEngine.draw3DSpriteFast ( (irPadIzq?1:0)+61  , (int)juegoX(PADX- 73),(int)juegoY(PADY+4),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        miEngine.draw3DSpriteFast ( (irPadDer?1:0)+63  , (int)juegoX(PADX+ 73),(int)juegoY(PADY+4),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        miEngine.draw3DSpriteFast (  (irPadDis?1:0)+65 , (int)juegoX(PADX-230),(int)juegoY(PADY),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
        miEngine.draw3DSpriteFast (  (irPadDis?1:0)+65 , (int)juegoX(PADX+230),(int)juegoY(PADY),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);

        miEngine.setAlpha(255);
        if (vidas>0)
        {
            // One small hero icon per spare life, 18 px apart from x 20.
            for (int I = 0; I<vidas;I++)
            {
                miEngine.draw3DSpriteFast(Grafico_heroe, (int)juegoX(20+I*18) , (int)juegoY(20) ,0.15f*rANCHO_JUEGO,0.15f*rALTO_JUEGO,0.5f,0.5f);
            }
        }

        miEngine.setColor( 255,255,20,20);
        miEngine.setText ( (int)juegoX(30) );
        miEngine.setTextAlign(engine.POS_UP_CENTER);
        // Same 7-digit left padding as the menu's best score.
        String number = "0000000" + score;
        String number_score = number.substring(number.length() - 7);
        miEngine.drawText( number_score, (int)juegoX(ANCHO_JUEGO-160), (int)juegoY(40 ) );
        miEngine.drawText( miEngine.getApplicationContext().getString(R.string.score), (int)juegoX(160), (int)juegoY(40 ) );


        // The next button appears only after a counter passes 50, the same threshold onTouch uses
        // before it accepts a tap on it.
        if ( (finDePartida>50) || (finDeNivel>50) )
        {
            int BOTONALFA =  alphaCiclico2()/2;
            miEngine.setColorFilterMulAdd(255,255,255,BOTONALFA,BOTONALFA,BOTONALFA);
            miEngine.draw3DSpriteFast(80, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(ALTO_JUEGO-50),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);
            miEngine.resetColorFilterMulAdd();
        }

        pintaInterlaced2();

    }

    /**
     * Dispatches on estadoJuego. The message box is drawn afterwards, so it overlays either
     * screen.
     */
    private void pintar()
    {
        miEngine.setAlpha(255);

        if (estadoJuego==EstadoJuegoMenu1)
        {
            pintarMenu1();
        }
        if (estadoJuego==EstadoJuegoJugando)
        {
            pintarJugando();
        }

        if (mensajeErrorTiempo>0)
        {
           miEngine.draw3DSpriteFast(71,(int)juegoX(ANCHO_JUEGO/2), (int)juegoY(250),rANCHO_JUEGO,rALTO_JUEGO,0.5f,0.5f);

            miEngine.setColor(255,(int)(Math.random()*200+55),(int)(Math.random()*200+55),(int)(Math.random()*200+55));
            miEngine.setText((int)juegoX(18)); miEngine.setTextAlign(engine.POS_UP_CENTER);
            miEngine.drawText( mensajeError, (int)juegoX(ANCHO_JUEGO/2), (int)juegoY(250) );
        }
    }



    /**
     * Does nothing when sound is off. The laser sound plays each time fisica launches a hero shot.
     */
    void sonidoLaser5(){
        if (!sonidoFX) return;

        if (mp1==null) mp1 = MediaPlayer.create(miEngine.getApplicationContext(),R.raw.laser5);

        mp1.setVolume(0.4f,0.4f);
        mp1.start();

    }

    /**
     * Plays when an alien is destroyed by the shot or collides with the hero.
     */
    void sonidoExplo1(){
        if (!sonidoFX) return;

        if (mp2==null) mp2 = MediaPlayer.create(miEngine.getApplicationContext(),R.raw.explosion1);

        mp2.setVolume(0.9f,0.9f);
        mp2.start();

    }

    /**
     * Plays on every shot hit, whether or not the alien is destroyed.
     */
    void sonidoHit(){
        if (!sonidoFX) return;

        if (mp3==null) mp3 = MediaPlayer.create(miEngine.getApplicationContext(),R.raw.hit);

        mp3.setVolume(0.4f,0.4f);
        mp3.start();

    }

    /**
     * Plays when the hero is hit and a spare life is used.
     */
    void sonidoExplo2(){
        if (!sonidoFX) return;

        if (mp4==null) mp4 = MediaPlayer.create(miEngine.getApplicationContext(),R.raw.explosion2);

        mp4.setVolume(0.9f,0.9f);
        mp4.start();

    }

    /**
     * Plays when the hero is hit with no spare lives left.
     */
    void sonidoGameOver(){
        if (!sonidoFX) return;

        if (mp9==null) mp9 = MediaPlayer.create(miEngine.getApplicationContext(), R.raw.gameover);

        mp9.setVolume(0.6f,0.6f);
        mp9.start();

    }

    /**
     * Plays once when finDeNivel reaches 20, together with the life bonus.
     */
    void sonidoLevelCompleted(){
        if (!sonidoFX) return;

        if (mp10==null) mp10 = MediaPlayer.create(miEngine.getApplicationContext(), R.raw.levelcompleted);

        mp10.setVolume(0.9f,0.9f);
        mp10.start();

    }

    /**
     * Plays when score passes the extra-life threshold.
     */
    void sonidoPowerUp(){
        if (!sonidoFX) return;

        if (mp11==null) mp11 = MediaPlayer.create(miEngine.getApplicationContext(), R.raw.powerup);

        mp11.setVolume(0.9f,0.9f);
        mp11.start();

    }

    /**
     * Triangle wave over 70 steps. It rises 10 per step to 340 at step 34, then falls back, and
     * the result is clamped to 80-255; for example, step 20 gives 200, step 50 gives (70-50)*10 =
     * 200, and step 5 gives 50, raised to 80.
     */
    private int alphaCiclico()
    {
        int Offset  = 0;
        int initFE  = 70 + Offset;
        int midPoint= initFE/2;

        int alfaf = (contadorCiclos % initFE);
        if (alfaf<midPoint) alfaf = (alfaf)*10;
        else                alfaf = ((initFE-Offset)-(alfaf))*10;

                    if (alfaf<80) alfaf = 80;
                    else if (alfaf>255) alfaf = 255;

        return alfaf;
    }
    /**
     * Triangle wave over 30 steps: 0, 8, ..., 112 up to step 14, a peak of (30-15)*8 = 120 at step
     * 15, then down to 8 at step 29. The 0-255 clamp is never reached.
     */
    private int alphaCiclico2()
    {
        int Offset  = 0;
        int initFE  = 30 + Offset;
        int midPoint= initFE/2;

        int alfaf = (contadorCiclos % initFE);
        if (alfaf<midPoint) alfaf = (alfaf)*8;
        else                alfaf = ((initFE-Offset)-(alfaf))*8;

        if (alfaf<0) alfaf = 0 ;
        else if (alfaf>255) alfaf = 255;

        return alfaf;
    }

    /**
     * Triangle wave over 20 steps, 12 per step, peaking at (20-10)*12 = 120 at step 10.
     */
    private int alphaCiclico3()
    {
        int Offset  = 0;
        int initFE  = 20 + Offset;
        int midPoint= initFE/2;

        int alfaf = (contadorCiclos % initFE);
        if (alfaf<midPoint) alfaf = (alfaf)*12;
        else                alfaf = ((initFE-Offset)-(alfaf))*12;

        if (alfaf<0) alfaf = 0 ;
        else if (alfaf>255) alfaf = 255;
        return alfaf;
    }

    /**
     * Virtual-to-device conversions; for example, with rANCHO_JUEGO 2.25, juegoX(100) gives 225.
     */
    float juegoX (float _X)
    {
        return    _X*rANCHO_JUEGO;
    }

    float juegoY (float _Y)
    {
        return    _Y*rALTO_JUEGO;
    }

    /**
     * Device-to-virtual x; for example, 540 / 2.25 gives 240.
     */
    float invertJuegoX (float _X)
    {
        return    _X/rANCHO_JUEGO;
    }

    /**
     * Clock time up to which physics has been simulated. It can run up to 16 ms ahead of the real
     * clock after a frame.
     */
    private static long lastTime;


    /**
     * Countdown for the menu slide-in. fisica lowers it by one per menu step until it reaches 0.
     */
    private static volatile int animacionInicio = 36;



    /**
     * Replaces any message on screen. nTime is in physics steps, so 40 shows for about 680 ms.
     */
    void mensajeError(String texto,int nTime)
    {
        mensajeError = texto;
        mensajeErrorTiempo = nTime;
    }

    public void processGame()
    {
        // fixed-step physics, catching up at most 200 ms per frame
        {
            // After the previous frame lastTime can be ahead of the clock. Spinning until the
            // clock catches up limits frames to the step rate. For example, lastTime 1000 and a
            // 1040 run steps up to 1051, three calls, and the next frame waits until 1051.
            long a = miEngine.currentTime();
            while (a < lastTime) a = miEngine.currentTime();
            // After a stall the backlog is cut to 200 ms. With a at 2000 and lastTime far behind,
            // lastTime becomes 1800, and steps up to 2004 mean 12 calls instead of a burst.
            if ((a > (lastTime + (200))))
            {
                lastTime = a - (200);
            }

            // The do-while runs at least one step per frame even when the clock has not moved past
            // lastTime.
            do {
                lastTime += MILISEGUNDOS_POR_CICLO;
                fisica();

            } while (  a  > lastTime  );
        }
            // Drawing happens once per frame, after all the catch-up steps.
            pintar();
    }

    /**
     * Draws text word-wrapped from X,Y and returns the block height. The height starts at
     * AltoLinea and adds AltoLinea per wrap, so a text that wraps twice with AltoLinea 30 returns
     * 90. Each word keeps its trailing space, so widths include spacing. Drawing stops early once
     * LineasMAX lines are used, in which case ".." is drawn after the last word, or once the next
     * line would pass AltoVirtualScreenDefined.
     */
    private int pintaTextoPartidoRapido (String texto, int X , int Y,int AnchoMAXPX,int AltoLinea,int LineasMAX)
    {
        boolean EspacioLeido         = true;
        int     L                    = texto.length();

        int     indice               = 0;
        int     indice2              = 0;
        int     ENDL                 = -1;
        int     PosyIni              = Y;
        int     OffsetPosy           = 0;
        int     OffsetPosx           = 0;
        int     LinePix              = AltoLinea;
        int     EndVector            = AltoLinea;
        int     LastPX               = 0;
        int     LastPY               = 0;
        int     estadoRetorno        = 0;
        int     ultimaIni            = 0;

        boolean longaStringDetected   = false;

        while (EspacioLeido)
        {

            indice = texto.indexOf(' ' , ultimaIni);
            indice2= texto.indexOf('*' , ultimaIni);

            // With no space left the rest of the string is the final word and the loop ends after
            // it. An empty string yields an empty item, so nothing is drawn.
            if (indice==ENDL)
            {
                indice = L-1; EspacioLeido = false;
            }
            else if ( (indice2<indice)&&(indice2!=ENDL) )
            {
                // A '*' before the next space ends the item just before the star. The item is then
                // moved to a new line before it is drawn, and the star is skipped.
                indice = indice2-1;
                longaStringDetected = true;
            }

            int siguiente = indice + 1;
            String item = texto.substring( ultimaIni , siguiente );
            // '*' forces a line break and is skipped
            if (longaStringDetected) siguiente++;

            int PixX    = miEngine.getTextWidth( item );

            // A new line starts when the word would reach AnchoMAXPX or a '*' was found.
            // estadoRetorno counts these breaks for the LineasMAX test.
            if ( ((OffsetPosx + PixX)>=AnchoMAXPX) || (longaStringDetected) )
            {
                OffsetPosy = OffsetPosy + LinePix;
                estadoRetorno++;
                EndVector  = EndVector + LinePix;
                if ((PosyIni+OffsetPosy)>miEngine.AltoVirtualScreenDefined)
                {
                    EspacioLeido = false;
                }
                longaStringDetected = false;
                OffsetPosx = 0;
            }

            if (item.length()>0)
            {
                if (estadoRetorno>=LineasMAX)
                {
                    miEngine.drawText("..",X+  LastPX ,PosyIni+ LastPY  );
                    EspacioLeido = false;
                } else
                {
                    if ((PosyIni+OffsetPosy)<(miEngine.AltoVirtualScreenDefined+PixX+30))
                    {
                        miEngine.drawShadowedText( item, X+OffsetPosx  ,PosyIni+OffsetPosy,3,0xFF888888);
                    }
                    // Remembers where the last drawn word ends, minus its trailing space, so the
                    // ".." lands right after the visible text.
                    LastPX = OffsetPosx + PixX-miEngine.getTextWidth(" ");
                    LastPY = OffsetPosy;
                }
            }
            OffsetPosx  = OffsetPosx +  PixX;
            ultimaIni   = siguiente;
        }
        return EndVector;
    }

    /**
     * Draws each non-empty barrier cell at half scale, centred in its 12-px cell. For example, row
     * 0, column 2 with value 1 draws slot 24 centred at (30, 441).
     */
    void pintaBarrera()
    {
        for (int I=0;I<NUMERO_C_Y;I++)
        {
            for (int J=0;J<NUMERO_C_X;J++)
            {
                int estado      = Mapa[I][J];

                if (estado!=0)
                {
                    int PosX = columnaToX(J);
                    int PosY = lineaToY  (I);

                    PosX+=6;
                    PosY+=6;
                    miEngine.draw3DSpriteFast(Grafico_barrera+estado, (int)juegoX(PosX) , (int)juegoY(PosY) ,0.5f*rANCHO_JUEGO,0.5f*rALTO_JUEGO,0.5f,0.5f);
                }

            }
        }
    }

    /**
     * One physics step. While the app is not visible it returns at once, yet processGame still
     * moves lastTime forward, so the game pauses instead of catching up later.
     */
    private void fisica()
    {
        if (!miEngine.AplicacionVisible) return;
        contadorCiclos++;

        if (estadoJuego==EstadoJuegoMenu1)    {


            // The menu slide-in advances only on menu steps, from 36 down to 0.
            if (  animacionInicio>0                     ) animacionInicio--;

        }else
        if (estadoJuego == EstadoJuegoJugando   )
        {
            // At step 380 of every 400, with 40% chance and only before the level is cleared, a
            // flyer (type 5) appears at y 70. It either enters from x -50 moving +2 or from 530
            // moving -2, and it takes about 315 steps to cross to its removal bound.
            if ((contadorCiclos % 400 == 380) && (Math.random()<0.4) && (finDeNivel==0)) {
                float xIni = -50;
                int   xVel = 2;
                if (Math.random()<0.5){ xIni = ANCHO_JUEGO+50; xVel = -2; }
                creaElemento(SUPERTIPO_ALIEN,5,1,100,xIni,70,xVel,0,0,0);
            }

            // Grants one life per step once score reaches extra, at 10000, then 40000, 70000 and
            // so on. A large jump past several thresholds is paid out over successive steps.
            if (score >= extra) {vidas++; extra+=30000; sonidoPowerUp(); }

            // During game over, pinning inmunidad at 300 keeps the hero hidden and immune. The
            // music stops when the counter reaches 20.
            if (finDePartida>0) {inmunidad = 300; finDePartida++; if (finDePartida==20) miEngine.stopMusic(); }

            // During level completion inmunidad is held at 145, which becomes 144 after the
            // decrement below. That keeps the hero steadily visible (144 % 20 < 10) but unable to
            // fire (not below 140). At step 20 the bonus is added once; for example, 2 lives give
            // 1000.
            if (finDeNivel>0 && finDePartida==0) {
                            inmunidad=145; finDeNivel++;
                            if (finDeNivel==20 ) { score += vidas*500; sonidoLevelCompleted(); }
            }

            if (inmunidad>0) inmunidad--;

            // Only horizontal movement exists; irArr and irAba have no effect here.
            if (irIzq) xHeroe -= HV;
            if (irDer) xHeroe += HV;

            if (xHeroe < HMINX) xHeroe = HMINX;
            if (xHeroe > HMAXX) xHeroe = HMAXX;

            // The shot climbs 14 px per step and ends above y -16. It probes the barrier at its
            // y+10 and y, so successive probe points are never more than 10 px apart. That is less
            // than the 12-px row height, so no barrier row is skipped, and a hit erases one cell
            // and ends the shot.
            if (activoDis)
            {
                yDis -= 14;
                if (yDis  < (0-16)) activoDis = false;

                int CX = (int)(xDis);
                int CY = (int)(yDis);

                if (ladrilloXY(CX,CY+10)!=0)
                {
                    setLadrilloXY(CX,CY+10,0);
                    activoDis = false;
                } else if (ladrilloXY(CX,CY)!=0)
                {
                    setLadrilloXY(CX,CY,0);
                    activoDis = false;
                }

            } else
            { if ( (irDis||controlFXint>1) && (inmunidad<(160-20))   )
                {
                    // A new shot starts from the hero when fire is held or the mode fires
                    // automatically (controlFXint above 1), and only once inmunidad is below 140.
                    // In auto mode a new shot leaves on the step after the previous one ends.
                    xDis      = xHeroe;
                    yDis      = yHeroe;
                    activoDis = true;
                    sonidoLaser5();
                }
            }


                // Order matters: objects move first, then the hero's shot is tested against them,
                // then the hero is tested against whatever is still alive.
                mueveElementos();
                colisionBalaElementos();
                colisionHeroeElementos();

            }

        // Counts down in both states, so menu messages expire too.
        if (mensajeErrorTiempo>0) mensajeErrorTiempo--;

        // If several orders are set in the same step, they all run in this order: menu, new game,
        // next level.
        if (ordenIrMenu1)
        {
            ordenIrMenu1 = false;
            irMenu1();
        }
        if (ordenIrJugando)
        {
            ordenIrJugando = false;
            irJugando();
        }
        if (ordenIrSubNivel)
        {
            ordenIrSubNivel = false;
            irSubNivel();
        }

    }


    /**
     * Straight-line distance; for example, (0,0) to (3,4) gives 5.
     */
    double distancia(float X1,float Y1,float X2,float Y2)
    {
                        float R = ((X1-X2)*(X1-X2)) +  ((Y1-Y2)*(Y1-Y2));

                    return Math.sqrt (     Math.abs(R) )   ;
    }


    /**
     * Takes the lowest free slot, fills every field so that nothing from the slot's previous use
     * leaks in, and returns its index, or -1 when all 250 are live. Aliens of types 1-5 get
     * graphics at 34+(tipo-1)*3, for example type 3 at 40, with radius 14 and offset 2. The flyer
     * gets 19 and 15. Bullet 10 uses slot 49 with 4 and 5, and bullet 11 uses slot 50 with 3 and
     * 2. Effect type 1 starts at frame dato1, and stars use slot 52+dato3.
     */
    public static int creaElemento(int supertipo, int tipo, int vida, int maxtiempo, float x,float y,int dato1, int dato2, int dato3, int dato4  )
    {
        boolean COGIDO = false;
        int ELEGIDO = -1;

        for (int I=0;(!COGIDO)&&(I<MAXIMO_ELEMENTOS);I++)
        {
            Particula P = elemento[I];
            if (P.creado==false)
            {
                COGIDO = true; ELEGIDO=I;

                P.supertipo = supertipo;
                P.tipo    = tipo ;
                P.esbala    = false;
                P.shape     = false;

                P.tiempo    = 0;
                P.maxtiempo = maxtiempo;
                P.vida      = vida;

                P.x         = x;
                P.y         = y;
                P.dato1     = dato1;
                P.dato2     = dato2;
                P.dato3     = dato3;
                P.dato4     = dato4;

                P.sizeColi    = 10;
                P.sizeColi2   = 10;

                switch (P.supertipo) {

                case SUPERTIPO_ALIEN:
                                      P.grafico = Grafico_enemigos;
                                      if ((tipo>=1)&&(tipo<=5)) {
                                          P.grafico+=((tipo-1)*3);
                                          P.sizeColi=14;
                                          P.sizeColi2=2;
                                          if (tipo==5){ P.sizeColi=19; P.sizeColi2=15; }

                                      }
                                      if (tipo==10){ P.esbala=true;
                                                     P.grafico = Grafico_enemigos + 15;
                                                     P.sizeColi=4;
                                                     P.sizeColi2=5;
                                                    }
                                      if (tipo==11) {
                                          P.esbala=true;
                                          P.grafico = Grafico_enemigos + 16;
                                          P.sizeColi=3;
                                          P.sizeColi2=2; }
                                      break;

                case SUPERTIPO_FX:    if (P.tipo==1) P.grafico = P.dato1;
                                      if (P.tipo==10)P.grafico = P.dato3+Grafico_estrellas;
                break;

                }
                // creado is set only after all fields are written, so the update and draw loops
                // never see a half-filled slot as live.
                P.creado    = true;
            }
        }

        return ELEGIDO;
    }

    /**
     * Moves every live object one step and recounts the formation. Both speed and firing chance
     * divide by the count from the previous pass. At level 0 with 54 aliens, Vel is 20/55, about
     * 0.36 px per step, and Prob is 1/55, about 0.018. With 10 left Vel is about 1.82, and with 1
     * left it hits the cap of 9. On the first step after irSubNivel the count is 0, so that step
     * uses Vel 9.
     */
    void 	mueveElementos()
    {
            double Prob = 1.0f + nivel*0.1f;
                   Prob = Prob / (1+totalEnemigos);
            float Vel = (nivel+20.0f)/(1+totalEnemigos); if(Vel>9)Vel=9;

            // Only the sign of oleadaX is kept, so edge reversals carry over while the speed
            // follows the current count.
            oleadaX = oleadaX < 0 ? -Vel : Vel;
            totalEnemigos=0;
            // An edge hit in the previous pass sets oleadaTY to 4, and the decrement here leaves
            // 3. The formation therefore drops 7 px on each of the next 3 steps (21 px) before
            // moving sideways again.
            if (ordenBajar){ ordenBajar=false; oleadaTY=4; }
            if (oleadaTY>0) {oleadaTY--;}

            Particula P;

			for (int I = 0 ; I < MAXIMO_ELEMENTOS ; I++)
			{
				P = elemento[I];
				if (P.creado == false)    {}
				else
				{
					P.tiempo++;
					switch (P.supertipo) {

					// Only formation aliens are counted. Bullets and flyers do not keep a level
					// going.
					case SUPERTIPO_ALIEN:   if ( ! P.esbala && !( P.tipo == 5 ) ) totalEnemigos++;

                                            if (P.tipo>=1 && P.tipo<=4 ) {

                                                if (oleadaTY>0) { P.y+=oleadaY; } else
                                                {
                                                    // Each check also requires the current direction, so
                                                    // after the first alien at an edge flips oleadaX,
                                                    // others at the same edge in the same pass do not
                                                    // flip it back.
                                                    if (P.x<10 && oleadaX<0) { oleadaX=-oleadaX; ordenBajar=true; }
                                                    if (P.x>470 && oleadaX>0) { oleadaX=-oleadaX; ordenBajar=true  ; }

                                                    P.x+=oleadaX;
                                                }

                                                // Every 30 steps each formation alien fires with
                                                // chance (tipo/5 + 0.8) * Prob. For example, a type
                                                // 1 alien at level 0 with 54 aliens gets 1.0 *
                                                // 0.018. Types 1 and 2 drop bullet 11 and types 3
                                                // and 4 drop bullet 10, starting 6 px below and
                                                // falling 4 px per step.
                                                if ((contadorCiclos % 30 == 0) && (Math.random()< ((P.tipo / 5.0 + 0.8) * Prob) ) ) creaElemento(SUPERTIPO_ALIEN,P.tipo<3? 11 : 10,1,0,P.x,P.y+6,0,4,0,0);


                                                // Once an alien descends past y 405, it erases any
                                                // barrier cells at its y-10, y and y+10 as it moves.
                                                if (P.y>475-70)
                                                {
                                                   int CX = (int) (P.x);

                                                   int CY = (int) (P.y);

                                                   {
                                                     if ( ladrilloXY(CX,CY+10)!=0)
                                                     {
                                                        setLadrilloXY(CX,CY+10,0);
                                                     }

                                                     if (ladrilloXY(CX,CY       )!=0)
                                                     {
                                                        setLadrilloXY(CX,CY,0);
                                                     }
                                                     if (ladrilloXY(CX,CY-10)!=0)
                                                     {
                                                        setLadrilloXY(CX,CY-10,0);
                                                     }
                                                   }

                                                }


                                                // Aliens that reach y 700 are removed.
                                                if (P.y>700) {
                                                                 P.creado = false;
                                                             }

                                            }
                                            else if (P.tipo == 5) {
                                                // The flyer moves by dato1 each step and is removed
                                                // beyond x -100 or 580.
                                                P.x+=P.dato1;
                                                if ((P.x<-100)|(P.x>580) ) {P.creado = false; }
                                            }
                                            else if ((P.tipo == 10)||(P.tipo == 11)) {

                                                // Bullets move by dato1,dato2 and are removed
                                                // outside -10 to 490 horizontally and -10 to 810
                                                // vertically.
                                                P.x+=P.dato1;
                                                P.y+=P.dato2;
                                                if  ((P.x<-10)|(P.y<-10)||(P.x>490)||(P.y>810) ) P.creado = false;

                                                if (P.y>475-70)
                                                {
                                                    int CX = (int)(P.x);
                                                    int CY = (int)(P.y);

                                                     {
                                                       // In the barrier, a bullet probes sizeColi2 to the
                                                       // right and then to the left of its centre. The
                                                       // first occupied cell is erased, and the bullet ends
                                                       // there.
                                                       if (ladrilloXY(CX+(int)P.sizeColi2,CY)!=0)
                                                       {

                                                          setLadrilloXY(CX+(int)P.sizeColi2,CY,0);
                                                          P.creado = false;

                                                       }else if (ladrilloXY(CX-(int)P.sizeColi2,CY)!=0)
                                                       {
                                                          setLadrilloXY(CX-(int)P.sizeColi2,CY,0);
                                                          P.creado = false;
                                                       }
                                                     }
                                                }
                                            }
											break;

                    // The frame index grows linearly over the lifetime. For example, enemy
                    // explosion frames 10-17 with maxtiempo 40 give frame 20*8/40 = 4 (slot 14) at
                    // tiempo 20, and the index is clamped to 7 (slot 17) at the end. Every type-1
                    // creation passes maxtiempo 40 or 60, which this division needs to be
                    // non-zero.
                    case SUPERTIPO_FX : if (P.tipo == 1) {
                                                            int Iniciog = P.dato1;
                                                            int FinalG  = P.dato2;

                                                            int LongG   = FinalG         - Iniciog;
                                                            int tiempoMax  = P.maxtiempo;
                                                            int efectoG    = (P.tiempo) * (LongG+1) / tiempoMax;
                                                            if (efectoG < 0) efectoG = 0;
                                                            if (efectoG > LongG) efectoG = LongG;
                                                            P.grafico    = Iniciog + efectoG;
                                                         }
                                    if (P.tipo == 1) {
                                                            if (P.tiempo > P.maxtiempo ) {
                                                                P.creado = false;
                                                            }
                                                      }
                                    else             if (P.tipo == 2) {   P.y-=0.2f;
                                                            // Score text rises 0.2 px per step and is removed
                                                            // after maxtiempo (100 steps), so it floats up 20
                                                            // px.
                                                            if (P.tiempo > P.maxtiempo ) {P.creado = false;}
                                                      }
                                    else
                                    if (P.tipo == 10){
                                                            // Stars fall dato2 px per step and wrap from the
                                                            // bottom back to the top.
                                                            P.y+=P.dato2;
                                                            if (P.y>ALTO_JUEGO) P.y-=ALTO_JUEGO;
                                                        }

												break;

                    }

				}
			}

            // The level is cleared when no formation alien is left. Waiting 100 steps keeps the
            // count from triggering before the first passes have run.
            if ((totalEnemigos==0) && (contadorCiclos>100) && (finDeNivel==0) && (finDePartida==0)) {finDeNivel=1; }


    }
    /**
     * Tests the hero's single shot against every live alien that is not a bullet, using two
     * circles at P.x ± sizeColi2 with radius disColi + sizeColi. For example, a normal alien has
     * radius 21. A shot at (100,200) hits an alien at (110,210) because its distance to (108,210)
     * is about 12.8.
     */
    void 	colisionBalaElementos()
    {
            Particula P;
            for (int I = 0 ; I < MAXIMO_ELEMENTOS ; I++)
			{
				P = elemento[I];
                if ((P.creado) && (!P.esbala) && (activoDis)  )
				{
				    switch (P.supertipo) {

				    case SUPERTIPO_ALIEN:
                                                {
					                            float coliOrig = disColi+P.sizeColi;

                                                boolean ishit;

                                                ishit = (float)distancia(xDis,yDis,P.x-(P.sizeColi2),P.y)<(coliOrig);
                                                       ishit |= (float)distancia(xDis,yDis,P.x+(P.sizeColi2),P.y)<(coliOrig);



                                                if (ishit)
                                                {
                                                    // Ending the shot makes the loop condition false for
                                                    // the rest of the pass, so one shot damages at most
                                                    // one alien.
                                                    activoDis = false;
                                                    sonidoHit();
                                                    P.shape = true;
                                                    P.vida--;

                                                    {
                                                        if (P.vida < 1) {

                                                            // Points are tipo*20 + 40 + nivel*20, so a type 2
                                                            // alien at level 1 is worth 100. A flyer is worth
                                                            // nivel*200 + 500, so 900 at level 2.
                                                            int PT = (P.tipo*20+40)+nivel*20;
                                                            if (P.tipo==5) {PT = nivel*200+500; ufosDestruidos++;}
                                                            if (P.tipo>=1 && P.tipo<=5)
                                                            {
                                                                sonidoExplo1();

                                                                // The explosion plays enemy frames 10-17 over 40
                                                                // steps, and the floating score lasts 100 steps.
                                                                creaElemento(SUPERTIPO_FX,1,0,40,P.x,P.y,10,17,0,0);
                                                            }

                                                            creaElemento(SUPERTIPO_FX,2,0,100,P.x,P.y,PT,0,0,0);

                                                            score+=PT;
                                                            P.creado = false;
                                                        }


                                                    }
                                                }
					                            break;
                                                }

											}
                    }

                }
    }
    /**
     * Skipped while a level-end or game-over counter runs and while the hero is immune. It tests
     * two hero points (x ± heroeColi2) against the object's two points, four distances in all,
     * each against heroeColi + sizeColi.
     */
    void 	colisionHeroeElementos()
    {
            if (finDeNivel>0 || finDePartida>0) return;
            if (inmunidad>0) return;

            Particula P;
            for (int I = 0 ; I < MAXIMO_ELEMENTOS ; I++)
			{
				P = elemento[I];
				if (P.creado)
				{
				    switch (P.supertipo) {

				    case SUPERTIPO_ALIEN:
				                        {
					                        float coliOrig = heroeColi+P.sizeColi;

					                        boolean ishit = false;

					                        ishit = (float)distancia(xHeroe-heroeColi2,  yHeroe, P.x-(P.sizeColi2), P.y  ) <coliOrig;
                                            ishit |=(float)distancia(xHeroe+heroeColi2, yHeroe, P.x-(P.sizeColi2),  P.y) <coliOrig;
                                            ishit |=(float)distancia(xHeroe-heroeColi2,  yHeroe, P.x+(P.sizeColi2), P.y  ) <coliOrig;
                                            ishit |=(float)distancia(xHeroe+heroeColi2, yHeroe, P.x+(P.sizeColi2),  P.y) <coliOrig;

                                            if (ishit) {
                                                            // A hit plays hero explosion frames 2-9 over 60
                                                            // steps, sends the hero back to the start x and sets
                                                            // inmunidad to 200. That means no further hits for
                                                            // 200 steps, no shooting for 61, and the hero hidden
                                                            // for 41.
                                                            creaElemento(SUPERTIPO_FX,1,0,60,xHeroe,yHeroe,2,9,0,0);
                                                            xHeroe = xHeroeInicio;
                                                            inmunidad = 200;
                                                            if (!P.esbala)
                                                            {
                                                                sonidoExplo1();

                                                                creaElemento(SUPERTIPO_FX,1,0,40,P.x,P.y,10,17,0,0);
                                                            }

                                                            // The object that touched the hero is removed,
                                                            // whether it is a bullet, a formation alien or the
                                                            // flyer.
                                                            P.creado = false;

                                                            // vidas counts spare lives: a hit with vidas at 0
                                                            // starts the game-over counter instead.
                                                            if (vidas > 0)
                                                            {
                                                                sonidoExplo2();

                                                                vidas--;
                                                            }
                                                            else
                                                            {
                                                                finDePartida = 1;
                                                                miEngine.stopMusic();
                                                                sonidoGameOver();
                                                            }
                                                        }
                                        break;

                                }
                        }
            }
        }
    }
    /**
     * Draws every live object with its own alpha and colour filter, resetting both after each one
     * so that settings do not carry over to the next object.
     */
    void 	pintaElementos()
    {
        miEngine.setAlpha(255);
            Particula P;
            for (int I = 0 ; I < MAXIMO_ELEMENTOS ; I++)
			{
				P = elemento[I];
                if (P.creado)
				{
                    switch (P.supertipo)
                    {

                    case SUPERTIPO_FX: if (P.tipo == 1) {
                                            // Animated effects fade out linearly; for example,
                                            // tiempo 20 of 40 gives 255 - 127 = 128.
                                            int Alfa = (255 - (255 * (P.tiempo) / (P.maxtiempo)));
                                            if (Alfa < 0) Alfa = 0;
                                            if (Alfa > 255) Alfa = 255;

                                            miEngine.setAlpha(Alfa);
                                            miEngine.draw3DSpriteComplex(P.grafico,(int)juegoX(P.x),(int)juegoY(P.y),0,0,P.dato4,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.5f);
                                            miEngine.setAlpha(255);

                                } else if (P.tipo == 2) {

                                            // Score text stays fully opaque while more than 36
                                            // steps remain, then fades by 7 per step. Amounts
                                            // above 1000 use a larger size.
                                            int Alfa = (P.maxtiempo - P.tiempo) * 7;
                                            if (Alfa > 255) Alfa = 255; else if (Alfa < 0) Alfa = 0;


                                            miEngine.setText((int)juegoX(20));
                                            if (P.dato1 > 1000) miEngine.setText((int)juegoX(30));
                                             miEngine.setTextAlign(engine.POS_UP_CENTER);
                                             miEngine.setColor( Alfa,255,20,20);

                                            miEngine.drawText(" " + P.dato1 + " ",(int)juegoX(P.x),(int)juegoY(P.y));
                                } else if (P.tipo == 10) {

                                    // Star alpha flickers between 90 and 164, offset by slot index
                                    // so that neighbours do not pulse together.
                                    miEngine.setAlpha(90+((contadorCiclos + I)*2)%75);
                                    miEngine.draw3DSpriteFast(P.grafico,(int)juegoX(P.x) , (int)juegoY(P.y),0.7f*rANCHO_JUEGO,0.7f*rALTO_JUEGO,0.5f,0.5f);
                                    miEngine.setAlpha(255);
                                } else
                                         {
                                     miEngine.draw3DSpriteFast(P.grafico,(int)juegoX(P.x) , (int)juegoY(P.y),0.5f*rANCHO_JUEGO,0.5f*rALTO_JUEGO,0.5f,0.5f);
                                         }
                                break;


                    case SUPERTIPO_ALIEN:


                                            // A shot that hit this alien in the last physics step
                                            // tints this frame; shape is cleared after drawing.
                                            if (P.shape){miEngine.setColorFilterMulAdd(-1,0xFFFFFF);}

                                                         if (P.tipo>=1 && P.tipo<=4 ) {
                                                            // The formation animates faster as it shrinks: with
                                                            // 54 aliens the frame changes every 56 steps, and
                                                            // with 1 alien every 3.
                                                            int Frame = ((contadorCiclos /(totalEnemigos+2))%3);
                                                            miEngine.draw3DSpriteComplex(P.grafico+Frame,(int)juegoX(P.x),(int)juegoY(P.y),0,0,0,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.5f);
                                                         }else
                                                         if (P.tipo == 5) {
                                                            // The flyer changes frame every 8 steps regardless
                                                            // of the count.
                                                            int Frame = ((contadorCiclos / 8)%3);
                                                            miEngine.draw3DSpriteComplex(P.grafico+Frame,(int)juegoX(P.x),(int)juegoY(P.y),0,0,0,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.5f);
                                                        }
                                                         else
                                                         if  ((P.tipo == 10)||(P.tipo == 11)) {
                                                             // Enemy bullets flicker between alpha 200 and 254,
                                                             // offset by slot index.
                                                             miEngine.setAlpha((200+(((contadorCiclos+I)*10)%55)));
                                                             miEngine.draw3DSpriteComplex(P.grafico,(int)juegoX(P.x),(int)juegoY(P.y),0,0,0,0.35f*rANCHO_JUEGO,0.35f*rALTO_JUEGO,0.5f,0.5f);
                                                             miEngine.setAlpha(255);
                                                        }
                                                         miEngine.resetColorFilterMulAdd();


                    }
                    P.shape = false;
                    miEngine.resetColorFilterMulAdd();
                    miEngine.setAlpha(255);
				}
			}
    }
    /**
     * Touches only change flags and orders read by fisica. Coordinates are device pixels and are
     * compared with juegoX/juegoY of virtual positions. It returns true for the actions it handles
     * and false for the rest.
     */
    public boolean onTouch(MotionEvent event)
    {
        int ACCION = event.getAction() & MotionEvent.ACTION_MASK;
        // The position read is that of the pointer the action refers to, which for a second finger
        // is not pointer 0.
        int NUMFINGER = event.getActionIndex();

        int X = (int)event.getX(NUMFINGER);
        int Y = (int)event.getY(NUMFINGER);


        // A cancel only records the position; movement and fire flags stay as they were.
        if (ACCION == MotionEvent.ACTION_CANCEL)
        {   ultimoArrastreX = X; ultimoArrastreY = Y; return true; }

        // The last finger lifting clears every input flag.
        if (ACCION == MotionEvent.ACTION_UP)
            {
                ultimoArrastreX = X; ultimoArrastreY = Y;
                irIzq = false;
                irDer = false;
                irArr = false;
                irAba = false;
                irDis = false;
                return true;
            }

        // A non-last finger lifting within ±120 virtual px of PADX clears only the arrow on its
        // side of PADX, and anywhere else it clears fire. With PADX 135 the pad zone is x 15-255,
        // so lifting at x 200 clears irDer.
        if (ACCION == MotionEvent.ACTION_POINTER_UP)
        {

            if ( (X >= (int)juegoX(PADX-120) ) && (X <= (int)juegoX(PADX+120)) )
            {
                X = X-(int)juegoX(PADX);
                Y = Y-(int)juegoY(PADY+30);

                if (X>0 ) irDer = false;
                else irIzq = false;
            }
            else
                {irDis = false;}
            return true;
        }


        if ((ACCION == MotionEvent.ACTION_DOWN)||(ACCION == MotionEvent.ACTION_POINTER_DOWN))
        {
            ultimoArrastreX = X; ultimoArrastreY = Y;

            // The menu hit zones are separate ifs over bands that do not overlap, so one touch
            // triggers at most one setting.
            if (estadoJuego==EstadoJuegoMenu1){
                // Lower-right zone (virtual x 350-480, y 510-590) opens a web page through an
                // ACTION_VIEW intent.
                if ( (X> (int)juegoX(ANCHO_JUEGO-130) )
                        &&
                     (X<(int)juegoX(ANCHO_JUEGO   ))
                        &&
                     (Y> (int)juegoY(510))
                        &&
                     (Y<(int)juegoY(510+80))
                )
                {
                    miEngine.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/")));
                }
                // Sign-in zone (x 350-480, y 110-190). It is active only when the client exists
                // and signs out or in according to its connection state.
                if ( (X> (int)juegoX(ANCHO_JUEGO-130) )
                        &&
                        (X<(int)juegoX(ANCHO_JUEGO   ))
                        &&
                        (Y> juegoY(110))
                        &&
                        (Y<(int)juegoY(110+80))
                        &&
                        (miEngine.mGoogleApiClient !=null)
                )
                {
                    if (miEngine.mGoogleApiClient.isConnected())
                    {
                        miEngine.signOutclicked();

                    } else {
                        miEngine.signInClicked();
                    }
                }

                // Leaderboard zone (x 350-480, y 190-270), matching image 83's position.
                if ( (X> (int)juegoX(ANCHO_JUEGO-130) )
                        &&
                        (X<(int)juegoX(ANCHO_JUEGO   ))
                        &&
                        (Y> (int)juegoY(110+80))
                        &&
                        (Y<(int)juegoY(110+80+80))
                )
                {
                    miEngine.recordsGoogleGames();
                }

                // Sound toggle (x 0-130, y 110-190). It only changes the flag that the sound
                // methods check.
                if ( (X>0 )
                        &&
                                (X<(int)juegoX(  130 ))
                        &&
                        (Y> (int)juegoY(110       ))
                        &&
                        (Y<(int)juegoY(110+80   ))
                )
                {
                    sonidoFX = sonidoFX ? false:true;
                    if (sonidoFX) mensajeError("Sound Settings ON",40); else  mensajeError("Sound Settings OFF",40);
                }
                // Music toggle (y 190-270). It calls controlMusica so the change is heard at once.
                if ( (X>0 )
                        &&
                        (X<(int)juegoX(  130 ))
                        &&
                        (Y> (int)juegoY(110+80     ))
                        &&
                        (Y<(int)juegoY(110+80+80   ))
                )
                {
                    musicaFX = musicaFX ? false:true;
                    controlMusica();
                    if (musicaFX) mensajeError("Music Settings ON",40); else  mensajeError("Music Settings OFF",40);
                }
                // CRT mode zone (y 270-350), which cycles 0, 1, 2, 0.
                if ( (X>0 )
                        &&
                        (X<(int)juegoX(  130 ))
                        &&
                        (Y> (int)juegoY(110+160     ))
                        &&
                        (Y<(int)juegoY(110+160+80   ))
                )
                {
                    crtFXint+=1;
                    if (crtFXint>2) crtFXint = 0;
                    if (crtFXint==0) mensajeError("CRT Monitor OFF",80);
                    else if (crtFXint==1) mensajeError("CRT Monitor ON",80);
                    else mensajeError("CRT+ Monitor ON",80);
                }
                // Control mode zone (y 350-430), which cycles 0-3. The new pad side takes effect
                // when irJugando next sets PADX.
                if ( (X>0 )
                        &&
                        (X<(int)juegoX(  130 ))
                        &&
                        (Y> (int)juegoY(110+160+80     ))
                        &&
                        (Y<(int)juegoY(110+160+80+80   ))
                )
                {
                    controlFXint+=1;
                    if (controlFXint>3) controlFXint = 0;
                    if (controlFXint==0) mensajeError("Left Pad",40);
                    if (controlFXint==1) mensajeError("Right Pad",40);
                    if (controlFXint==2) mensajeError("Left Auto",40);
                    if (controlFXint==3) mensajeError("Right Auto",40);
                }
                // Style zone (y 430-520). The sprites are reloaded by irJugando when the next game
                // starts.
                if ( (X>0 )
                        &&
                        (X<(int)juegoX(  130 ))
                        &&
                        (Y> (int)juegoY(110+160+160     ))
                        &&
                        (Y<(int)juegoY(110+160+160+90   ))
                )
                {
                    classicFX = classicFX ? false:true;
                    if (classicFX) mensajeError("Classic Mode ON",40); else  mensajeError("Moderm Mode ON",40);
                }


                    // A tap anywhere below virtual y 700 asks fisica to start a new game on its
                    // next step.
                    if  (Y>(int)juegoY(ALTO_JUEGO-100   ))
                    ordenIrJugando = true;

            }
            else if (estadoJuego==EstadoJuegoJugando){

                // After a counter passes 50, a tap below y 700 either advances nivel and requests
                // the next level or, after game over, requests the menu and calls mostrarAnuncio.
                if ( (finDePartida>50) || (finDeNivel>50) )
                {
                    if  (Y>juegoY(ALTO_JUEGO-100))
                    {
                        if (finDePartida==0) { nivel = (nivel + 1); ordenIrSubNivel = true; }
                        else       { ordenIrMenu1 = true; miEngine.mostrarAnuncio(); }
                    }
                }

                // Touches within ±120 px of PADX steer: right of PADX sets irDer, otherwise irIzq.
                // Any touch outside that band fires.
                if ( (X >= (int)juegoX(PADX-120)) && (X <= (int)juegoX(PADX+120)) )
                {
                    X = X-(int)juegoX(PADX);
                    Y = Y-(int)juegoY(PADY+30);

                    if (X>0 ) irDer = true;
                    else irIzq = true;

                } else irDis = true;
            }

            return true;


        }

        // Re-evaluates every finger on each move. The arrow flags are cleared once, as soon as any
        // finger is in the pad band, and then set again from each finger's side, so sliding from
        // left to right of PADX switches irIzq to irDer. Fire is only ever set here and is cleared
        // by the pointer-up handling.
        if (ACCION == MotionEvent.ACTION_MOVE)
        {
            ultimoArrastreX = X; ultimoArrastreY = Y;


            int TOTALFINGERS  =  event.getPointerCount();

            boolean direccionesBorradas = false;

            for (int I =0;I<TOTALFINGERS;I++)
            {
                                     X = (int)event.getX(I);
                                     Y = (int)event.getY(I);


                if ( (X >= (int)juegoX(PADX-120)) && (X <= (int)juegoX(PADX+120)) )
                {
                    if (!direccionesBorradas)
                    {
                        irIzq = false;
                        irDer = false;
                        irArr = false;
                        irAba = false;
                        direccionesBorradas = true;
                    }

                    X = X-(int)juegoX(PADX);
                    Y = Y-(int)juegoY(PADY+30);

                    if (X>0 ) irDer = true;
                    else irIzq = true;
                } else irDis = true;

            }

            return true;
        }

        // Other actions are not consumed.
        return false;

    }
}
