/*
 * Runs a full-screen 2D game in one activity. A custom View redraws itself without end: on the
 * first frame it calls the game object's initGame, and on every later frame it calls processGame
 * unless gameFrozen is set. The game draws through this class's sprite, text and shape helpers
 * onto engineCanvas. Bitmaps live in a shared Sprites table indexed by the caller, sounds in a
 * SoundPool and music in a single MediaPlayer. Interstitial ads come from AdMob or Unity as chosen
 * by flags kept in game; showing an ad sets gameFrozen, and the ad's close, finish or error
 * callback clears it. Lifecycle methods register the accelerometer, mute and restore music, and
 * connect the Google Play Games client, while SharedPreferences hold settings, stars, records and
 * gold.
 */
package com.cyderel.classicmania23;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The activity is its own accelerometer listener and its own Google API connection listener, so
 * onCreate and onResume pass this to both services.
 */
public class engine extends Activity implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// CONSTANTES

	public static final int MaxSprites = 200;							// Máximo de sprites
	private static final int MaxSounds = 10, MaxMusics = 5, MaxChannels = 3; 			// Cantidad de sonidos, musicas y canales simultáneos
    private static final int MaxStrips = 50;    // Es el máximo de BITMAPS que cargaremos


	/**
	 * Anchor codes telling drawSprite which point of the sprite lands on the given x,y;
	 * setTextAlign acts only on the three UP values.
	 */
	public static final int POS_UP_LEFT = 0, POS_UP_RIGHT = 1, POS_DOWN_LEFT = 2, POS_DOWN_RIGHT = 3, POS_CENTER = 4, POS_UP_CENTER = 5, POS_DOWN_CENTER = 6;


	// POSICIONES EN PANTALLA
	public static int AnchoDevice = 480, AltoDevice = 800;				// Tamaño real de la pantalla
	public static float ScaleGraphicsDevice = 1;				// Escala necesaria para HD Y SD
	public static int EngineInDensity = 160;				// Tamaño original para HD Y SD
	public static int AnchoVirtualScreen, AltoVirtualScreen;			// Tamaño real "hipotético" que tendría el juego si no lo hubiesemos escalado
	public static int AnchoVirtualScreenDefined, AltoVirtualScreenDefined;	// Tamaño real que hemos definido nosotros usando defineVirtualScreen
	public static int DesplazamientoTrValueX, DesplazamientoTrValueY;	// Desplazamiento usado por defineVirtualScreen al usar las coordenadas tr

	// BANDERAS

	public static boolean gameFrozen = false;							// Congela el juego y los obejtos. Desactivamos Draw y Process

	// Estado del panel: 0 = sin inicializar, 1 = jugando
	private int AppState;

	// DIBUJOS

	public android.graphics.Canvas engineDefaultCanvas, engineCanvas;						// Canvas por defecto (que lleva a la pantalla)

	// PANTALLAS
	public static int lastTextSize = 10;								// ESCALA TIPOGRAFICA

	/* Soporte para botones por teclado */
	public static boolean PadLEFT, PadRIGHT, PadUP, PadDOWN, PadCENTER, KeyMENU;

    /* Gestión de anuncios UNITY */
    Activity mActivity;
    /* Gestión de anuncios GOOGLE */
    private InterstitialAd mInterstitialAd;
    /**
     * Built in iniciarAnunciosAdmob in the same branch as mInterstitialAd, and cargarAnuncio
     * reaches it only after checking that mInterstitialAd is not null.
     */
    private AdRequest.Builder adRequestBuilder;

    /* Sistema de juego */
	private static int RC_SIGN_IN = 9001;
	/**
	 * Request code that onActivityResult matches to read the text file picked through
	 * seleccionarFicheroTexto.
	 */
	private static int RC_SELECCINAR_FICHERO = 1001;
	/**
	 * Keeps this placeholder until onActivityResult reads a picked file successfully.
	 */
	public static String ficheroTexto= "(por defecto)";
	/**
	 * Stays null when Play services are unavailable; the Games wrappers below check for null and
	 * for a live connection before each call.
	 */
	public GoogleApiClient mGoogleApiClient;
    /**
     * Built when the activity object is constructed and given this activity; Panel.onDraw drives
     * it one frame at a time.
     */
    private game miJuego = new game(this);
	Display display = null;
	/**
	 * Rewritten on every accelerometer event by onSensorChanged, already remapped to the screen
	 * axes for the current rotation.
	 */
	public volatile float cieloXAce = 0, cieloYAce = 0;
	/**
	 * Set in onDestroy; ad loading and showing both check it, so no ad request or display happens
	 * after that.
	 */
	volatile boolean haTerminado = false;
	/**
	 * True when an ad may be shown. AdMob's onAdLoaded sets it, and cargarAnuncio sets it directly
	 * in Unity mode; mostrarAnuncio clears it.
	 */
	volatile boolean anuncioCargado = false;
    /**
     * Passed to UnityAds.initialize as its test-mode flag.
     */
    private boolean testMode = false;
	/**
	 * Prevents a second sign-in resolution from starting while one is under way; onActivityResult
	 * clears it when the RC_SIGN_IN result returns.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Allows a single automatic sign-in attempt; onConnectionFailed clears it, so later failures
	 * start sign-in only after signInClicked.
	 */
	private boolean mAutoStartSignInFlow = true;
	private boolean mSignInClicked = false;

    /**
     * Name of the private preferences file opened in onCreate for every setting and record below.
     */
    public static final String SHARED_PREFS_NAME = "gamesettings";
    SharedPreferences preferences = null;

	/**
	 * Slots are chosen by the caller, from 0 to MaxSprites-1. The create and load methods recycle
	 * the bitmap already in a slot before replacing it.
	 */
	public static Bitmap[] Sprites = new Bitmap[MaxSprites];
	/**
	 * Each sheet split by loadSpritesVertical or loadSpritesHorizontal goes in the slot given by
	 * contadorStrips, which only grows. Once MaxStrips sheets are stored, further split calls hit
	 * the caught exception and return false.
	 */
	private static Bitmap[] Strips = new Bitmap[MaxStrips];
	private static int contadorStrips = 0;
	/**
	 * Copy of the last colour set through setColor and of the last text anchor. Shadowed and
	 * outlined text, and drawText with an alignment, use it to restore the state after a temporary
	 * change.
	 */
	private static int	alphaGlobal, rGlobal, gGlobal, bGlobal, anchorGlobal = 0;
	/**
	 * Sound holds SoundPool sample ids returned by loadSound; Music holds raw resource ids that
	 * playMusic passes to MediaPlayer.create.
	 */
	private static int[] Sound = new int[MaxSounds], Music = new int[MaxMusics];

	/**
	 * MiColor paints shapes and text. FiltroSprite is the paint for every bitmap draw, so its
	 * colour filter and alpha apply to all sprites.
	 */
	public static Paint MiColor, FiltroSprite;
	private static SoundPool sPool;
	private static MediaPlayer mPlayer;
	/**
	 * True from playMusic until stopMusic; onPause and onResume change mPlayer's volume only while
	 * it is true.
	 */
	private static boolean musicplaying = false;
    /**
     * Volume last given to playMusic, which onResume restores after onPause muted the player.
     */
    private static float musicVolumenInterno = 1;

	/**
	 * False while the activity is paused or the exit dialog is open; ads are neither requested nor
	 * shown while it is false.
	 */
	public static boolean AplicacionVisible = true;





	// Nuevos objetos 3D
	Camera mCamera = new Camera();
	/**
	 * Reused by every 3D draw instead of being allocated per call. The Complex variants restore
	 * the camera after reading it, so the Fast variants always read an unrotated matrix.
	 */
	Matrix mMatrix = new Matrix();
	/**
	 * Reused by drawBitmapArea, which only resets their bounds on each call.
	 */
	Rect origenRect = new Rect(0, 0, 0, 0), destinoRect = new Rect(0, 0, 0, 0);

	private SensorManager mSensorManager;
	private Sensor mSensor;
	Context mContext;
    Panel miPanel;
    LinearLayout miLinear;


	/**
	 * Only sensor values are used; accuracy changes are ignored.
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Rotations 1 and 3 are landscape, where the accelerometer's X and Y axes swap relative to
		// the screen; in portrait X is negated so tilting right gives a positive value. Rotations 2
		// and 3 are the turned-over forms of 0 and 1, so both axes change sign.
		int rotacion = display.getRotation();
		// Example: rotation 3 gives signo -1 and takes the landscape branch, so cieloXAce becomes
		// -values[1] and cieloYAce becomes -values[0].
		float signo = (rotacion >= 2) ? -1 : 1;
		if (rotacion != 0 && rotacion != 2) {
			cieloXAce = signo * event.values[1];
			cieloYAce = signo * event.values[0];
		} else {
			cieloXAce = -signo * event.values[0];
			cieloYAce = signo * event.values[1];
		}
	}

    /**
     * onCreate uses this check to turn AdMob off and to skip building the Games client when Play
     * services can't be used.
     */
    private boolean servicioGoogleDisponible()
    {
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    }

	/**
	 * Prepares the next interstitial. If no ad is pending and both networks are enabled, it flips
	 * modeTAdmobFUnity, so each such call switches network. In Unity mode it only marks an ad
	 * ready and leaves the real readiness check to UnityAds.isReady at show time. In AdMob mode it
	 * requests an ad on the UI thread, and anuncioCargado turns true later, in onAdLoaded.
	 */
	public void cargarAnuncio()
	{

		Log.w("tag", "CARGAR ANUNCIO Mode="+game.modeTAdmobFUnity+"  Admob="+game.aAdmob+"  Unity="+game.aUnity+"  Cargado="+anuncioCargado);

		if (anuncioCargado==false && game.aAdmob && game.aUnity)
		{
			game.modeTAdmobFUnity=!game.modeTAdmobFUnity;
		}

		if (!game.modeTAdmobFUnity)
		{
			anuncioCargado=true;
			return;
		}

		// AdMob was never set up. It is switched off, and if Unity is enabled the call falls back
		// to Unity mode with an ad marked ready.
		if (mInterstitialAd==null)
        {
            game.aAdmob = false;
            if (game.aUnity)
            {
                anuncioCargado=true;
                game.modeTAdmobFUnity = false;
            }

            return;
        }

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Skips the request once the activity is destroyed or while it is hidden.
					if (haTerminado==false && AplicacionVisible)
					{
						engine.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								mInterstitialAd.loadAd(adRequestBuilder.build());
							}
						});
					}
				} catch (Exception exc)
				{
					Log.e("tag", exc.getMessage());
				}
			}
		});

	}




	/**
	 * Shows the pending interstitial from whichever network modeTAdmobFUnity selects, on the UI
	 * thread, and freezes the game first. The ad listeners unfreeze it when the ad closes,
	 * finishes or fails. Nothing is shown unless anuncioCargado is already true.
	 */
	public void mostrarAnuncio()
	{
		Log.w("tag", "MOSTRAR ANUNCIO Mode="+game.modeTAdmobFUnity+"  Admob="+game.aAdmob+"  Unity="+game.aUnity+"  Cargado="+anuncioCargado);
		if (!game.modeTAdmobFUnity)
        {
            /**
             *
             * UNITY
             *
             */
            runOnUiThread(new Runnable() {
                public void run()
                {
                    // Unity also needs its SDK to report the placement ready; if it doesn't,
                    // anuncioCargado stays true and a later call can try again.
                    if (UnityAds.isReady(getString(R.string.unityPlacementId)) && AplicacionVisible && haTerminado==false && anuncioCargado)
                    {
                        engine.gameFrozen = true;
                        anuncioCargado=false;
                        UnityAds.show(mActivity, getString(R.string.unityPlacementId));
                    }
                }
            });
        } else
        {
            /**
             *
             *
             * ADMOB
             *
             */

            if (mInterstitialAd==null)
            {
                // With no AdMob object, the pending flag is dropped and AdMob turned off. The next
                // cargarAnuncio then stops alternating and falls back to Unity if it is enabled.
                anuncioCargado=false;
                game.aAdmob = false;
                return;
            }


            runOnUiThread(new Runnable() {
                public void run()
                {
                    if (anuncioCargado)
                    {
                        // Cleared even when the ad proves not to be loaded, so only a new
                        // cargarAnuncio and onAdLoaded can make AdMob ready again.
                        anuncioCargado = false;
                        if (mInterstitialAd.isLoaded() && AplicacionVisible && haTerminado==false) {
                            engine.gameFrozen = true;
                            mInterstitialAd.show();
                        }

                    }
                }
            });
        }
	}

    /**
     * Leaves mInterstitialAd null when Play services are missing, and cargarAnuncio and
     * mostrarAnuncio treat that as AdMob being unavailable.
     */
    public void iniciarAnunciosAdmob()
    {
        if (servicioGoogleDisponible()) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.intersticial_id));

            adRequestBuilder=new AdRequest.Builder();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // May run any time after loadAd; mostrarAnuncio shows nothing until this has
                    // set the flag.
                    anuncioCargado=true;
                }

                @Override
                public void onAdClosed() {
                    // El anuncio se cerro, podemos continuar el juego.
                    engine.gameFrozen = false;
                }
            });
        }
    }

    /**
     * Stores this activity for UnityAds.show, starts the Unity SDK with the game id from
     * resources, and then commits gdpr.consent as false in Unity's metadata.
     */
    public void iniciarAnunciosUnity()
	{
        mActivity=this;
		UnityAdsListener listener = new UnityAdsListener();
		UnityAds.initialize(this, getString(R.string.unityGameId), listener, testMode);

		MetaData gdprMetaData = new MetaData(this);
		gdprMetaData.set("gdpr.consent", false);
		gdprMetaData.commit();
	}

	/**
	 * Boolean settings are stored under ajuste<id> and int settings under ajusteint<id>, so one id
	 * can hold one value of each kind without a clash. Example: setting 4 uses the keys ajuste4
	 * and ajusteint4.
	 */
	public String nombreAjuste(int idAjuste) {
		return "ajuste" + idAjuste;
	}

	/**
	 * preferences is assigned in onCreate, so these readers and writers need onCreate to have run.
	 */
	public boolean leerAjuste(int idAjuste, boolean valorDefecto) {
		return preferences.getBoolean(nombreAjuste(idAjuste), valorDefecto);
	}

	public void guardarAjuste(int idAjuste, boolean valor) {
		Editor editor = preferences.edit();
		editor.putBoolean(nombreAjuste(idAjuste), valor);
		// commit writes synchronously, so the value is stored by the time the call returns.
		editor.commit();
	}

	public String nombreAjusteInt(int idAjuste) {
		return "ajusteint" + idAjuste;
	}

	public int leerAjusteInt(int idAjuste, int valorDefecto) {
		return preferences.getInt(nombreAjusteInt(idAjuste), valorDefecto);
	}

	public void guardarAjusteInt(int idAjuste, int valor) {
		Editor editor = preferences.edit();
		editor.putInt(nombreAjusteInt(idAjuste), valor);
		editor.commit();
	}

	/**
	 * Every per-level record key starts from record<level>: the plain old score, n and c suffixes
	 * for the checked score, and a COM prefix for the completion flag. Example: level 3 uses
	 * record3, record3n, record3c and COMrecord3.
	 */
	public String nombreRecord(int nivel) {
		return "record" + nivel;
	}

	public String nombreEstrella(int nivel) {
		return "estrella" + nivel;
	}

	public boolean leerCompletado(int nivel) {
		return preferences.getBoolean("COM" + nombreRecord(nivel), false);
	}

	public int leerEstrella(int nivel) {
		return preferences.getInt(nombreEstrella(nivel), 0);
	}


	public void guardarCompletado(int nivel) {
		Editor editor = preferences.edit();
		editor.putBoolean("COM" + nombreRecord(nivel), true);
		editor.commit();
	}

	/**
	 * Keeps only the best star count; a value that is not greater than the stored one is ignored.
	 */
	public void guardarEstrella(int nivel, int valor) {
		if (leerEstrella(nivel) < valor) {
			Editor editor = preferences.edit();
			editor.putInt(nombreEstrella(nivel), valor);
			editor.commit();
		}
	}

	/**
	 * Unchecked best score per level, 0 when absent.
	 */
	public int leerRecord_old(int nivel) {
		return preferences.getInt(nombreRecord(nivel), 0);
	}

	public void guardarRecord_old(int nivel, int valor) {
		if (leerRecord_old(nivel) < valor) {
			Editor editor = preferences.edit();
			editor.putInt(nombreRecord(nivel), valor);
			editor.commit();
		}
	}

	/**
	 * Reads the encoded score and its check value. If the stored check differs from the one
	 * recomputed from the encoded value, it returns 0; otherwise it undoes the 3*score+7 encoding.
	 * Example: score 10 is stored as 37 with check 37%1023 - 37%113 + 23 = 23, and reading gives
	 * (37-7)/3 = 10. With no keys stored, both read 0, the expected check is 23, and the result is
	 * 0.
	 */
	public int leerRecord_seguro(int nivel) {
		int valor = preferences.getInt(nombreRecord(nivel) + "n", 0);
		int valorcrc = preferences.getInt(nombreRecord(nivel) + "c", 0);

		if (valorcrc != valor % 1023 - valor % 113 + 23)
			return 0;
		valor -= 7;
		return valor / 3;
	}

	/**
	 * Writes only a score higher than the current valid one. Because a missing or mismatched entry
	 * reads as 0, any positive score replaces it.
	 */
	public void guardarRecord_seguro(int nivel, int valor) {
		int record_codificado;
		int record = leerRecord_seguro(nivel);
		if (record < valor) {
			record_codificado = valor * 3 + 7;
			record = record_codificado % 1023 - record_codificado % 113 + 23;
			Editor editor = preferences.edit();
			editor.putInt(nombreRecord(nivel) + "n", record_codificado);
			editor.putInt(nombreRecord(nivel) + "c", record);
			editor.commit();
		}
	}

	/**
	 * Gold starts at 300 until first saved.
	 */
	public int leerOro() {
		return preferences.getInt("oro", 300);
	}

	public void guardarOro(int valor) {
		Editor editor = preferences.edit();
		editor.putInt("oro", valor);
		editor.commit();
	}

    /**
     * Reads, adds and writes back; a negative valor subtracts, and the result is stored as
     * computed.
     */
    public void sumarOro(int valor)
	{
		guardarOro(leerOro() + valor);
	}

    /**
     * Builds the view tree, measures the screen, and prepares the sound pool, accelerometer, ad
     * networks and Games client. The panel can only draw after onCreate returns, so everything set
     * here is ready when the first frame calls initGame.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* Calculamos densidad y tamaño totales de la pantalla */

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        miPanel = new Panel(this);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AnchoDevice = dm.widthPixels;
        AltoDevice = dm.heightPixels;
        miLinear = new LinearLayout(this);
        miLinear.setOrientation(LinearLayout.VERTICAL);
        // The panel is given the display's full pixel size.
        miLinear.addView(miPanel, AnchoDevice, AltoDevice);

        setContentView(miLinear);



		preferences = this.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);

        miLinear.setGravity(Gravity.BOTTOM);
		// Drawing happens in device pixels (scale 1), and resources are decoded for 240 dpi, so
		// every loaded bitmap is scaled to that density whatever the device's own.
		ScaleGraphicsDevice = 1.0f;
		EngineInDensity = 240;

		calculateScreenValues();

		// Inicializamos la cola de sonidos; la de una actividad anterior se libera
		if (sPool != null) sPool.release();
		// Up to MaxChannels sound streams play at the same time on the music stream.
		sPool = new SoundPool(MaxChannels, AudioManager.STREAM_MUSIC, 0);

		// Obtenemos un contexto y acceso al sensor del dispositivo
		mContext = this.getApplicationContext();
		display = ((WindowManager)
				mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		mSensorManager = (SensorManager)
				mContext.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		/**
		 * Addmob
		 */
		mInterstitialAd=null;

		// modeTAdmobFUnity true means AdMob and false means Unity. With only AdMob it is true,
		// with only Unity it is false, and with both a coin flip picks the first network.
		if (game.aAdmob)
		{
			game.modeTAdmobFUnity=true;
		}


		if (game.aUnity)
		{
			game.modeTAdmobFUnity=false;
		}


		if (game.aAdmob && game.aUnity)
		{
			if (Math.random()<0.5)
				game.modeTAdmobFUnity=true;
			else
				game.modeTAdmobFUnity=false;

		}

		// Without Play services AdMob is switched off and Unity mode forced, whether or not Unity
		// is enabled.
		if (servicioGoogleDisponible()==false)
		{
			game.aAdmob=false;
			game.modeTAdmobFUnity=false;
			Log.w("tag", "SERVICIOS GOOGLE NO DISPONIBLES!!!!!!!!!");
		}

		if (game.aUnity)
			iniciarAnunciosUnity();

        if (game.aAdmob)
            iniciarAnunciosAdmob();

		Log.w("tag", "INICIALIZACION Mode="+game.modeTAdmobFUnity+"  Admob="+game.aAdmob+"  Unity="+game.aUnity+"  Cargado="+anuncioCargado);



		/* Inicializamos el api de google games */
		mGoogleApiClient = null;

		if (servicioGoogleDisponible()) {
			// Only built here; it connects in onStart.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Connects each time the activity becomes visible, and onStop disconnects, so the
		// callbacks below run once per start.
		if (mGoogleApiClient!=null)
			mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient!=null)
			mGoogleApiClient.disconnect();
	}


	/**
	 * Starts at most one resolution at a time. Only the first automatic failure, or a failure
	 * after signInClicked, opens the sign-in flow, whose result returns to onActivityResult with
	 * RC_SIGN_IN. If BaseGameUtils can't start a resolution, the guard is lifted immediately.
	 */
	@Override public void onConnectionFailed(ConnectionResult connectionResult) {
		if (mResolvingConnectionFailure) {
			// already resolving
			return;
		}

		// if the sign-in button was clicked or if auto sign-in is enabled,
		// launch the sign-in flow
		if (mSignInClicked || mAutoStartSignInFlow) {       mAutoStartSignInFlow = false;       mSignInClicked = false;       mResolvingConnectionFailure = true;


			// Attempt to resolve the connection failure using BaseGameUtils.
			// The R.string.signin_other_error value should reference a generic
			// error string in your strings.xml file, such as "There was
			// an issue with sign in, please try again later."
			if (!BaseGameUtils.resolveConnectionFailure(this,
					mGoogleApiClient, connectionResult,
					RC_SIGN_IN, getString(R.string.signin_other_error))) {         mResolvingConnectionFailure = false;
			}     }
	}

	@Override
	public void onConnected(Bundle bundle) {
	}


	/**
	 * Reconnects immediately, whatever the cause code i.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		// Attempt to reconnect
		mGoogleApiClient.connect();
	}





	/**
	 * Marks the attempt as user-requested, so a failure opens the sign-in flow even after the
	 * automatic attempt has been used.
	 */
	public void signInClicked() {
		// start the sign-in flow
		if (mGoogleApiClient != null) {   mSignInClicked = true;   mGoogleApiClient.connect();
		}
	}

	/**
	 * Clears the user-request flag, so the next connection failure won't start sign-in by itself.
	 */
	public void signOutclicked() {
		// sign out.
		if (mGoogleApiClient != null) {   mSignInClicked = false;   Games.signOut(mGoogleApiClient);   mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Opens the leaderboard screen only while connected. onActivityResult acts only on RC_SIGN_IN
	 * and RC_SELECCINAR_FICHERO, so the results of request codes 1 and 2 are ignored.
	 */
	public void recordsGoogleGames()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent
							(mGoogleApiClient, getString(R.string.leaderboard_id), 1),
					1);
		}
	}

	public void logrosGoogleGames()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			startActivityForResult(Games.Achievements
					.getAchievementsIntent(mGoogleApiClient), 2);
		}
	}

	/**
	 * Dropped without notice when not connected.
	 */
	public void desbloqueaLogro(String identificador)
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Achievements
					.unlock(mGoogleApiClient, identificador);
		}
	}

	/**
	 * Dropped without notice when not connected; the score goes to the single leaderboard named in
	 * resources.
	 */
	public void subirRecord(int record)
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Leaderboards.submitScore(mGoogleApiClient,
					getString(R.string.leaderboard_id),
					record);
		}
	}





    @Override
    public void onDestroy ()
    {
        super.onDestroy();
		// Stops any ad load or show queued afterwards on the UI thread.
		haTerminado=true;
    }


	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		// Any sign-in result clears both flags; only a successful one is followed by a new
		// connect.
		if(request==RC_SIGN_IN)
		{
			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (response == RESULT_OK) {
				mGoogleApiClient.connect();
			}
		}
		// Reads at most 10000 characters from the chosen file or content address through the
		// content resolver; a file that can't be opened or read keeps the previous text.
		if(request==RC_SELECCINAR_FICHERO && response == RESULT_OK)
		{
            Uri uri = data.getData();
			try (InputStreamReader isr = new InputStreamReader(getContentResolver().openInputStream(uri)))
			{
				char[] entrada = new char[10000];
				int leidos = 0, n;
				// read may return fewer characters than asked for, so the loop runs until the
				// buffer is full or the stream ends, when read returns -1.
				while (leidos < entrada.length && (n = isr.read(entrada, leidos, entrada.length - leidos)) > 0)
					leidos += n;
				// Example: a 25000-character file yields its first 10000 characters, and an empty
				// file yields an empty string.
				ficheroTexto=new String(entrada, 0, leidos);
			}
        	catch(IOException ex)
			{
            	Log.e("tag","ERROR !!!!!!!!!!!!");
			}
        }


	}


	// Función para calcular valores tras un evento que cambie el tamaño de la pantalla
	private void calculateScreenValues() {
		// Example: a 1080x1920 screen at scale 1 gives a 1080x1920 virtual screen. Any area set
		// earlier by defineVirtualScreen is reset to the full screen with no offsets.
		AnchoVirtualScreen = (int) (AnchoDevice / ScaleGraphicsDevice);
		AltoVirtualScreen = (int) (AltoDevice / ScaleGraphicsDevice);
		AnchoVirtualScreenDefined = AnchoVirtualScreen;
		AltoVirtualScreenDefined = AltoVirtualScreen;
		DesplazamientoTrValueX = 0;
		DesplazamientoTrValueY = 0;
	}

    /**
     * A plain View used as the game surface. Each onDraw runs one frame and invalidates the view
     * again, so frames keep coming as fast as the UI thread redraws.
     */
    class Panel extends View {

        public Panel(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Creates the shared paints that every draw helper uses, before the first frame can
            // run.
            MiColor = new Paint();
            MiColor.setAntiAlias(true);
            MiColor.setTextSize(10);
            MiColor.setARGB(255, 255, 255, 255);
            FiltroSprite = new android.graphics.Paint();
            FiltroSprite.setAntiAlias(true);
            FiltroSprite.setARGB(255, 255, 255, 255);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // This frame's canvas becomes the drawing target again; setSpriteCanvas can redirect
            // drawing to a sprite until setDefaultCanvas restores it.
            engineDefaultCanvas = c;
            engineCanvas = engineDefaultCanvas;
            switch (AppState) {
                // The first frame only initialises the game, and drawing starts on the next one.
                case 0:
                    miJuego.initGame();
                    AppState = 1;
                    break;
                case 1:
                    game();
                    break;
            }
            Panel.this.invalidate();
        }

        private void game() {
            // While frozen (an ad is on screen) processGame is skipped, but onDraw still
            // invalidates, so play resumes as soon as the flag clears.
            if (gameFrozen)
                return;
            miJuego.processGame();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return miJuego.onTouch(event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            return miJuego.onTrackball(event);
        }



        /**
         * Records the new pixel size and recomputes the virtual screen values from it, holding the
         * holder's lock while doing so.
         */
        public void surfaceChanged (SurfaceHolder holder, int i1, int newWidth, int newHeight )
        {
            synchronized (holder)
            {
                AnchoDevice=newWidth;
                AltoDevice=newHeight;
                calculateScreenValues();
            }
        }




    }



	@Override
	protected void onPause() {
		super.onPause();
		AplicacionVisible = false;
		// Stops accelerometer updates while the activity is hidden; onResume registers again.
		mSensorManager.unregisterListener(this);
		// Music keeps playing silently, and onResume restores musicVolumenInterno.
		if (musicplaying)
			mPlayer.setVolume(0, 0);
	}

	@Override
	protected void onResume() {
		// Also resets game.mensajeErrorTiempo and has the game reload its fonts each time the
		// activity returns.
		super.onResume();
		AplicacionVisible = true;
		game.mensajeErrorTiempo=0;
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		if (musicplaying)
			mPlayer.setVolume(musicVolumenInterno, musicVolumenInterno);
        miJuego.cargarFuentes();
	}

	/**
	 * Sets a Pad flag here together with the matching game.ir flag, and onKeyUp clears the same
	 * pair, so a key counts as held between the two events. Keys not listed return false, marking
	 * them unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean b = false;
		switch (keyCode) {
	    case KeyEvent.KEYCODE_MENU:
            KeyMENU=true;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			PadDOWN = true;
			game.irAba = true;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			PadUP = true;
			game.irArr = true;
			b = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// On the menu back exits immediately; in any other state the player is asked first.
			if (game.estadoJuego==game.EstadoJuegoMenu1)
			{
				salirse();
			} else
        	{
        		dialogoSalirse();
        	}
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		// Gamepad A and Y act as centre, X as left and B as right.
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_Y:
			PadCENTER = true;
			game.irDis = true;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_BUTTON_X:
			PadLEFT = true;
			game.irIzq = true;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_BUTTON_B:
			PadRIGHT = true;
			game.irDer = true;
			b = true;
			break;
		}
		return b;
	}

	/**
	 * Back has no case here, so its release returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean b = false;
		switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            KeyMENU=false;
            b = true;
            break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			PadDOWN = false;
			game.irAba = false;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			PadUP = false;
			game.irArr = false;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_Y:
			PadCENTER = false;
			game.irDis = false;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_BUTTON_X:
			PadLEFT = false;
			game.irIzq = false;
			b = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_BUTTON_B:
			PadRIGHT = false;
			game.irDer = false;
			b = true;
			break;
		}
		return b;
	}


	/**
	 * Stops the music and runs the game's two finishing steps in order, then disconnects Games and
	 * closes the activity.
	 */
	private void salirse()
	{
		stopMusic();
	    miJuego.finishGame(); 
		miJuego.despuesDeFinishGame();
		
		if (mGoogleApiClient!=null)   mGoogleApiClient.disconnect();
		finish();
	}






	/**
	 * Sets AplicacionVisible false while the dialog is open, so no ad is requested or shown over
	 * it. Yes asks the game to return to the main menu through game.ordenIrMenu1 rather than
	 * closing the app, and both buttons restore visibility. The dialog can't be cancelled, so one
	 * of the two buttons must be pressed.
	 */
	public void dialogoSalirse()
	{
		AplicacionVisible = false;
		AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
		 mensaje.setMessage(getString(R.string.salir))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.salirSi), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   AplicacionVisible = true;
		        	   game.ordenIrMenu1=true;
		           }
		       })
		       .setNegativeButton(getString(R.string.salirNo), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                AplicacionVisible = true;
		                dialog.cancel();
		           }
		       });
		 	AlertDialog alt=mensaje.create();
	        alt.show();
	}
	
	/**
	 * Opens a picker for openable plain-text content; onActivityResult reads the chosen item.
	 */
	public void seleccionarFicheroTexto()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("text/plain");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, RC_SELECCINAR_FICHERO);
	}

	public long currentTime () {
		return System.currentTimeMillis();
	}

	/**
	 * Requests a collection first, then reports the free bytes inside the heap currently
	 * allocated, not the room left up to the heap limit.
	 */
	public long freeMemoryAvailable () {
		Runtime.getRuntime().gc();
		return Runtime.getRuntime().freeMemory();
    }
	
	public int pathX(int x1, int y1, int x2, int y2, int velocity) {
		int d1 = Math.abs(x1 - x2), d2 = Math.abs(y1 - y2);
		// Step along X toward the target, scaled so the longer axis moves at about velocity. The
		// +1 avoids dividing by zero when the points coincide. Example: from (0,0) to (10,5) at
		// velocity 11 gives 10*11/11 = 10.
		int vx = (d1 * velocity) / (((d1 > d2) ? d1 : d2) + 1);
		return ((x1 < x2) ? vx : -vx);
	}

	/**
	 * Y counterpart of pathX. Example: from (0,0) to (10,5) at velocity 11 it gives 5*11/11 = 5,
	 * so together with pathX the step (10,5) follows the line. Integer division truncates, so
	 * short moves at low velocity can give 0.
	 */
	public int pathY(int x1, int y1, int x2, int y2, int velocity) {
		int d1 = Math.abs(x1 - x2), d2 = Math.abs(y1 - y2);
		int d = ((d1 > d2) ? d1 : d2) + 1;
		return ((y1 < y2) ? (d2 * velocity) / d : -(d2 * velocity) / d);
	}

	/**
	 * Float version that adds 0.1 instead of 1, so the step comes closer to velocity. Example:
	 * from (0,0) to (10,0) at velocity 2 it gives 20/10.1, about 1.98.
	 */
	public float pathX(float x1, float y1, float x2, float y2, float velocity) {
		float d1 = Math.abs(x1 - x2), d2 = Math.abs(y1 - y2);
		return ((x1 < x2) ? (d1 * velocity) / (((d1 > d2) ? d1 : d2) + 0.1f)
				: -(d1 * velocity) / (((d1 > d2) ? d1 : d2) + 0.1f));
	}

	/**
	 * Example: from (0,0) to (0,-4) at velocity 1 it gives -(4*1)/4.1, about -0.976.
	 */
	public float pathY(float x1, float y1, float x2, float y2, float velocity) {
		float d1 = Math.abs(x1 - x2), d2 = Math.abs(y1 - y2);
		return ((y1 < y2) ? (d2 * velocity) / (((d1 > d2) ? d1 : d2) + 0.1f)
				: -(d2 * velocity) / (((d1 > d2) ? d1 : d2) + 0.1f));
	}

	/**
	 * Opens a share chooser with subject and body; no recipient is set.
	 */
	public void enviarEmail(String titulo, String texto) {
		    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("text/plain");
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titulo);
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, texto);
		    this.startActivity(Intent.createChooser(emailIntent, "Send Quote"));
	}
	
	public void setDefaultCanvas(Canvas c) {
		// Sends later draws back to the frame's own canvas after setSpriteCanvas.
		engineCanvas = engineDefaultCanvas;
	}

	/**
	 * Redirects drawing into the bitmap of sprite spriteID, which must be mutable, such as one
	 * made by createSprite. Returns false if the Canvas can't be built, for example for an
	 * immutable bitmap, an empty slot or an out-of-range id.
	 */
	public boolean setSpriteCanvas(int spriteID) {
            try {
                    engineCanvas = new Canvas (Sprites[spriteID]);					
                    return true;
            }
            catch (Exception exc) {
	            return false;
            }
	}

	/**
	 * Narrows the current target's clip to the rectangle; the canvas isn't saved here, so this
	 * call leaves no way to undo the clip.
	 */
	public void setClip(int x1, int y1, int x2, int y2) {
		RectF recf = new RectF(x1, y1, x2, y2);
		engineCanvas.clipRect(recf);
	}

	/**
	 * Maps a virtual x to device pixels by scaling first and then adding the offset. Example: with
	 * scale 1.5 and offset 60, x=100 gives 150+60 = 210.
	 */
	public int trValueX(int value) {
		return ((int) (value * ScaleGraphicsDevice)) + DesplazamientoTrValueX;
	}

	public int trValueY(int value) {
		return ((int) (value * ScaleGraphicsDevice)) + DesplazamientoTrValueY;
	}

	/**
	 * Scales a length without any offset, for sizes and distances.
	 */
	public int trValue(int value) {
		return ((int) (value * ScaleGraphicsDevice));
	}

	/**
	 * Recycles any bitmap in the slot, then makes a blank mutable ARGB_8888 one. Returns false on
	 * an exception such as an id outside 0..MaxSprites-1 or a zero size.
	 */
	public boolean createSprite(int id, int width, int height) {
		try {
			removeSprite(id);
			Sprites[id] = android.graphics.Bitmap.createBitmap(width, height,
					android.graphics.Bitmap.Config.ARGB_8888);
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * Fills the slots id to id+cantidad-1 and stops at the first failure, leaving the slots made
	 * before it in place.
	 */
	public boolean createSprites(int id, int cantidad, int width, int height) {
		int i;
		for (i = 0; i < cantidad; i++)
			if (createSprite(id + i, width, height) == false)
				return false;
		return true;
	}

	/**
	 * Recycles the slot's bitmap but keeps the reference. An empty slot throws inside and returns
	 * false, which createSprite and the load methods ignore.
	 */
	public boolean removeSprite(int id) {
		try {
			if (Sprites[id].isRecycled() == false)
				Sprites[id].recycle();
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * Throws for an empty slot, since the exception isn't caught.
	 */
	public int getSpriteWidth(int id) {
		return Sprites[id].getWidth();
	}

	public int getSpriteHeight(int id) {
		return Sprites[id].getHeight();
	}

    /* FUNCIONES PARA GRAFICOS */
	
	public boolean loadSprite4444(int id, int PictureID) {
            // Decodes scaled to EngineInDensity and asks the decoder for 16-bit ARGB_4444 pixels
            // instead of the default format.
            try {
                    removeSprite(id);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = EngineInDensity;
                    options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_4444;
                    Sprites[id] = BitmapFactory.decodeResource(getResources(),
                                    PictureID, options);					
                    return true;
            }
            catch (Exception exc) {
	            return false;
            }
	}
	

    public boolean loadSprite(int id, int PictureID) {
        try {
            // The resource is scaled from its own density bucket to EngineInDensity while
            // decoding.
            removeSprite(id);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = EngineInDensity;
            Sprites[id] = BitmapFactory.decodeResource(getResources(),
                    PictureID, options);
            return true;
        } catch (Exception exc) {
            return false;
        }
    }
    
    public boolean loadScaledSprite(int id, int PictureID, int scale) {
        try {
            removeSprite(id);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize shrinks the decoded image; for example, scale 2 roughly halves both
            // dimensions.
            options.inSampleSize = scale;
            options.inTargetDensity = EngineInDensity;
            Sprites[id] = BitmapFactory.decodeResource(getResources(),
                    PictureID, options);					
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Splits a sheet of frames stacked top to bottom into cantidad sprites stored from id upward.
     * Frame height stays a float and each offset is truncated, so rounding error doesn't build up.
     * Example: a 100-pixel-high sheet in 3 frames gives frames at y 0, 33 and 66, each 33 high.
     */
    public boolean loadSpritesVertical(int id, int cantidad, int PictureID)
	{
		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTargetDensity = EngineInDensity;
			Strips[contadorStrips] = BitmapFactory.decodeResource(
					getResources(), PictureID, options);
            int sw = Strips[contadorStrips].getWidth();
            float py = 0;
            float th = ((float) Strips[contadorStrips].getHeight()) / cantidad;
			for (int id2 = id; id2 < id + cantidad; id2++) {
				removeSprite(id2);
                Sprites[id2] = Bitmap.createBitmap(Strips[contadorStrips], 0,
                        (int)py, sw, (int)th);
                py += th;
			}
			contadorStrips++;
			return true;
		} catch (Exception exc) {
			return false;
		}
	}
    
    
    /**
     * Same split along x. Example: a 90-pixel-wide sheet in 4 frames gives 22-pixel frames at x 0,
     * 22, 45 and 67. If a call fails partway, the frames already cut stay replaced and
     * contadorStrips doesn't advance.
     */
    public boolean loadSpritesHorizontal(int id, int cantidad, int PictureID)
	{
		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTargetDensity = EngineInDensity;
			Strips[contadorStrips] = BitmapFactory.decodeResource(
					getResources(), PictureID, options);
			int sw = Strips[contadorStrips].getWidth();
			int sh = Strips[contadorStrips].getHeight();
			float px = 0;
			float sw2 = ((float) Strips[contadorStrips].getWidth())
					/ cantidad;
			for (int id2=id;id2<id+cantidad;id2++)
			{
				removeSprite(id2);
                Sprites[id2] = Bitmap.createBitmap(Strips[contadorStrips], (int) px,
                        0, (int) sw2, sh);
                px += sw2;
			}

			contadorStrips++;
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

    /**
     * Draws with the sprite's top-left at x,y in device pixels, using FiltroSprite's filter and
     * alpha.
     */
    public void drawSprite(int id, int x, int y) {
        engineCanvas.drawBitmap(Sprites[id], x, y, FiltroSprite);
    }

	/**
	 * Example: a 40x20 sprite drawn with POS_CENTER at (100,100) starts at (80,90). An unknown
	 * anchor draws as POS_UP_LEFT.
	 */
	public void drawSprite(int id, int x, int y, int anchor) {
		switch (anchor) {
		case POS_UP_LEFT:
			break;
		case POS_UP_RIGHT:
			x -= Sprites[id].getWidth();
			break;
		case POS_DOWN_LEFT:
			y -= Sprites[id].getHeight();
			break;
		case POS_DOWN_RIGHT:
			x -= Sprites[id].getWidth();
			y -= Sprites[id].getHeight();
			break;
		case POS_CENTER:
			x -= Sprites[id].getWidth()/2;
			y -= Sprites[id].getHeight()/2;
			break;
		case POS_UP_CENTER:
			x -= Sprites[id].getWidth()/2;
			break;
		case POS_DOWN_CENTER:
			x -= Sprites[id].getWidth()/2;
			y -= Sprites[id].getHeight();
			break;
		}
		drawSprite(id, x, y);
	}

	/**
	 * Converts virtual coordinates with trValueX and trValueY, while the anchor offsets use the
	 * sprite's pixel size.
	 */
	public void drawSpriteTrOld(int id, int x, int y, int anchor)
	{
		drawSprite(id, trValueX(x), trValueY(y), anchor);
	}

	/**
	 * Stretches the whole sprite to fill the rectangle from (x1,y1) to (x2,y2).
	 */
	public void drawScaledSprite(int id, int x1, int y1, int x2, int y2) {
        Rect srcRect = new Rect(x1, y1, x2, y2);
        engineCanvas.drawBitmap(Sprites[id], null, srcRect, FiltroSprite);
	}

	public void drawScaledSpriteTrOld(int id, int x1, int y1, int x2, int y2) {
		drawScaledSprite(id, trValueX(x1), trValueY(y1), trValueX(x2),
				trValueY(y2));
	}

	public void draw3DSpriteTrOld(int id, int x1, int y1, float xa, float ya,
			float za, float xf, float yf, float nxa, float nya) {
		draw3DSpriteComplex(id, trValueX(x1), trValueY(y1), xa, ya, za, xf, yf,
				nxa, nya);
	}
	
	public void drawSpriteBitmap(Bitmap px, int x, int y) {
            engineCanvas.drawBitmap(px, x, y, FiltroSprite);
        }

	/**
	 * Applies, in order: move the pivot (nxa and nya as fractions of the bitmap size) to the
	 * origin, rotate in 3D by the camera angles in degrees, scale by xf and yf, then move to
	 * (x1,y1). Example: nxa=nya=0.5 rotates and scales about the centre, which lands on (x1,y1).
	 * save and restore leave the camera unrotated afterwards.
	 */
	public void draw3DSpriteComplexBitmap(Bitmap px, int x1, int y1,
			float xa, float ya, float za, float xf, float yf, float nxa,
			float nya) {
		int tx = px.getWidth(), ty = px.getHeight();

		mCamera.save();
		mCamera.rotateX(xa);
		mCamera.rotateY(ya);
		mCamera.rotateZ(za);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		mMatrix.preTranslate(-((int) (nxa * tx)), -((int) (nya * ty)));
		mMatrix.postScale(xf, yf);
		mMatrix.postTranslate(x1, y1);
		engineCanvas.drawBitmap(px, mMatrix, engine.FiltroSprite);
	}

	/**
	 * Same transform as draw3DSpriteComplexBitmap, taking the bitmap from a sprite slot.
	 */
	public void draw3DSpriteComplex(int id, int x1, int y1, float xa, float ya,
			float za, float xf, float yf, float nxa, float nya) {
		int tx = Sprites[id].getWidth(), ty = Sprites[id].getHeight();

		mCamera.save();
		mCamera.rotateX(xa);
		mCamera.rotateY(ya);
		mCamera.rotateZ(za);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		mMatrix.preTranslate(-((int) (nxa * tx)), -((int) (nya * ty)));
		mMatrix.postScale(xf, yf);
		mMatrix.postTranslate(x1, y1);
		engineCanvas.drawBitmap(Sprites[id], mMatrix, engine.FiltroSprite);
	}

    /**
     * Skips rotation and takes the camera's current, unrotated matrix, so only the pivot, scale
     * and position apply.
     */
    public void draw3DSpriteFastBitmap(Bitmap px, int x1, int y1, float xf, float yf,
                                 float nxa,
                                 float nya) {
        int tx = px.getWidth(), ty = px.getHeight();

        mCamera.getMatrix(mMatrix);

        mMatrix.preTranslate(-((int) (nxa * tx)), -((int) (nya * ty)));
        mMatrix.postScale(xf, yf);
        mMatrix.postTranslate(x1, y1);
        engineCanvas.drawBitmap(px, mMatrix, engine.FiltroSprite);
    }

    /**
     * Copies the source rectangle (right and bottom exclusive) into the destination rectangle,
     * scaling when the sizes differ.
     */
    public void drawBitmapArea(Bitmap px, int x_src, int y_src, int x_src2,
			int y_src2, int x_dest, int y_dest, int x_dest2, int y_dest2) {
		origenRect.set(x_src, y_src, x_src2, y_src2);
		destinoRect.set(x_dest, y_dest, x_dest2, y_dest2);
		engineCanvas.drawBitmap(px, origenRect, destinoRect,
				engine.FiltroSprite);
	}

    public void draw3DSpriteFast(int id, int x1, int y1, float xf, float yf,
                                 float nxa,
                                 float nya) {
        int tx = Sprites[id].getWidth(), ty = Sprites[id].getHeight();

        mCamera.getMatrix(mMatrix);

        mMatrix.preTranslate(-((int) (nxa * tx)), -((int) (nya * ty)));
        mMatrix.postScale(xf, yf);
        mMatrix.postTranslate(x1, y1);
        engineCanvas.drawBitmap(Sprites[id], mMatrix, engine.FiltroSprite);
    }

	public void setColor(int a, int r, int g, int b) {
		alphaGlobal = a;
		rGlobal = r;
		gGlobal = g;
		bGlobal = b;
		MiColor.setARGB(a, r, g, b);
	}

	/**
	 * Unpacks a 0xAARRGGBB int. Example: 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
	 */
	public void setColor(int color) {
		int a, r, g, b;

		a = (color >> 24) & 0xFF;
		r = (color >> 16) & 0xFF;
		g = (color >> 8) & 0xFF;
		b = (color) & 0xFF;

		alphaGlobal = a;
		rGlobal = r;
		gGlobal = g;
		bGlobal = b;
		MiColor.setARGB(a, r, g, b);
	}

    /**
     * Packs each colour as 0xRRGGBB. The first colour multiplies every sprite channel (255 keeps
     * it unchanged) and the second is added. Example: multiply 255,128,128 with add 0,0,0 about
     * halves green and blue.
     */
    public void setColorFilterMulAdd(int c1r, int c1g, int c1b, int c2r, int c2g, int c2b)
    {

        FiltroSprite.setColorFilter(new LightingColorFilter(c1r * 65536 + c1g * 256 + c1b, c2r * 65536 + c2g * 256 + c2b));
    }

    public void setColorFilterMulAdd(int c1, int c2)
    {
        FiltroSprite.setColorFilter(new LightingColorFilter(c1,c2));
    }

    /**
     * Applies to every later sprite draw until changed again.
     */
    public void setAlpha(int a)
    {
        FiltroSprite.setAlpha(a);
    }

    /**
     * Removes the colour filter but keeps the alpha set through setAlpha.
     */
    public void resetColorFilterMulAdd()
    {
        FiltroSprite.setColorFilter(null);
    }

	public void setAntialias(boolean state) {
		MiColor.setAntiAlias(state);
	}

	public void drawLinea(int x1, int y1, int x2, int y2) {
		engineCanvas.drawLine(x1, y1, x2, y2, MiColor);
	}

	public void drawLineaTr(int x1, int y1, int x2, int y2) {
		int x_1 = trValueX(x1), y_1 = trValueY(y1), x_2 = trValueX(x2), y_2 = trValueY(y2);

		engineCanvas.drawLine(x_1, y_1, x_2, y_2, MiColor);
	}

	public void fillArea(int x1, int y1, int x2, int y2) {
		engineCanvas.drawRect(x1, y1, x2, y2, MiColor);
	}

    public void clear()
    {
        /* Borramos el canvas */
        Paint clearPaint = new Paint();
        // CLEAR mode makes every pixel inside the current clip transparent, including a sprite
        // bitmap chosen through setSpriteCanvas.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        engineCanvas.drawPaint(clearPaint);
    }

	public void circle(float x, float y, float radio) {
		engineCanvas.drawCircle(x, y, radio, MiColor);
	}


	public void fillAreaTr(int x1, int y1, int x2, int y2) {
		int x_1 = trValueX(x1), x_2 = trValueX(x2), y_1 = trValueY(y1), y_2 = trValueY(y2);

		engineCanvas.drawRect(x_1, y_1, x_2, y_2, MiColor);
	}

	/**
	 * Centres a width x height play area in the virtual screen; the offsets are half the spare
	 * virtual space, converted to pixels. Example: an 800-high virtual screen and a 720-high area
	 * give a Y offset of 40, so trValueY(0) is 40.
	 */
	public void defineVirtualScreen(int width, int height) {
		DesplazamientoTrValueX = trValue((AnchoVirtualScreen - width) / 2);
		DesplazamientoTrValueY = trValue((AltoVirtualScreen - height) / 2);
		AnchoVirtualScreenDefined = width;
		AltoVirtualScreenDefined = height;
	}

	/**
	 * Paints the margins outside the defined area with the current MiColor; the bottom and right
	 * bars start one pixel inside the mirrored offset. Example: a Y offset of 40 on an 800-high
	 * screen fills rows 0 to 40 and 759 to 800.
	 */
	public void clearLimits() {
		if (DesplazamientoTrValueY > 0) {
			fillArea(0, 0, AnchoDevice, DesplazamientoTrValueY);
			fillArea(
					0,
					AltoDevice - DesplazamientoTrValueY - 1,
					AnchoDevice,
					AltoDevice);
		}
		if (DesplazamientoTrValueX > 0) {
			fillArea(0, 0, DesplazamientoTrValueX, AltoDevice);
			fillArea(
					AnchoDevice - DesplazamientoTrValueX - 1,
					0,
					AnchoDevice,
					AltoDevice);
		}
	}

	public void setText(int tamagno) {
		// Size is in pixels and isn't scaled by trValue; lastTextSize keeps a copy for other code.
		MiColor.setTextSize(tamagno);
		lastTextSize = tamagno;

	}

	public void setTextScaleX(float escala) {
		MiColor.setTextScaleX(escala);
	}

	/**
	 * Only POS_UP_LEFT, POS_UP_RIGHT and POS_UP_CENTER change the alignment; other values are
	 * stored but leave the previous alignment.
	 */
	public void setTextAlign(int alineacion) {
		anchorGlobal = alineacion;
		switch (alineacion) {
		case POS_UP_CENTER:
			MiColor.setTextAlign(Paint.Align.CENTER);
			break;
		case POS_UP_LEFT:
			MiColor.setTextAlign(Paint.Align.LEFT);
			break;
		case POS_UP_RIGHT:
			MiColor.setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}

	public int getTextWidth(String text) {
		// Depends on the current size and horizontal scale; alignment doesn't change the width.
		return (int) (MiColor.measureText(text));
	}

	public void drawText(String text, int x, int y) {
		engineCanvas.drawText(text, x, y, MiColor);
	}

	public void drawText(String text, int x, int y, int alineacion) {
		// Changes the alignment only for this draw and restores the previous anchor afterwards.
		int backup = anchorGlobal;
		setTextAlign(alineacion);
		drawText(text, x, y);
		setTextAlign(backup);
	}

	public void drawTextTr(String text, int x, int y) {
		drawText(text, trValueX(x), trValueY(y));
	}

	public void drawTextTr(String text, int x, int y, int alineacion) {
		drawText(text, trValueX(x), trValueY(y), alineacion);
	}

	public void drawShadowedText(String text, int x, int y,
			int offset, int col) {
		// setColor(col) overwrites the saved colour, so it is copied first. The text is drawn in
		// col, shifted by offset to the right and down, and then in the original colour on top.
		int alphaGuardado = alphaGlobal, rGuardado = rGlobal, gGuardado = gGlobal, bGuardado = bGlobal;

		setColor(col);

		engineCanvas.drawText(text, x + offset, y + offset, MiColor);
		setColor(alphaGuardado, rGuardado, gGuardado, bGuardado);
		engineCanvas.drawText(text, x, y, MiColor);
	}

	public void drawShadowedText(String text, int x, int y,
			int alineacion, int offset, int col) {
		int backup = anchorGlobal;
		setTextAlign(alineacion);
		drawShadowedText(text, x, y, offset, col);
		setTextAlign(backup);
	}

	public void drawShadowedTextTr(String text, int x, int y,
			int offset, int col) {
		// The offset is scaled with trValue, but col is used unchanged.
		drawShadowedText(text, trValueX(x), trValueY(y),
				trValue(offset), col);
	}

	public void drawShadowedTextTr(String text, int x, int y,
			int alineacion, int offset, int col) {
		int backup = anchorGlobal;
		setTextAlign(alineacion);
		drawShadowedTextTr(text, x, y, offset, col);
		setTextAlign(backup);
	}

	public void drawOutlinedText(String text, int x, int y,
			int offset, int col) {

		// Stamps the text in col at the eight surrounding offsets (sides and corners), then draws
		// it in the original colour in the middle, giving an outline about offset pixels thick.
		int alphaGuardado = alphaGlobal, rGuardado = rGlobal, gGuardado = gGlobal, bGuardado = bGlobal;
		setColor(col);
		engineCanvas.drawText(text, x + offset, y, MiColor);
		engineCanvas.drawText(text, x - offset, y, MiColor);
		engineCanvas.drawText(text, x, y + offset, MiColor);
		engineCanvas.drawText(text, x, y - offset, MiColor);
		engineCanvas.drawText(text, x + offset, y + offset, MiColor);
		engineCanvas.drawText(text, x - offset, y - offset, MiColor);
		engineCanvas.drawText(text, x - offset, y + offset, MiColor);
		engineCanvas.drawText(text, x + offset, y - offset, MiColor);
		setColor(alphaGuardado, rGuardado, gGuardado, bGuardado);
		engineCanvas.drawText(text, x, y, MiColor);
	}

	public void drawOutlinedText(String text, int x, int y,
			int alineacion, int offset, int col) {
		int backup = anchorGlobal;
		setTextAlign(alineacion);
		drawOutlinedText(text, x, y, offset, col);
		setTextAlign(backup);
	}

	public void drawOutlinedTextTr(String text, int x, int y,
			int offset, int col) {
		drawOutlinedText(text, trValueX(x), trValueY(y),
				trValue(offset), col);
	}

	public void drawOutlinedTextTr(String text, int x, int y,
			int alineacion, int offset, int col) {
		int backup = anchorGlobal;
		setTextAlign(alineacion);
		drawOutlinedTextTr(text, x, y, offset, col);
		setTextAlign(backup);
	}

	public boolean loadSound(int id, int SoundID) {
		try {
			// SoundPool loads asynchronously, so a playSound straight after this may stay silent
			// until loading ends.
			Sound[id] = sPool.load(getBaseContext(), SoundID, 1);
			return true;
		} catch (Exception exc) {
			return false;
		}
	}
	
	public boolean loadMusic(int id, int SoundID) {
		try {
			// Stores only the resource id; playMusic opens the resource.
			Music[id] = SoundID;
			return true;
		} catch (Exception exc) {
			return false;
		}
	}
	
	public void playSound(int id, float pan) {
		// pan is used as both the left and right volume (0 to 1), so it sets loudness rather than
		// balance. The sound plays once at priority 1 and normal rate.
		sPool.play(Sound[id], pan, pan, 1, 0, 1f);
	}

	public void playMusic(int id, boolean repeat, float pan) {
		// The previous player is stopped and released before a new one is created.
		if (musicplaying) mPlayer.stop();
		if (mPlayer != null) mPlayer.release();
	    // MediaPlayer.create returns a prepared player, so start can follow directly; pan becomes
	    // both channel volumes and is kept for onResume.
	    mPlayer = MediaPlayer.create(getBaseContext(), Music[id]);	
	    musicVolumenInterno=pan;
	    mPlayer.setVolume(pan, pan);
	    mPlayer.setLooping(repeat);
	    mPlayer.start();
	    musicplaying=true;
	}

    public void stopSound() {

	}

    /**
     * The player is stopped but not released; playMusic releases it before creating the next one.
     */
    public void stopMusic() {
        if (musicplaying) mPlayer.stop();
        musicplaying=false;
	}

	public void removeSound(int id) {
		// Forgets the sample id without unloading it from the SoundPool.
		Sound[id] = 0;
	}

	public void removeMusic(int id) {
		Music[id] = 0;
	}

    /**
     * Only finish and error act: both unfreeze the game that mostrarAnuncio froze before showing
     * the Unity ad.
     */
    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String zoneId) {

        }

        @Override
        public void onUnityAdsStart(String zoneId) {

        }

        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {

                engine.gameFrozen = false;

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

                engine.gameFrozen = false;

        }

    }






}
