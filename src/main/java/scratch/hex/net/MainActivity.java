/*
 * Runs a scratch-to-reveal drawing screen: a cover image fills the display, and finger strokes
 * paint the selected style image onto it through a bitmap shader, with a content grid, a swatch
 * bar and a button menu around it. Startup goes from onCreate, through an optional story pager and
 * storage permission, to postInit, which loads the content list, builds the ScratchView and both
 * grids and picks a random content. ViewControl switches visible views, BrushControl holds the
 * content and brush indices and stroke sizing, RatingSys stores likes, and SurfControl buffers
 * usage records and sends them in batches. Per-image flags, ratings, the story flag and the random
 * order live in one SharedPreferences file behind the db helpers, and a background loop redraws
 * the surface every REDRAW_REFRESH_RATE ms.
 */
package scratch.hex.net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import aux.hex.net.APKExpansionSupport;
import aux.hex.net.Particle;
import aux.hex.net.TwoWayAdapterView;
import aux.hex.net.TwoWayGridView;
import aux.hex.net.ZipResourceFile;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Keeps all screen state in fields shared by the inner classes, which read each other directly
 * through them. Because of that, bctrl, vctrl, ratingSys and allContents must exist before
 * ScratchView is constructed in postInit, and menuButtonsLower exists only after that constructor
 * has run.
 */
public class MainActivity extends FragmentActivity {

    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 1000;
    private static final float SHAKE_THRESHOLD = 13.25f;
    /**
     * Name of the single SharedPreferences file behind every dbread and dbwrite helper, so stored
     * flags, ratings, the user id and the random content order all share one key space.
     */
    public static final String SH_PREF = "shadowprefs";
    public float DIM_UPPERBUTTONS;
    SurfControl surfctrl;
    private HalalControl halalControl;
    BrushControl bctrl;
    /**
     * Display metrics used for layout and bitmap sizes; the code uses dpWidth and dpHeight as the
     * target bitmap size and aspectRatio as height divided by width.
     */
    Jutil.AllDisplayMetrics ADM;
    StyleImageAdapter styleImageAdapter;
    ViewControl vctrl;
    LinearLayout containerLayout;
    ScratchView sv;
    private ContentImageAdapter contentImageAdapter;
    private GridView contentImageGridView;
    private LinearLayout styleGridContainer;
    private TwoWayGridView styleImageGridView;
    private float DIM_EMPTYSPACEUPPER;
    private int SIZE_STYLETHUMB;
    private ArrayList<Jutil.FriendlyButton> menuButtonsUpper;
    private ArrayList<Jutil.FriendlyButton> menuButtonsLower;
    private int[] upperbutton_x;
    private int[] lowerbutton_x;
    /**
     * Extra shrink factor that autoCropScaleBitmap applies only when USE_BITMAP_SCALING is on; at
     * 1.0 bitmaps keep the display size.
     */
    private float downscalefract = 1.0f;
    /**
     * Time of the last rendered frame; the render thread in surfaceCreated measures the wait for
     * the next frame from it.
     */
    private long lastImgRefreshTime = Jutil.getTimeMs();
    private long mLastShakeTime;
    private SensorManager mSensorMgr;
    /**
     * Content codes in display order, one per line of the content list; a position in this list is
     * the contentIdx used everywhere else, including in file and preference names.
     */
    private ArrayList<String> allContents;
    private RatingSys ratingSys;
    /**
     * Only logs the operator and data extras of local broadcasts sent with the action
     * "MainActivity"; onCreate registers it and onDestroy unregisters it.
     */
    private BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String operator = intent.getStringExtra("operator");
            String data = intent.getStringExtra("data");
            log2("Incoming Broadcast, Op: " + operator + ", data: " + data);
        }
    };
    /**
     * Frame interval in ms for the render loop and the particle timer; 20 ms caps drawing at about
     * 50 frames per second.
     */
    private int REDRAW_REFRESH_RATE = 20;
    /**
     * Feature flags; releaseHalal overwrites all of these at the start of onCreate, so the values
     * set there are the ones the app runs with.
     */
    Boolean USE_SHADERS = true;
    Boolean USE_ZOOMING=true;
    Boolean USE_HALALCONTROL = false;
    Boolean USE_BLENDERS = false;
    Boolean USE_BLENDER_BRUSH = false;
    Boolean USE_AUTOHIDER = false;
    Boolean USE_BITMAP_SCALING=false;
    Boolean USE_TRI_BLENDERS = false;
    Boolean USE_COLORFILTERS = false;
    Boolean USE_MASKER = false;
    Boolean USE_MOSAICER = false;
    Boolean USE_RANDOMORDERCONTENT = false;
    Boolean USE_FORCESTORYEVERYTIME =false;
    Boolean USE_EXPANSION_APK = true;
    /**
     * Version code passed to the expansion file lookup; initContentList opens the zip registered
     * for this code.
     */
    int EXPANSION_APK_VERSION_CODE = 88;
    Boolean permissionAsked = false;
    /**
     * Share of the screen height given to the swatch bar; the drawing area gets the remaining 0.87
     * while the bar shows.
     */
    float STYLEIMAGE_YRATIO = 0.13f;
    /**
     * Open expansion zip; with USE_EXPANSION_APK on, every image, swatch and brush list read goes
     * through it, so initContentList must set it before any of those reads.
     */
    ZipResourceFile expansionFilePointer;
    private int storyStage = 0;
    private int NMB_UPPERBUTTONS = 4;
    private int NMB_LOWERBUTTONS = 2;
    /**
     * Passed to Jutil.getButtonPositions together with the button count and the screen width to
     * get the x positions of the menu buttons.
     */
    private float BUTTON2EMPTYSPACERATIO = 0.24f;
    /**
     * Guards the one-time choice of the first screen in surfaceCreated, which the platform may
     * call again whenever the surface is rebuilt.
     */
    private Boolean surfaceNeverCreated = true;
    /**
     * Loop flag for the render thread: surfaceCreated sets it and starts the loop, while
     * surfaceDestroyed or a failed post clears it so the loop ends.
     */
    Boolean scratchViewRedrawRunning = false;
    /**
     * Period handed to Jutil.Oscillator for the two- and three-image blend modes.
     */
    private int osciPeriod = 3800;
    /**
     * Time of the last accepted vibration; vibrate drops any request that comes within 30 ms of
     * it.
     */
    private long timeLastVibrate = 0;
    private String LOGTAG = "MainLog";
    private long TIMEWINDOW_DOUBLETAP = 300;//ms
    private int STYLE_GRIDVIEW_HORIZONAL_SPACING_DP = 2;

    private Rect coverUpRect;
    private Boolean isTablet;
    /**
     * One flag per entry of allSnakes; a set flag means that snake was already filled for the
     * current style, and setActiveStyle clears them all.
     */
    private boolean[] snakeProtected;
    /**
     * Each entry is one snake, an array of [x, y] display coordinates that scratchMosaic fills as
     * one path.
     */
    private ArrayList<Integer[][]> allSnakes;

    /**
     * Returns the activity itself, so inner classes and listeners get a Context without writing
     * MainActivity.this.
     */
    final Context getLocalContext() {
        return this;
    }

    /**
     * Sets every feature flag to the released configuration: shader brush, zooming, checklist
     * control and random content order on, and every layered blend, mask, mosaic, autohide and
     * scaling mode off. onCreate calls it before anything reads the flags, so a mode has to be
     * changed here rather than at the field declarations.
     */
    public void releaseHalal() {
        Jutil.tlog("releaseHalal: RESETTING!");
        USE_SHADERS = true;
        USE_ZOOMING=true;
        USE_HALALCONTROL = true;
        USE_AUTOHIDER = false;
        USE_BLENDERS = false;
        USE_BITMAP_SCALING=false;
        USE_BLENDER_BRUSH = false;
        USE_TRI_BLENDERS = false;
        USE_COLORFILTERS = false;
        USE_MASKER=false;
        USE_MOSAICER = false;
        USE_RANDOMORDERCONTENT = true;
        USE_FORCESTORYEVERYTIME = false;
    }

    /**
     * Builds the controllers, then shows either the story or goes straight to postInit. With the
     * expansion pack the story runs when forced, when story_shown was never written (dbread gives
     * -1 for a missing key) or when reading storage is not allowed; the story later calls postInit
     * once permission is there. Without the pack postInit runs at once, and surfaceCreated decides
     * about the story afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        releaseHalal();
        // Emulators read content from raw resources and drawables instead of the expansion zip.
        if (Jutil.isEmulator()){USE_EXPANSION_APK = false;}
        isTablet = Jutil.isTablet(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mainBroadcastReceiver,new IntentFilter("MainActivity"));
        // SurfControl reads, and on first start creates, the stored USERID in its constructor, so
        // it is built before anything appends records.
        surfctrl = new SurfControl(getLocalContext());
        Hexapp.setAppContext(getApplicationContext());
        ADM = Jutil.getDisplayMetrics(this);
        ratingSys = new RatingSys();
        vctrl = new ViewControl();
        bctrl = new BrushControl();

        if (USE_EXPANSION_APK){
            contentImageGridView = findViewById(R.id.contentGridView);
            // The content grid is hidden so that the story pager is what shows while the pack and
            // the permission are checked.
            contentImageGridView.setVisibility(View.GONE);
            //check if permission is granted, if not go for a story time
            Boolean hasStoragePermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //On older devices, permission is granted on install.
                hasStoragePermission = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }
            // The story branch leaves postInit to the story's page listener or to the permission
            // result, so nothing below this point has run yet when the story shows.
            if (USE_FORCESTORYEVERYTIME||dbread("story_shown")==-1||!hasStoragePermission){
                vctrl.setViewState(vctrl.SVS_STORY);
                startStory();
            }else{ postInit(); }

        }else{
            postInit();
        }

    }//end of onCreate()

    /**
     * Finishes startup once content can be read. The order matters: allContents must be filled
     * first because button positions, the ScratchView constructor and both adapters read it, and
     * the ScratchView must exist before the grids because its constructor creates the menu buttons
     * that later code reads. It ends by choosing a random content, resetting the view to it and,
     * in mosaic mode, loading the label image and snakes of that content.
     */
    public void postInit() {
        initContentList();
        // initContentList closes the activity when the content pack is missing or broken.
        if (isFinishing()) {return;}
        // x positions for the style menu buttons; the ScratchView constructor reads
        // upperbutton_x[0] to [3] and lowerbutton_x[0] and [1].
        upperbutton_x = Jutil.getButtonPositions(NMB_UPPERBUTTONS, ADM.dpWidth, BUTTON2EMPTYSPACERATIO);
        lowerbutton_x = Jutil.getButtonPositions(NMB_LOWERBUTTONS, ADM.dpWidth, BUTTON2EMPTYSPACERATIO);
        // Swatch side length as 0.13 of the height, e.g. 260 for a height of 2000; it is the
        // column width, the row height and the Glide target size of the swatches.
        SIZE_STYLETHUMB = Jutil.round(STYLEIMAGE_YRATIO * ADM.dpHeight);
        sv = new ScratchView(this);
        containerLayout = findViewById(R.id.containerLayout);
        // The ScratchView fills containerLayout; ViewControl later shrinks containerLayout to make
        // room for the swatch bar or grows it when the bar hides.
        containerLayout.addView(sv);
        initContentGrid();
        initStyleButtonBar();
        Window w = getWindow();
        // A black window background shows behind the views, and the flag below hides the status
        // bar.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        w.setAttributes(lp);

        // Crash screen handling is turned on only on real devices, with the listener that writes
        // the log to a private file before the error screen opens; emulators get it switched off.
        if (!Jutil.isEmulator()) {
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
                    .enabled(true)
                    .showErrorDetails(false)
                    .showRestartButton(false)
                    .logErrorOnRestart(false)
                    .trackActivities(true)
                    .minTimeBetweenCrashesMs(2000)
                    .errorActivity(CrashActivity.class)
                    .eventListener(new BegaCrashListener())
                    .apply();
        }else{
            CaocConfig.Builder.create()
                    .backgroundMode(CaocConfig.BACKGROUND_MODE_SHOW_CUSTOM)
                    .enabled(false)
                    .apply();
        }

        // The ScratchView was built with content index 0; a random content is picked now and
        // resetContent(true) reloads the cover, the style and any saved drawing for it.
        bctrl.setRandomContent();
        sv.resetContent(true);
        // The label image must load before the snake list, because initSnakeList maps coordinates
        // with sv.widthOrig and sv.heightOrig, which initSnakeMaskImage sets.
        if (USE_MOSAICER){
            initSnakeMaskImage();
            initSnakeList();
        }
        // The checklist control is created only on emulators or for developer users, and only
        // while USE_HALALCONTROL is on.
        if ((Jutil.isEmulator() || Hexapp.checkIfUserIsDev()) && USE_HALALCONTROL) {halalControl = new HalalControl();}
        Jutil.tlog("ONCREATE DONE. YOUR FULLPHONEUSER: " + surfctrl.FULLPHONEUSER);
    }

    /**
     * Sends the buffered usage report only when it already splits into more than two pieces on
     * '\n'; smaller buffers stay in memory.
     */
    @Override
    protected void onPause() {
        super.onPause();
        surfctrl.submit(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The receiver is unregistered before super so that no broadcast reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBroadcastReceiver);
        log2("activity onDestroy called");
        super.onDestroy();
    }

    /**
     * Back steps from drawing to the style menu and from the menu to the content grid, recording
     * each step; in the content grid or the story nothing happens, since super is never called, so
     * back never closes the activity from here.
     */
    @Override
    public void onBackPressed() {
        if (vctrl.isCurrentViewState(vctrl.SVS_DRAW)) {
            vctrl.setViewState(vctrl.SVS_STYLESELECTMENU);
            surfctrl.append("BB", "SVS_DRAW");
        } else if (vctrl.isCurrentViewState(vctrl.SVS_STYLESELECTMENU)) {
            vctrl.setViewState(vctrl.SVS_CONTENTGRID);
            surfctrl.append("BB", "SVS_CONTENTGRID");
        }
    }

    /**
     * Handles the answer to the storage request made with request code 1. A grant marks the story
     * as shown, runs postInit and force-sends a "DA" record with Y; a refusal or an empty result
     * force-sends "DA" with N and closes the activity, because the expansion pack path cannot read
     * content without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            //start app!
            log3("Permission: " + permissions[0] + "was " + grantResults[0]);
            dbwrite("story_shown", 1);
            postInit();
            surfctrl.append("DA", "Y", true);
        }else{
            surfctrl.append("DA", "N", true);
            finishAfterTransition();
        }
    }

    /**
     * Forwards the exit button click of the checklist layout to the control created in postInit.
     */
    public void onHalalExitClick(View view) {
        halalControl.onHalalExitClick();
    }

    /**
     * Loads the label image "i_<content>_lbl" from drawables. Its original size is kept in
     * sv.widthOrig and sv.heightOrig for coordinate mapping, and the cropped copy is scaled
     * without filtering so pixel values are not blended, which the channel-sum lookup in
     * scratchMosaic relies on.
     */
    public void initSnakeMaskImage(){
        String fn = "i_" + bctrl.getContentCode(bctrl.contentIdx) + "_lbl";
        int resID = getResources().getIdentifier(fn, "drawable", getPackageName());
        // getIdentifier gives 0 when no such drawable exists; the pointer image then stays as it
        // was.
        if (resID > 0) {
            Bitmap snakeMaskBmp = BitmapFactory.decodeResource(getLocalContext().getResources(), resID);
            sv.widthOrig = snakeMaskBmp.getWidth();
            sv.heightOrig = snakeMaskBmp.getHeight();
            sv.currentSnakePointerBitmapHolder = sv.autoCropScaleBitmap(snakeMaskBmp, false);
        }
    }
    /**
     * Connects the content grid to its adapter and click listener; it stays hidden until
     * setViewState switches to the content grid.
     */
    public void initContentGrid() {
        contentImageGridView = findViewById(R.id.contentGridView);
        contentImageAdapter = new ContentImageAdapter(this);
        contentImageGridView.setVisibility(View.GONE);
        contentImageGridView.setAdapter(contentImageAdapter);
        contentImageGridView.setOnItemClickListener(new ContentItemClickListener(this));

    }

    /**
     * Sizes the swatch bar to 0.13 of the height and creates a fresh adapter on each call, so
     * every time setViewState opens the style menu all swatches are rebuilt with current likes,
     * use flags and highlight. Column width, row height and spacing are set before the adapter is
     * attached.
     */
    public void initStyleButtonBar() {
        styleGridContainer = findViewById(R.id.styleInnerLinearLayout);
        styleGridContainer.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, Jutil.round(ADM.dpHeight * STYLEIMAGE_YRATIO), 1f));
        styleImageGridView = findViewById(R.id.styleGridView);
        styleImageAdapter = new StyleImageAdapter(this);
        styleGridContainer.setVisibility(View.VISIBLE);
        styleImageGridView.setColumnWidth(SIZE_STYLETHUMB);
        styleImageGridView.setRowHeight(SIZE_STYLETHUMB);
        styleImageGridView.setHorizontalSpacing(Jutil.dp2px(STYLE_GRIDVIEW_HORIZONAL_SPACING_DP));
        styleImageGridView.setAdapter(styleImageAdapter);
        styleImageGridView.setOnItemClickListener(new StyleItemClickListener(this));
    }
    /**
     * Grid children exist only for visible positions, so position p is child p minus the first
     * visible position; e.g. first visible 5 and position 7 give child 2. setBitmap re-tags each
     * re-rendered swatch from the current brushIdx and redraws its overlays. scratch passes -1,
     * which matches no position, so every highlighted visible swatch is redrawn.
     */
    public void smartRemoveGreenBoundaryInStyleBar(int currentSwatchIdx){
        //re-render the previously highlighted visible swatches, except the one just selected
        for (int swatchIdx=0;swatchIdx<styleImageGridView.getAdapter().getCount();swatchIdx++){
            if (swatchIdx >= styleImageGridView.getFirstVisiblePosition() && swatchIdx <= styleImageGridView.getLastVisiblePosition()) {
                ImageView currentSwatch = (ImageView)styleImageGridView.getChildAt(swatchIdx-styleImageGridView.getFirstVisiblePosition());
                if (currentSwatch != null){
                    if (currentSwatch.getTag() != null && ((String)currentSwatch.getTag()).equals("erected")&&(swatchIdx!=currentSwatchIdx)){
                        styleImageAdapter.setBitmap(swatchIdx,currentSwatch);
                    }}}}
    }
    /**
     * Fills allContents from list_allcontents.txt in the expansion zip, or from the raw resource
     * without the pack. A missing zip or a missing list file records an error, logs it and
     * finishes the activity, which postInit checks right after. An IOException is only logged; if
     * it comes before setupAllContents, allContents stays empty.
     */
    public void initContentList() {
        allContents = new ArrayList<>();
        if (USE_EXPANSION_APK) {
            try {
                // The returned file list is not kept; the zip itself is opened on the next line
                // with the same version code.
                APKExpansionSupport.getAPKExpansionFiles(this.getLocalContext(), EXPANSION_APK_VERSION_CODE, 0);
                expansionFilePointer = APKExpansionSupport.getAPKExpansionZipFile(this.getLocalContext(), EXPANSION_APK_VERSION_CODE, 0);
                if (expansionFilePointer == null) {
                    surfctrl.append("ERROR", "EXPANSION_APK_NOT_FOUND", true);
                    elog("initContentList: external APK not found!");
                    finishAfterTransition();
                    return;
                }
                AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor("list_allcontents.txt");
                if (fd == null){
                    surfctrl.append("ERROR", "EXPANSION_APK_CORRUPTED", true);
                    elog("initContentList: external APK corrupted!");
                    finishAfterTransition();
                    return;
                }
                FileInputStream fis = fd.createInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined again with '\n' so setupAllContents can split them the same way
                // whatever line endings the file used.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                reader.close();
                String allContentsString = sb.toString();
                setupAllContents(allContentsString);
            } catch (IOException e) {
                elog("initContentList: general exception " + e.getMessage());
                e.printStackTrace();
            }
        }else{
            setupAllContents(Jutil.loadStringFromResource(getLocalContext(), R.raw.list_allcontents));
        }
    }
    /**
     * Splits the list into one code per line; String.split drops trailing empty strings, so a
     * final newline adds no empty content. In random order mode a stored order is reused only with
     * at least two entries and exactly one entry per line; otherwise a new order is made and
     * stored, so adding or removing a content line reshuffles the grid. Example: lines A, B, C
     * with stored order [2, 0, 1] give allContents C, A, B.
     */
    public void setupAllContents(String allContentsString){
        String[] split = allContentsString.split("\n");
        if (!USE_RANDOMORDERCONTENT) {
            for (String fn : split) {
                allContents.add(fn);
                log2("adding content: " + fn);
            }
        }else{ //read random order from shared preferences
            ArrayList<Integer> randomOrderIdx = dbreadarr("randContentIdx");
            // A missing key reads back as an empty list, so the first start always creates and
            // stores an order.
            if (randomOrderIdx.size()<2 || randomOrderIdx.size()!=split.length) {
                randomOrderIdx = Jutil.randArrayList(split.length);
                dbwrite("randContentIdx", randomOrderIdx);
            }
            for (int contentIdx = 0; contentIdx< split.length; contentIdx++){//loop through randomOrderIdx
                allContents.add(split[randomOrderIdx.get(contentIdx)]);
                log2("adding content (randomized): " + split[randomOrderIdx.get(contentIdx)]);
            }

        }
    }
    /**
     * Reads "t_<content>_snake" as little-endian 32-bit ints holding back-to-back records: a count
     * n followed by n pairs stored y first, then x. Each pair is mapped to display coordinates and
     * each record becomes one snake. Example: [2, 10, 20, 30, 40, 1, 5, 6] gives a snake with
     * points (x 20, y 10) and (x 40, y 30), then the next record starts at 0 + 2*2 + 1 = 5 and
     * holds one point. The protection flags are then sized to the snake count.
     */
    public void initSnakeList(){
        //CHECK SNAKE OF CURRENT CONTENT
        String fn="t_"+bctrl.getContentCode(bctrl.contentIdx)+"_snake";
        int resID = getResources().getIdentifier(fn, "raw", getPackageName());
        if (resID>0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(Jutil.loadByteArrayFromResource(resID, this.getLocalContext()));
            IntBuffer snakeRaw = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            int[] allSnakesFlat = new int[snakeRaw.remaining()];
            snakeRaw.get(allSnakesFlat);
            allSnakes = new ArrayList<Integer[][]>();
            int curIdx = 0;
            while (curIdx<allSnakesFlat.length){
                int nmbCoords = allSnakesFlat[curIdx]; //get nmb coord pairs
                Integer[][] mosaicCoords = new Integer[nmbCoords][2];
                for(int currentCoordIdx=0;currentCoordIdx<nmbCoords; currentCoordIdx++){
                    int yCoord = allSnakesFlat[curIdx + 1 + currentCoordIdx*2];
                    int xCoord = allSnakesFlat[curIdx + 1 + currentCoordIdx*2+1];
                    mosaicCoords[currentCoordIdx] = sv.autoCropScaleCoordinates(sv.widthOrig,sv.heightOrig,xCoord,yCoord);
                }
                allSnakes.add(mosaicCoords); //a snake is an array of coord pairs
                // Jumps over the count and 2 ints per point to reach the next record's count.
                curIdx = curIdx + nmbCoords*2+1;
            }
            snakeProtected = new boolean[allSnakes.size()];
            log3("snake is loaded! nmb_mosaics = " + allSnakes.size());
        }else{
            log3("No snake for "+fn+" !!");
        }
    }

    /**
     * Deletes the app-private "saved" and "thumbs" directories, that is every saved drawing and
     * its grid thumbnail; an IOException is only printed.
     */
    public void deleteAllDirs(){
        try {
            ContextWrapper cw = new ContextWrapper(this.getLocalContext());
            File thumbDirectory = cw.getDir("thumbs", Context.MODE_PRIVATE);
            File savedDirectory = cw.getDir("saved", Context.MODE_PRIVATE);
            FileUtils.deleteDirectory(savedDirectory);
            FileUtils.deleteDirectory(thumbDirectory);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules itself every REDRAW_REFRESH_RATE ms and prepares the blend bitmaps on a worker
     * thread while holding the surface holder lock, the same work the render loop in
     * surfaceCreated does once per frame.
     */
    public void scratchViewRedraw_DEPRECATED() {
        scratchViewRedrawRunning = true;
        Jutil.timerRun(REDRAW_REFRESH_RATE, () -> {
            Jutil.threadRun(() -> {
                if ((sv != null) && (sv.getVisibility() == View.VISIBLE)) {
                    synchronized (sv.surfaceHolder) {
                        sv.prepareBitmapsForDrawing();
                    }
                }
            });
            scratchViewRedraw_DEPRECATED();
        });
    }

    /**
     * Moves particles every REDRAW_REFRESH_RATE ms; each run schedules the next one, and there is
     * no call that stops it.
     */
    public void scratchparticleRefresh(){
        Jutil.timerRun(REDRAW_REFRESH_RATE, () -> {
            if ((sv != null)) { sv.refreshParticles(); }
            scratchparticleRefresh();
        });
    }

    /**
     * Writes the current drawing as "i_<content>" into the private "saved" directory and a
     * thumbnail with the same name into "thumbs"; resetContent(true) and the content grid read
     * these files back. The thumbnail is half the width wide with the display's aspect, e.g. 540 x
     * 1080 for a width of 1080 and an aspect of 2.0.
     */
    public void saveLastBitmap() {
        log3("saveLastBitmap: contentImageId=" + bctrl.contentIdx);
        String newFn = "i_" + bctrl.getContentCode();

        // Layered modes keep the revealed style in holderStyleDrawIn under a stencil with cleared
        // holes; drawing the style first and the old stencil over it merges both into one new
        // stencil bitmap, so the saved image shows what the user sees.
        if (USE_BITMAP_SCALING || USE_BLENDERS||USE_TRI_BLENDERS || USE_MOSAICER){
            Bitmap bmpCopy = Bitmap.createBitmap(sv.holderStencilLayer);
            sv.holderStencilLayer = Bitmap.createBitmap(bmpCopy.getWidth(), bmpCopy.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sv.holderStencilLayer);
            canvas.drawBitmap(sv.holderStyleDrawIn, 0, 0, null);
            canvas.drawBitmap(bmpCopy, 0, 0, null);
        }

        Bitmap fullBmp = sv.holderStencilLayer;

        Jutil.saveBitmap(fullBmp, "saved", newFn);
        float rel_saved_thumbsize = 0.5f;
        float rootpx = rel_saved_thumbsize * ADM.dpWidth;
        Bitmap thumbnail = Bitmap.createScaledBitmap(fullBmp, Jutil.round(rootpx), Jutil.round(ADM.aspectRatio*rootpx), true);
        Jutil.saveBitmap(thumbnail, "thumbs", newFn);
    }


    /**
     * Feeds the content grid with one square thumbnail per entry of allContents; items have no id
     * or object, only views.
     */
    public class ContentImageAdapter extends BaseAdapter {
        private Context mContext;

        public ContentImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            int contentCount = allContents.size();
            return contentCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is made on every call and convertView is not reused. The image comes from
            // the first source found: the saved thumbnail of an earlier drawing, then
            // "t_<code>.jpg" in the expansion zip, then the "i_<code>_conto" drawable. Cells are a
            // third of the width, e.g. 356 for 1080.
            ImageView imageView;
            imageView = new ImageView(mContext);
            imageView.setBackgroundColor(Color.WHITE);
            float thumbSize = ADM.dpWidth * 0.33f;

            String origFn = "i_" + allContents.get(position);
            ContextWrapper cw = new ContextWrapper(MainActivity.this.getLocalContext());
            if (Jutil.checkBitmapExists("thumbs", origFn)) {
                File imageFile = cw.getDir("thumbs", Context.MODE_PRIVATE);
                File f = new File(imageFile, origFn + ".jpg");
                // Caches are skipped because saveLastBitmap rewrites the same file name, and a
                // cached copy would show the older drawing.
                Glide.with(MainActivity.this.getLocalContext())
                        .load(f)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
            } else if (USE_EXPANSION_APK) {
                //use external apk with pic and txt files
                String fn_thumb = "t_" + allContents.get(position);
                AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor(fn_thumb + ".jpg");
                // Decoded on the calling thread; try-with-resources closes the stream.
                try (FileInputStream fis = fd.createInputStream()) {
                    imageView.setImageBitmap(BitmapFactory.decodeStream(fis));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                String conto_fn = "i_" + allContents.get(position);
                int conto_resID = MainActivity.this.getResources().getIdentifier(conto_fn + "_conto", "drawable", getPackageName());
                // Glide fills the view later through the target callback, at swatch size rather
                // than cell size; CENTER_CROP then fills the cell.
                Glide.with(getApplicationContext())
                        .load(conto_resID)
                        .asBitmap()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into(new SimpleTarget<Bitmap>(SIZE_STYLETHUMB, SIZE_STYLETHUMB) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);}
                        });
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(Jutil.round(thumbSize), Jutil.round(thumbSize)));
            return imageView;
        }
    }

    /**
     * Feeds the horizontal swatch bar with one swatch per brush line of the current content.
     */
    public class StyleImageAdapter extends BaseAdapter {
        private Context mContext;

        public StyleImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Reads the content's brush list file on each call.
            int brushCount = bctrl.getNmbStyleImages();
            return brushCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Loads swatch "s_<brushcode>" for a position, from the private "swatches" directory with
         * the expansion pack or from drawables without it, and draws the rating overlays when it
         * arrives. Caches are off so a re-render after a like or a first use shows the new overlay
         * state. The tag is set here because smartRemoveGreenBoundaryInStyleBar looks for
         * "erected" to find swatches that carry the highlight.
         */
        public void setBitmap(final int position, final ImageView imageView) {
            int swatchResID = 0; //for local resources
            String brushfn = bctrl.getBrushCode(position);
            swatchResID = getResources().getIdentifier("s_" + brushfn, "drawable", getPackageName());
            DrawableTypeRequest<?> swatchRequest;
            if (USE_EXPANSION_APK) {
                ContextWrapper cw = new ContextWrapper(MainActivity.this.getLocalContext());
                File imageFile = cw.getDir("swatches", Context.MODE_PRIVATE);
                String swatchFn = "s_" + bctrl.getBrushCode(position);

                File f = new File(imageFile, swatchFn + ".jpg");
                if (!Jutil.fileExists("swatches", swatchFn, "jpg")) {
                    elog("Stylebar: oh no, swatch not exists, getView " + swatchFn + "...");
                }
                swatchRequest = Glide.with(MainActivity.this.getApplicationContext())
                        .load(f);        //fyi: f = file
            } else {
                swatchRequest = Glide.with(getApplicationContext())
                        .load(swatchResID);
            }
            swatchRequest
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(new SimpleTarget<Bitmap>(SIZE_STYLETHUMB, SIZE_STYLETHUMB) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Canvas bmpTempCanvas;
                            Bitmap mutableBmpTemp;
                            // Only results wider than 100 pixels are processed; for smaller ones
                            // the view keeps its black background.
                            if (resource.getWidth() > 100) {
                                mutableBmpTemp = Bitmap.createBitmap(resource);
                                bmpTempCanvas = new Canvas(mutableBmpTemp);
                                // The tag follows bctrl.brushIdx at arrival time, the same test
                                // augmentSwatch uses for the green frame.
                                if (position == bctrl.brushIdx) {imageView.setTag("erected");} else {imageView.setTag("deerected");} //tag marks the currently highlighted swatch
                                // Overlay positions and the heart size are recomputed from this
                                // swatch's width before drawing.
                                ratingSys.setupSwatchAugment(resource.getWidth());
                                ratingSys.augmentSwatch(bmpTempCanvas, position);
                                if ((mutableBmpTemp != null) && (imageView != null)) {
                                    imageView.setImageBitmap(mutableBmpTemp);
                                }
                            }

                        }
                    });
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // Black square cell of SIZE_STYLETHUMB; the bitmap arrives later through the callback
            // in setBitmap.
            ImageView imageView;
            imageView = new ImageView(mContext);
            imageView.setBackgroundColor(Color.BLACK);
            setBitmap(position, imageView);
            imageView.setLayoutParams(new AbsListView.LayoutParams(SIZE_STYLETHUMB, SIZE_STYLETHUMB));
            return imageView;
        }

    }

    /**
     * Shows four story pages and waits for the user to drag past the second one. With the
     * expansion pack that drag asks once for reading storage; when it is already allowed postInit
     * runs here, otherwise the answer arrives in onRequestPermissionsResult. Without the pack the
     * drag only marks the story as shown and opens the content grid.
     */
    public void startStory() {
        List<Fragment> fragments = getStoryFragments();
        StoryPageAdapter pageAdapter =
                new StoryPageAdapter(getSupportFragmentManager(), fragments);
        ViewPager pager = findViewById(R.id.storyPager);
        pager.setAdapter(pageAdapter);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int i2) {
                //check position && offset to trigger only when page flipped
                if (position == 1 && positionOffset > 0) {
                    // onPageScrolled fires many times during one drag, and position 1 with a
                    // positive offset means dragging from the second page toward the third;
                    // permissionAsked keeps the request to one.
                    if (USE_EXPANSION_APK) {
                        if (!permissionAsked) {
                            permissionAsked = true;
                            Boolean result = isStoragePermissionGranted();
                            if (result) {
                                dbwrite("story_shown", 1);
                                postInit();
                            }
                        }
                    }else{
                        dbwrite("story_shown", 1);
                        vctrl.setViewState(vctrl.SVS_CONTENTGRID);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int i) {
            }
        };
        pager.addOnPageChangeListener(listener);
    }
    /**
     * Page order is fixed; each fragment gets its byte index 0 to 3.
     */
    private List<Fragment> getStoryFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(StoryFragment.newInstance((byte) 0));
        fragments.add(StoryFragment.newInstance((byte) 1));
        fragments.add(StoryFragment.newInstance((byte) 2));
        fragments.add(StoryFragment.newInstance((byte) 3));
        return fragments;
    }
    /**
     * Serves the fixed list of story fragments by position.
     */
    private class StoryPageAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public StoryPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

    public void onBabaClick(View view) {
        Jutil.tlog("bababutton works!");
    }

    /**
     * Buffers usage records as lines of time, code and extra in one string and sends them in
     * batches through NetworkTask. append adds a line and sends when the buffer holds more than
     * REPORT_CHUNKING lines or force is set; submit adds a closing info line with version, time
     * and user, and the callback handed to NetworkTask removes exactly the sent prefix. Nothing is
     * sent on emulators.
     */
    public class SurfControl {
        /**
         * Phone model, delimiter, stored random user id and, for developer users, a "DDV" suffix;
         * sent with every report and every feedback message.
         */
        private String FULLPHONEUSER;
        private String COUNTRY = "";
        private int REPORT_CHUNKING = 75;
        private String report = "";
        private String DELIM_DATA = Jutil.DELIM_SURFDATA;

        public SurfControl(Context context) {
            COUNTRY = "BOBICOUNTRY";
            setFullPhoneUser();
        }

        /**
         * Builds without the expansion pack count as developer builds; with the pack Hexapp
         * decides.
         */
        private Boolean checkIfUserIsDev() {
            Boolean userIsDev = false;
            if (!USE_EXPANSION_APK){
                userIsDev = true;
            }else{
                userIsDev = Hexapp.checkIfUserIsDev();
            }
            return userIsDev;
        }

        /**
         * The user id is created once from Jutil.randint(10000000) and stored under USERID; later
         * starts reuse it because dbread then no longer gives -1.
         */
        private void setFullPhoneUser() {
            if (dbread("USERID") == -1) {
                dbwrite("USERID", Jutil.randint(10000000));
            }
            String phoneId = Jutil.int2str(dbread("USERID"));
            String devSuffix = "";
            if (checkIfUserIsDev()) {
                devSuffix = Jutil.DELIM_FN + "DDV";
            }
            FULLPHONEUSER = Jutil.getPhoneModel() + Jutil.DELIM_FN + phoneId + devSuffix;
        }

        /**
         * Example: after sending "r1\nr2\nr3\nI" the buffer may have grown to "r1\nr2\nr3\nIr4\n";
         * removing the sent prefix leaves "r4\n".
         */
        private void reset(String sent) {
            // Only what was sent is dropped; records appended meanwhile stay.
            if (report.startsWith(sent)) {
                report = report.substring(sent.length());
            }
        }

        private void putLastInfoLine() {
            report += getVersionCode() + DELIM_DATA + Jutil.getDate_Time() + Jutil.DELIM_METADATA + FULLPHONEUSER + Jutil.DELIM_METADATA;
        }

        /**
         * Sends when the buffer splits into more than two pieces on '\n', i.e. three or more
         * records, or when force is set. The info line is added first so it travels with the
         * records, and the sent string is captured so reset can later drop exactly that prefix;
         * developer users also see a toast.
         */
        private void submit(Boolean force) {
            if (Jutil.isEmulator()) {return;}
            if ((report.split("\n").length > 2) || force) {
                putLastInfoLine();
                String sent = report;
                String surfReport = "SURV" + Jutil.DELIM_METADATA + sent;
                new NetworkTask("surf", surfReport, FULLPHONEUSER, "s", () -> reset(sent)).execute();
                if (checkIfUserIsDev()) {
                    Jutil.toast("report sent!");
                }
            }

        }

        /**
         * Entry point for ordinary records; sending waits until the batch size is reached.
         */
        final void append(String recordCode, String extraInfo) {
            append(recordCode, extraInfo, false);
        }

        private void append(String recordCode, String extraInfo, Boolean force) {
            // Each record is the time, the code and the extra joined by Jutil.DELIM_METADATA and
            // ended by '\n'.
            String appendString = Jutil.getDate_Time() + Jutil.DELIM_METADATA + recordCode + Jutil.DELIM_METADATA + extraInfo + "\n";
            report = report + appendString;
            // More than REPORT_CHUNKING records (76 or more), or force set, sends the report at
            // once.
            if ((report.split("\n").length > REPORT_CHUNKING) || force) {
                submit(true);
            }
        }

        /**
         * Fixed version tag used in each report's info line, in feedback messages and on the
         * checklist button.
         */
        private String getVersionCode(){
            String versionCode = "V92";
            return versionCode;
        }
    }

    /**
     * On-screen acceptance checklist: a confirmed single tap shows the next of the 16 items on the
     * button, a double tap sets the counter to 100 so the next tap gets null from getHalal, and a
     * long press hides the button and its layout and clears Jutil.preFlightCheckListHalal. The
     * exit button hides the layout through onHalalExitClick.
     */
    public class HalalControl {
        /**
         * acceptance checklist walkthrough
         */
        private Button halalButtonExit;
        private Button halalButton;
        private int halalCounter = 0;
        private LinearLayout halalLinearLayout;
        private ImageView halalImageView;
        private Boolean halalPreExit = false;

        public HalalControl() {
            halalButton = findViewById(R.id.buttonHalal);
            halalButton.setText(surfctrl.getVersionCode());
            halalLinearLayout = findViewById(R.id.halalLinearLayout);
            halalLinearLayout.setVisibility(View.VISIBLE);
            halalLinearLayout.invalidate();
            // GestureDetector tells single taps from double taps, so the single-tap handler waits
            // until no second tap follows.
            final GestureDetector halalButtonGestures = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    log3("HALAL CLICK: " + halalCounter);
                    String halalWalkThroughString = getHalal(halalCounter);
                    halalButton.setText(halalWalkThroughString);
                    halalButton.invalidate();
                    halalCounter++;
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    halalButton.setVisibility(View.GONE);
                    Jutil.preFlightCheckListHalal = false;
                    LinearLayout layout = findViewById(R.id.halalLinearLayout);
                    layout.setVisibility(View.GONE);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    super.onLongPress(event);
                    halalCounter = 100;
                    return true;
                }
            });

            // All touches on the button go to the detector, and its result says whether the event
            // was consumed.
            halalButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return halalButtonGestures.onTouchEvent(event);
                }
            });
        }

        /**
         * Returns checklist item itemIdx, or null when the index is past the end.
         */
        public String getHalal(int itemIdx) {
            //Acceptance Check
            ArrayList<String> acceptances = new ArrayList<>();
            acceptances.add("releaseHalal() uptodate and from app store?");
            acceptances.add("story there?");
            acceptances.add("all contents that should be there are there?");
            acceptances.add("enter content: unused swatches triangle? ");
            acceptances.add("draw with unused swatch. swatch=img? repeat w other");
            acceptances.add("scroll right, enough swatches there?");
            acceptances.add("try zooming, draw in zoom, translate, zoom back.");
            acceptances.add("double tap stylemenu.");
            acceptances.add("like swatch. heart appears?");
            acceptances.add("go back to content grid");
            acceptances.add("was last drawn saved as thumb?");
            acceptances.add("re-enter last image. drawing preserved?");
            acceptances.add("doubletap, random style button");
            acceptances.add("random styles work?");
            acceptances.add("doubletap, right style highlighted?");
            acceptances.add("reset image");

            //End of acceptance check
            if (itemIdx < acceptances.size()) {
                return acceptances.get(itemIdx);
            }
            return null;
        }

        public void onHalalExitClick() {
            halalLinearLayout.setVisibility(View.GONE);
        }
    } //end of halal button

    /**
     * Tracks the current screen as one of the SVS_ integers and switches visibility and the height
     * of containerLayout to match. Heights are fractions of ADM.dpHeight: the full height when the
     * swatch bar is hidden and 0.87 of it while the bar shows. setViewState stores the requested
     * state at its end in every branch, including an unknown value.
     */
    public class ViewControl {
        public Boolean styleMenuVisible = true;
        public Boolean changeRequired = false;
        /**
         * Distinct ids 11 to 17 compared by value; svsCurrent starts at SVS_DRAW.
         */
        int SVS_DRAW = 11;
        private int SVS_STYLESELECTMENU = 12;
        private int SVS_CONTENTGRID = 14;
        private int SVS_GAME_SCRATCHFIND = 15;
        private int SVS_GAME_PUZZLE = 16;
        private int SVS_GAME_CURRENT = SVS_GAME_PUZZLE;
        private int SVS_STORY = 17;
        private int svsCurrent = SVS_DRAW;
        /**
         * Auto-hide delay after the last finger lifts, and the slack allowed when the timer
         * started at ACTION_UP fires a little early.
         */
        private int timeHideAfterInact = 1500;
        private int timeUpDeltaGrace = 200;

        /**
         * Auto-hide runs only outside shuffle mode: with no finger down and the bar shown, the bar
         * hides once more than 1500 - 200 = 1300 ms have passed since the last lift, and one
         * finger down brings it back. The layout is only touched when one of these set
         * changeRequired. Example: a height of 2000 gives a drawing area of 2000 when hidden and
         * round(2000 * 0.87) = 1740 when shown.
         */
        public void checkStyleBarVisibility() {
            if (!bctrl.isStyleShuffleMode) { //auto hiding only outside shuffle mode
                if ((sv.zoomPanParams.nmbFingersTouching == 0) && styleMenuVisible && (Jutil.getTimeMs()>sv.zoomPanParams.timeUp+timeHideAfterInact-timeUpDeltaGrace)){
                    Jutil.tlog("going for hiding! "+Jutil.getTimeMs());
                    styleMenuVisible = false;
                    changeRequired = true;
                }
                if ((sv.zoomPanParams.nmbFingersTouching == 1)&&(styleMenuVisible==false)) {
                    styleMenuVisible = true;
                    changeRequired = true;
                }
            }//end style bar auto hide
            if (changeRequired){
                int styleHeight = 0;
                if (styleMenuVisible==false) {
                    styleHeight = Jutil.round(1 * ADM.dpHeight);
                    styleGridContainer.setVisibility(View.GONE);
                } else {
                    styleHeight = Jutil.round(1 * ADM.dpHeight * (1f - STYLEIMAGE_YRATIO));
                    styleGridContainer.setVisibility(View.VISIBLE);
                }
                containerLayout.setLayoutParams(new LinearLayout.LayoutParams(sv.getWidth(), styleHeight));
                changeRequired = false;
            }

        }

        public Boolean isCurrentViewState(int vstate) {
            return (vstate == this.svsCurrent);
        }

        /**
         * Applies a new state; asking for the current one only logs. Entering the style menu also
         * refreshes the heart button, rebuilds the swatch bar and saves the drawing, so the
         * thumbnail is rewritten each time the menu opens, and entering the content grid notifies
         * its adapter so that thumbnail is reloaded.
         */
        public void setViewState(int setVState) {
            if (setVState==this.svsCurrent){
                log3("setViewState: already at svsCurrent ("+this.svsCurrent+"), doing nothing!");
            }else if (setVState == SVS_DRAW) {
                log3("setViewState: setting newViewstate SVS_DRAW");
                sv.setVisibility(View.VISIBLE);
                contentImageGridView.setVisibility(View.GONE);
                int styleHeight = 0;
                // In shuffle mode the drawing area takes the full height and the bar stays hidden.
                if (bctrl.isStyleShuffleMode) {
                    styleHeight = Jutil.round(1 * ADM.dpHeight);
                    styleGridContainer.setVisibility(View.GONE);
                } else {
                    styleHeight = Jutil.round(1 * ADM.dpHeight * (1f - STYLEIMAGE_YRATIO));//not accounting for statusbar
                    styleGridContainer.setVisibility(View.VISIBLE);
                }
                containerLayout.setLayoutParams(new LinearLayout.LayoutParams(sv.getWidth(), styleHeight));
                findViewById(R.id.storyLayout).setVisibility(View.GONE);
            } else if (setVState == SVS_STYLESELECTMENU) {
                log3("setViewState: setting newViewstate SVS_STYLESELECTMENU");
                int styleHeight = Jutil.round(1 * ADM.dpHeight * (1f - STYLEIMAGE_YRATIO));
                containerLayout.setLayoutParams(new LinearLayout.LayoutParams(sv.getWidth(), styleHeight));
                styleGridContainer.setVisibility(View.VISIBLE);
                ratingSys.checkIfCurrentStyleLikedForButton();
                initStyleButtonBar();
                saveLastBitmap();
            } else if (setVState == SVS_CONTENTGRID) {
                log3("setViewState: setting newViewstate SVS_CONTENTGRID");
                styleGridContainer.setVisibility(View.GONE);
                sv.setVisibility(View.GONE);
                int styleHeight = Jutil.round(1 * ADM.dpHeight);
                containerLayout.setLayoutParams(new LinearLayout.LayoutParams(sv.getWidth(), styleHeight));
                contentImageAdapter.notifyDataSetChanged();
                contentImageGridView.setVisibility(View.VISIBLE);
                findViewById(R.id.storyLayout).setVisibility(View.GONE);
            } else if (setVState == SVS_STORY) {
                findViewById(R.id.storyLayout).setVisibility(View.VISIBLE);
                // sv is null while the story shows before postInit has run.
                if (sv!=null){sv.setVisibility(View.GONE);}
            }else {
                elog("setViewState: newVistate not found (" + setVState + "), doing nothing!");
            }
            // Stored after every branch, so an unknown id also becomes the current state.
            this.svsCurrent = setVState;
        }
    }

    /**
     * Holds the selected content and brush indices, computes stroke width and blur from speed,
     * zoom and position, collects per-brush stroke statistics for reports, and steps through
     * styleRandomOrder in shuffle mode. A content's brush list is its "t_<content>" text with one
     * brush code per line, read again on each call, and a brush index is a line number in it.
     */
    public class BrushControl {
        float dt;
        private float dx, dy, tempx, tempy, v, factSpeed, factZoom;
        float osciFract;
        private long tnow;
        private int nmbStrokes = 0;
        private float strokeSum = 0f;
        private float strokeMscale = 0f;
        private float strokeDt = 0f;
        private long timeBrushChanged = 0;
        public boolean blockFlow = false;
        public int lastBrushIdxEffective;
        public ArrayList<Integer> styleRandomOrder;
        /**
         * Default stroke is 0.6 of a finger width; setScratchPaint multiplies it by border, zoom
         * and speed factors.
         */
        int brushSizeDefault = Jutil.round(0.60 * ADM.fingerSizePx);
        int brushSize = brushSizeDefault;
        int blurSizeDefault = 4;
        int blurSize = blurSizeDefault;
        /**
         * -1 means there is no previous point, so the next scratch only records a position instead
         * of drawing a line from a stale one.
         */
        float last_cx = -1, last_cy = -1;
        int alphaScratchyPaint = 140;
        Boolean brushPosDir = true;
        float ymax = 0;
        float factBorder = 1f;
        float timeOsciDt;
        long timeCurrent, timeLastOsci;
        private long tlast = Jutil.getTimeMs();
        /**
         * Border growth multiplier, the largest speed multiplier and the speed in mm/s at which
         * speed growth saturates.
         */
        float borderMaxFactor = 1.5f;
        private float speedMaxFactor = 6f;
        private float maxSpeed = 700f;
        private int periodBlenderBrush = 1500;
        private int periodBlenderBrushStepper = 70;
        private int lastNmbOscillations = 0;
        private int nmbOscillations = 0;
        private int brushIdxBlenderA = 0; //index into styleRandomOrder
        private int brushIdxBlenderB = 1; //index into styleRandomOrder
        /**
         * True while the current content and brush pair has no stored "wasused" flag; the first
         * scratch then stores it.
         */
        private Boolean swatchNeverUsed = true;
        public int brushIdx = 0;
        public int contentIdx = 0;
        public Boolean isStyleShuffleMode = false;
        /**
         * Position in styleRandomOrder of the next shuffle style.
         */
        public int randomBrushIdx = 0;
        private Paint scratchyPaint = new Paint();

        /**
         * Round joins and caps keep consecutive segments of one stroke continuous; setScratchPaint
         * replaces the blur and the width on every move.
         */
        public BrushControl() {
            scratchyPaint.setAntiAlias(true);
            scratchyPaint.setColor(Color.BLACK);
            scratchyPaint.setAlpha(alphaScratchyPaint);
            scratchyPaint.setStyle(Paint.Style.STROKE);
            scratchyPaint.setStrokeJoin(Paint.Join.ROUND);
            scratchyPaint.setStrokeCap(Paint.Cap.ROUND);
            scratchyPaint.setStrokeWidth(brushSize);
            if (USE_SHADERS) {scratchyPaint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));}
        }

        /**
         * Submits the stroke statistics while contentIdx still names the old content, because the
         * report name is built from the current indices.
         */
        public void contentIsChanged (int contentIdxNew){
            scratchReportComputeSubmit();
            contentIdx = contentIdxNew;
            timeBrushChanged = Jutil.getTimeMs();
        }

        public String getBrushCode() {
            return getBrushCode(brushIdx);
        }

        public String getBrushCode(int idx_brush) {
            return getBrushCode(idx_brush, contentIdx);
        }

        /**
         * Reads the content's brush list and returns line idx_brush. It returns null when the
         * content index is past allContents or the brush index is past the last line. A read error
         * leaves an empty text, which splits into one empty line, so index 0 then gives an empty
         * code. Example: lines "a", "b", "c" with idx_brush 1 give "b", and idx_brush 3 gives
         * null.
         */
        public String getBrushCode(int idx_brush, int idx_content) {
            String dat = "FILE_ERROR";
            String fn_txt = "";
            if (!isContentIdxGood(idx_content)) {
                elog("BAD! DONT HAVE A BRUSH!");
                return null;
            }
            fn_txt = "t_" + getContentCode(idx_content);
            log3("getBrushCode: fn_txt = " + fn_txt);
            if (USE_EXPANSION_APK) { //read from expansion APK
                AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor(fn_txt + ".txt");
                try {
                    FileInputStream fis = fd.createInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }
                    reader.close();
                    dat = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    dat = "";
                }
            }else {
                //read from res/raw
                int txtResID = getResources().getIdentifier(fn_txt, "raw", getPackageName());
                dat = Jutil.loadStringFromResource(MainActivity.this.getLocalContext(), txtResID);
            }
            String[] split = dat.split("\n");
            if (idx_brush >= split.length) {
                elog("getBrushCode: mad! idx_brush (" + idx_brush + ") >= split.length (" + split.length + ")");
                return null;
            }
            return split[idx_brush];
        }

        public String getContentCode() {
            return getContentCode(contentIdx);
        }

        /**
         * An index past the end gives an empty code instead of throwing; file names built from it
         * then have an empty middle part.
         */
        public String getContentCode(int idx_content) {
            if (idx_content >= allContents.size()) {
                elog("getContentCode: mad! idx_content (" + idx_content + ") >= allContents.size (" + allContents.size() + ")");
                return "";
            } else {
                return allContents.get(idx_content);
            }
        }

        public String getScratchlingFn() { //Fn= CCCCC_SSSSSCCCCC
            return getContentCode() + "_" + getBrushCode();
        }

        public String getScratchlingFn(int idx_content, int idx_style) {
            return getContentCode(idx_content) + "_" + getBrushCode(idx_style);
        }

        /**
         * Needs allContents loaded; randint gets the list size as its bound.
         */
        public void setRandomContent() {
            contentIdx = Jutil.randint(allContents.size());
            log3("setRandomContent: setting to content " + getContentCode());
        }

        public int getNmbStyleImages() {
            return getNmbStyleImages(contentIdx);
        }

        /**
         * Counts the lines of the content's brush list, reading the file again each time. An empty
         * text or a read error still counts as 1, because splitting an empty string gives one
         * piece.
         */
        public int getNmbStyleImages(int idx_content) {
            String dat = "FILE ERROR: NMB CONTENTS FNF ";
            String[] split;
            if (USE_EXPANSION_APK) {
                AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor("t_" + getContentCode(idx_content) + ".txt");
                try {
                    FileInputStream fis = fd.createInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }
                    reader.close();
                    dat = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    dat = "";
                }
            }else{
                int txtResID = getResources().getIdentifier("t_" + getContentCode(idx_content), "raw", getPackageName());
                dat = Jutil.loadStringFromResource(getLocalContext(), txtResID);
            }
            split = dat.split("\n");
            return split.length;
        }

        /**
         * Checks only the upper bound against allContents.
         */
        public Boolean isContentIdxGood(int idx_content) {
            if (idx_content >= allContents.size()) {
                elog("checkIfContentIdxGood: BAD! idx_content (" + idx_content + ") >= allContents.size (" + allContents.size() + ")");
                return false;
            } else {
                return true;
            }
        }

        /**
         * Turning shuffle on resets last_cx so the next touch starts a fresh line, and outside
         * blender-brush mode it picks the first shuffle style at once and records "BF" 1.
         */
        public void activateShuffleMode() {
            if (USE_BLENDER_BRUSH) {
                USE_SHADERS=false; //order matters
                USE_BLENDER_BRUSH = true;
                isStyleShuffleMode = true;
                bctrl.last_cx = -1;
                surfctrl.append("BF", "1");
            } else {
                isStyleShuffleMode = true;
                bctrl.last_cx = -1;
                setRandomStyle();
                surfctrl.append("BF", "1");
            }
        }

        /**
         * Turning shuffle off also clears the active flag of the shuffle button, which is entry 0
         * of menuButtonsLower, and records "BF" 0.
         */
        public void deactivateShuffleMode() {
            if (USE_BLENDER_BRUSH) {
                USE_SHADERS=true; //order matters
                USE_BLENDER_BRUSH = false;
                isStyleShuffleMode = false;
                menuButtonsLower.get(0).isActive=false;
                surfctrl.append("BF", "0");
            } else {
                isStyleShuffleMode = false;
                menuButtonsLower.get(0).isActive=false;
                surfctrl.append("BF", "0");
            }
        }

        public void newBrushSelected() {
            newBrushSelected(brushIdx);
        }

        /**
         * Reports and clears the stroke statistics before brushIdx changes, because the report is
         * keyed by the current content and brush. last_cx is reset so the new brush never draws a
         * line joined to the old one, and swatchNeverUsed is reloaded from the stored "wasused"
         * flag of the new pair.
         */
        public void newBrushSelected(int brushIdxNew) {
            scratchReportComputeSubmit();
            scratchReportReset();
            brushIdx = brushIdxNew;
            timeBrushChanged = Jutil.getTimeMs();
            last_cx = -1;
            if ((dbread(bctrl.getScratchlingFn(), "wasused"))==-1){
                swatchNeverUsed = true;
            }else{
                swatchNeverUsed=false;
            }
        }

        /**
         * Picks a random brush, restarts the shuffle order, scrolls the bar toward the brush and
         * selects it; the random bound and the shuffle order are both sized from
         * getNmbStyleImages() - 1. The statistics were just cleared, so the newBrushSelected call
         * sends no report.
         */
        public void contentWasReset(){
            brushIdx = Jutil.randint(getNmbStyleImages()-1);
            randomBrushIdx=0;//get new randomness order for shuffle mode
            styleRandomOrder = Jutil.randArrayList(getNmbStyleImages()-1);
            scratchReportReset();
            if (styleImageGridView!= null) {
                styleImageGridView.smoothScrollToPosition(brushIdx+1);
            }
            newBrushSelected();
        }

        /**
         * Does nothing when the current touch used pinch zoom, so a zoom gesture never changes the
         * style. Otherwise it stores the old brush as the last effective one, takes the next entry
         * of styleRandomOrder and wraps at getNmbStyleImages() - 1. Example: with 6 brush lines
         * the position runs 0, 1, 2, 3, 4 and then returns to 0.
         */
        public void setRandomStyle() {
            if (!sv.zoomPanParams.usedZooming) {
                lastBrushIdxEffective = brushIdx;
                brushIdx = styleRandomOrder.get(randomBrushIdx);
                log3("setRandomStyle called! brushIdx: " + brushIdx);
                randomBrushIdx = randomBrushIdx + 1;
                if (randomBrushIdx >= getNmbStyleImages()-1) {
                    randomBrushIdx = 0;
                }
                surfctrl.append("AS",bctrl.getScratchlingFn());
                newBrushSelected();
            }
        }

        private void scratchReportReset() {
            nmbStrokes=0;
            strokeSum = 0;
            strokeMscale = 0;
            strokeDt = 0;
        }

        /**
         * Adds one stroke: the distance from touch down to touch up, or one finger width when
         * there is no previous point, plus its duration and zoom factor. tapUp calls it before
         * ACTION_UP clears last_cx, so a stroke that drew still has a previous point here.
         */
        public void scratchReportAppend(float ex_down, float ey_down,float x_up, float y_up, float timeMs, float mscale) {
            nmbStrokes++;
            if (last_cx != -1 && last_cy != -1) {
                strokeSum += Jutil.norm(ex_down -x_up,ey_down - y_up);
            } else {
                strokeSum += ADM.fingerSizePx;
            }
            strokeDt += timeMs;
            strokeMscale += mscale;
        }

        /**
         * Sends the means of the collected strokes as one "SR" record; nothing is sent when no
         * stroke was counted. The fields are the scratchling name, mean length in mm, mean
         * duration in ms, mean zoom, ms since the brush changed and the stroke count, separated by
         * DELIM_DATA. Example: 4 strokes lasting 1000 ms in total give a mean duration of 250 ms.
         */
        public void scratchReportComputeSubmit() {
            if (nmbStrokes > 0) {
                int meanStrokeMM = Jutil.round(ADM.px2mm(strokeSum / nmbStrokes));
                int meanStrokeDtMs = Jutil.round(strokeDt / nmbStrokes);
                float meanStrokeScale = Jutil.round(strokeMscale / nmbStrokes);
                long timeSince = Jutil.getTimeMs()-timeBrushChanged;
                String msgStr = "";
                msgStr += bctrl.getScratchlingFn();
                msgStr += surfctrl.DELIM_DATA;
                msgStr += Jutil.int2str(meanStrokeMM);
                msgStr += surfctrl.DELIM_DATA;
                msgStr += Jutil.int2str(meanStrokeDtMs);
                msgStr += surfctrl.DELIM_DATA;
                msgStr += Jutil.float2str(meanStrokeScale);
                msgStr += surfctrl.DELIM_DATA;
                msgStr += Jutil.long2str(timeSince);
                msgStr += surfctrl.DELIM_DATA;
                msgStr += Jutil.int2str(nmbStrokes);
                surfctrl.append("SR",msgStr);
            }
        }

        /**
         * Derives the width and blur for the next segment. Speed v is travelled mm divided by
         * seconds since the last move, and factSpeed = 1 + 6 * f³ with f the speed fraction of 700
         * mm/s, e.g. f 0.5 gives 1.75. Blur is ceil(4 * factSpeed / zoom) kept within 1 to 200.
         * Width is the default times border, 1 / zoom and factSpeed, e.g. 60 at zoom 2 with no
         * border or speed growth gives 30.
         */
        public void setScratchPaint(float coordX, float coordY) {
            tnow = Jutil.getTimeMs();
            dx = Math.abs(coordX - tempx);
            dy = Math.abs(coordY - tempy);
            // dt is in ms, so the dt / 1000 below gives seconds.
            dt = tnow - tlast;
            tlast = tnow;

            sv.zoomPanParams.vy = (coordY - tempy) / dt;
            sv.zoomPanParams.vx = (coordX - tempx) / dt;
            sv.zoomPanParams.distanceTravelled = sv.zoomPanParams.distanceTravelled + Jutil.norm(dx, dy) * sv.zoomPanParams.mScaleFactor;
            // Distance on screen is multiplied by the zoom factor before the conversion to mm.
            v = ADM.px2mm(Jutil.norm(dx, dy) * sv.zoomPanParams.mScaleFactor) / (dt / 1000);
            float vFract = Jutil.getFract(v, 0, maxSpeed);
            factSpeed = 1 + speedMaxFactor * vFract * vFract * vFract;

            blurSize = Jutil.ceil(blurSizeDefault * factSpeed / sv.zoomPanParams.mScaleFactor);
            blurSize = Jutil.clip(blurSize, 1, 200);
            scratchyPaint.setMaskFilter(new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL));

            //brush grows near the screen borders
            factBorder = 1;
            // The band is 8% of the screen divided by zoom. Inside it factBorder falls from 3.0 at
            // the very edge to 1.5 at the band's inner side; outside it stays 1. Example at zoom
            // 1: x at 4% of the width, with getFract giving 0.5, yields 1.5 * (1 - 0.5 + 1) =
            // 2.25. The y test runs after the x test and replaces its result when both apply.
            float borderHoldX = 0.08f / sv.zoomPanParams.mScaleFactor;

            float fractX = coordX / ADM.dpWidth;
            float fractY = coordY / ADM.dpHeight;
            if (fractX < borderHoldX) {
                factBorder = (borderMaxFactor * (1 - Jutil.getFract(fractX, 0, borderHoldX) + 1));
            } else if (fractX > 1 - borderHoldX) {
                factBorder = (borderMaxFactor * (Jutil.getFract(fractX, 1 - borderHoldX, 1) + 1));
            }
            if (fractY < borderHoldX) {
                factBorder = (borderMaxFactor * (1 - Jutil.getFract(fractY, 0, borderHoldX) + 1));
            } else if (fractY > 1 - borderHoldX) {
                factBorder = (borderMaxFactor * (Jutil.getFract(fractY, 1 - borderHoldX, 1) + 1));
            }
            // Zooming in thins the stroke in image pixels so it keeps the same size on screen.
            factZoom = 1 / sv.zoomPanParams.mScaleFactor;
            brushSize = Jutil.round(brushSizeDefault * factBorder * factZoom * factSpeed);
            scratchyPaint.setStrokeWidth(brushSize);

            tempx = coordX;
            tempy = coordY;
        }
    }

    /**
     * Stores likes per content and brush pair under the "rating" column and draws the swatch
     * overlays: a heart on liked swatches, a corner triangle with a dot on never-used ones, and a
     * tinted fill with a green frame on the current brush. A rating below 1, including the -1 of a
     * missing key, counts as not liked.
     */
    public class RatingSys {
        private float x_heart_swatch, y_heart_swatch;
        /**
         * Index of the heart button in menuButtonsLower.
         */
        int FBI_HEART = 1;
        private Boolean isRedHeartSetupDone = false;
        private float fractCurrentBorder = 0.05f;
        private float sx = 0.2f; //ratio to current swatchwidth x
        private float dx = 0.1f;
        /**
         * Overlay sizes are fractions of this width; setupSwatchAugment replaces it with the real
         * swatch width.
         */
        private int width = 100; //swatch width, assumed square
        private Bitmap heartactive = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_heartactive);
        private Bitmap heart = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_heart);
        private Bitmap heartactiveswatch = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_heartactive_small);
        private Paint paintHeartBG = new Paint(), paintUnUsed, paintUnUsedCircle, paintCurrentBorder, paintCurrent;

        public RatingSys() {
            paintHeartBG.setColor(Color.WHITE);
            paintHeartBG.setAlpha(150);
            paintUnUsed = new Paint();
            paintUnUsed.setColor(Color.BLACK);
            paintUnUsed.setAlpha(220);
            paintUnUsed.setAntiAlias(true);
            paintUnUsedCircle = new Paint();
            paintUnUsedCircle.setColor(Color.WHITE);
            paintUnUsedCircle.setAntiAlias(true);

            paintCurrentBorder = new Paint();
            paintCurrentBorder.setColor(Color.GREEN);
            paintCurrentBorder.setStyle(Paint.Style.STROKE);
            paintCurrentBorder.setAlpha(220);
            paintCurrentBorder.setAntiAlias(true);
            paintCurrent = new Paint();
            paintCurrent.setColor(Color.WHITE);
            paintCurrent.setStyle(Paint.Style.FILL);
            paintCurrent.setAlpha(60);

        }

        /**
         * Brings the heart button's image and switch state in line with the stored rating of the
         * current brush; setViewState calls it whenever the style menu opens.
         */
        private void checkIfCurrentStyleLikedForButton() {
            if (getRating(bctrl.brushIdx) < 1) {
                setButtonHeartUnLiked();
                menuButtonsLower.get(FBI_HEART).setState(false);
                log3("checkIfCurrentStyleLikedForButton: unliked!");
            } else {
                setButtonHeartLiked();
                menuButtonsLower.get(FBI_HEART).setState(true);
                log3("checkIfCurrentStyleLikedForButton: liked!");
            }
        }

        /**
         * A like stores 1 and an unlike 0, then the swatch bar is told to redraw so the heart
         * overlay follows.
         */
        private void likeCurrentStyle() {
            setRating(1);
            setButtonHeartLiked();
            refreshStyleImageAdaper();
        }

        private void unlikeCurrentStyle() {
            setRating(0);
            setButtonHeartUnLiked();
            refreshStyleImageAdaper();
        }

        private void refreshStyleImageAdaper() { //update style adapter to change bg
            styleImageAdapter.notifyDataSetChanged();
        }

        /**
         * Writes the rating under the current scratchling name and records it as "RX" with the
         * value.
         */
        private void setRating(int ratedValue) {
            String scratchlingFn = allContents.get(bctrl.contentIdx) + "_" + bctrl.getBrushCode();
            dbwrite(bctrl.getScratchlingFn(),"rating", ratedValue);
            surfctrl.append("RX", bctrl.getScratchlingFn()+Jutil.DELIM_EXTRA+Jutil.int2str(ratedValue));
            log3("RatingSys value: " + " " + ratedValue + " for img: " + scratchlingFn);
        }

        /**
         * Gives -1 when the pair was never rated.
         */
        public int getRating(int idx_style) {
            return dbread(bctrl.getScratchlingFn(bctrl.contentIdx,idx_style),"rating");
        }

        public void setButtonHeartLiked() {
            log3("setButtonHeartLiked!");
            menuButtonsLower.get(FBI_HEART).bitmap0 = heartactive;
        }

        public void setButtonHeartUnLiked() {
            log3("setButtonHeartUnLiked!");
            menuButtonsLower.get(FBI_HEART).bitmap0 = heart;
        }

        /**
         * Draws the overlays for one swatch. Example for a width of 200: the heart sits at (140,
         * 20) with side 40 over a circle centred at (160, 40) with radius 28; the never-used
         * triangle spans (100, 0), (200, 0) and (200, 100) with a dot of radius 8 centred at (170,
         * 30); the current swatch frame has a stroke width of 10.
         */
        public void augmentSwatch(Canvas canvas, int styleidx) {
            // A liked swatch never shows the never-used triangle, whatever its "wasused" flag.
            if (ratingSys.getRating(styleidx) > 0) {
                    canvas.drawCircle( x_heart_swatch + width*sx/2,y_heart_swatch + width*sx/2, sx*width*0.7f, paintHeartBG);
                    canvas.drawBitmap(heartactiveswatch, x_heart_swatch, y_heart_swatch, null);
            }else if (dbread(bctrl.getScratchlingFn(bctrl.contentIdx,styleidx),"wasused")==-1) {
                //mark unused swatch with a corner triangle
                float p1x = width*0.5f, p1y = 0;
                float p2x = width, p2y = 0;
                float p3x = width, p3y = width*0.5f;
                Path my_path = Jutil.getTrianglePath(p1x,p1y,p2x,p2y,p3x,p3y);
                canvas.drawPath(my_path, paintUnUsed);
                //draw tiny dot next to
                float radius = 0.040f;
                float centercirc1 = 0.81f;
                canvas.drawCircle(centercirc1*width+radius*width,0.19f*width-radius*width,radius*width,paintUnUsedCircle);
            }

            Jutil.tlog("augment for effetive " + styleidx);
            // The highlight follows bctrl.brushIdx at draw time.
            if ((styleidx == bctrl.brushIdx)) { //highlight current style
                canvas.drawRect(0, 0, width, width, paintCurrent);
                canvas.drawRect(0, 0, width, width, paintCurrentBorder);
            }
        }

        /**
         * Called before every augmentSwatch since swatch widths can differ; it places the heart at
         * 0.7 of the width and 0.1 down, resizes the small heart to 0.2 of the width and sets the
         * frame to 0.05 of it.
         */
        public void setupSwatchAugment(int swatchWidth) {
            width = swatchWidth;
            x_heart_swatch = Jutil.round((1-sx-dx)*swatchWidth);
            isRedHeartSetupDone = true;
            y_heart_swatch = Jutil.round(dx*swatchWidth);
            int heartWidth = Jutil.round(sx*swatchWidth);
            heartactiveswatch = Bitmap.createScaledBitmap(heartactiveswatch,heartWidth , heartWidth, false);
            paintCurrentBorder.setStrokeWidth(Jutil.round(fractCurrentBorder*swatchWidth));
        }



    }

    /**
     * Full-screen surface that shows the cover image and lets strokes paint the style image onto
     * it. holderStencilLayer is what is displayed and saved: strokes draw into it with
     * scratchyPaint, whose shader is the style bitmap at display size, so each stroke shows the
     * style at the same pixels. In layered modes strokes clear the stencil instead and
     * holderStyleDrawIn shows through. Touch handling, zoom and pan state, the button menu and the
     * render loop live here.
     */
    public class ScratchView extends SurfaceView implements SurfaceHolder.Callback {
        private static final float TOUCH_TOLERANCE = 4;
        /**
         * Three mask images for USE_MASKER; tapDown chooses one per stroke.
         */
        private Bitmap[] masker = new Bitmap[3];
        private Bitmap currentStyleBitmapHolder = null;
        /**
         * Label image whose pixel colour sum picks the snake under a touch in mosaic mode.
         */
        private Bitmap currentSnakePointerBitmapHolder = null;
        private SurfaceHolder surfaceHolder;
        private Paint mPaint;
        float dimButton;
        float buttonPosRelHeight = 0.88f;
        float buttonRelSize = 0.15f;

        RectF drawBitmapRectF = new RectF();
        long lastTime = 0;
        private ArrayList<Particle> mParticleList = new ArrayList<Particle>();
        private ArrayList<Particle> mRecycleList = new ArrayList<Particle>();

        private ScaleGestureDetector mScaleDetector;
        private Bitmap[] mImage = new Bitmap[3];
        ZoomPanParams zoomPanParams;
        private Bitmap holderStencilLayer;
        private Bitmap holderStyleDrawIn;
        private Bitmap blenderBitmapA;
        private Bitmap blenderBitmapB;
        Paint blenderPaint;
        private Canvas holderStyleDrawInCanvas;
        private Jutil.Oscillator osciBlender;
        private Bitmap blenderBitmapC;
        private Jutil.StepOscillator osciStepBlender;
        float[] hsvtemp = new float[3];
        private Paint textPaint, textPaintBlack, paintDarkRect;
        /**
         * Size of the label image before cropping, needed to map snake coordinates into display
         * pixels.
         */
        private int widthOrig, heightOrig;

        /**
         * Builds the layers for the content selected at construction, the shader or layered setup
         * for the active flags, the scale detector and the menu buttons. postInit calls
         * resetContent right after construction, which loads the cover and the style shader again
         * for the randomly chosen content.
         */
        public ScratchView(Context context) {
            super(context);
            if (USE_BITMAP_SCALING){drawBitmapRectF.set(0, 0, ADM.dpWidth, ADM.dpHeight);}
            if (USE_MASKER) {
                for (int maskidx = 0; maskidx<3;maskidx++){
                masker[maskidx] = Bitmap.createBitmap(loadBitmap("mask"+Jutil.int2str(maskidx+1)));}
            }
            Bitmap origImage;
            // Style index 0 is loaded here only for its size; the new ARGB_8888 bitmap of that
            // size starts fully transparent.
            origImage = Bitmap.createBitmap(loadBitmap(bctrl.contentIdx, 0));
            Bitmap mutableBitmap = Bitmap.createBitmap(origImage.getWidth(), origImage.getHeight(), Bitmap.Config.ARGB_8888);
            if (USE_BITMAP_SCALING||USE_BLENDERS||USE_TRI_BLENDERS||USE_BLENDER_BRUSH ||USE_MOSAICER){
            holderStyleDrawIn = mutableBitmap;
            Canvas canvas = new Canvas(holderStyleDrawIn);
            canvas.drawBitmap(mutableBitmap, 0, 0, null);}
            textPaint = new Paint();
            textPaint.setTextSize(100);
            textPaint.setColor(Color.WHITE);
            textPaintBlack = new Paint();
            textPaintBlack.setTextSize(30);
            textPaintBlack.setColor(Color.BLACK);
            paintDarkRect = new Paint();
            paintDarkRect.setColor(0x99000000);
            if (USE_SHADERS) {
                bctrl.scratchyPaint.setShader(new BitmapShader(mutableBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            // In layered modes strokes erase the stencil with CLEAR, which exposes
            // holderStyleDrawIn drawn beneath it.
            if (USE_BITMAP_SCALING||USE_BLENDERS||USE_TRI_BLENDERS||USE_MOSAICER){bctrl.scratchyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));}
            //make stencil layer
            Bitmap mutableBitmap2;
            Bitmap origImage2;
            // The first stencil is a copy of style 0 at display size; resetContent later fills it
            // with the cover or the saved drawing.
            origImage2 = Bitmap.createBitmap(loadBitmap(bctrl.contentIdx, 0));
            mutableBitmap2 = Bitmap.createBitmap(origImage2.getWidth(), origImage2.getHeight(), Bitmap.Config.ARGB_8888);
            holderStencilLayer = mutableBitmap2;
            Canvas canvas2 = new Canvas(mutableBitmap2);
            canvas2.drawBitmap(origImage2, 0, 0, null);

            if (USE_BLENDERS) {
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
                blenderPaint = new Paint();
                holderStyleDrawInCanvas = new Canvas(holderStyleDrawIn);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,null);
                osciBlender = new Jutil.Oscillator(osciPeriod, true);
            }
            if (USE_TRI_BLENDERS) {
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
                blenderBitmapC = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,2)));
                blenderPaint = new Paint();
                holderStyleDrawInCanvas = new Canvas(holderStyleDrawIn);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,null);
                osciBlender= new Jutil.Oscillator(osciPeriod,true);
            }
            if (USE_BLENDER_BRUSH) {
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderPaint = new Paint();
                bctrl.scratchyPaint.setShader(new BitmapShader(holderStyleDrawIn, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                holderStyleDrawInCanvas = new Canvas(holderStyleDrawIn);
                osciStepBlender= new Jutil.StepOscillator(bctrl.periodBlenderBrushStepper);
            }

            zoomPanParams = new ZoomPanParams();
            // Create our ScaleGestureDetector
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            //style select menu buttons
            menuButtonsUpper = new ArrayList<>();
            // Button side is 0.18 of the width, e.g. 194 for 1080, cut to 60% on tablets; the
            // upper row sits at 14% of the height.
            int dimButtonUpper = Jutil.round(ADM.dpWidth * 0.09f * 2);
            if (isTablet){dimButtonUpper = (int) (dimButtonUpper * 0.6f); }
            float y_upperbutton = Jutil.round(ADM.dpHeight * 0.14f);
            Bitmap origButtonBitmap;
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_grid);
            Jutil.FriendlyButton fbcontent = new Jutil.FriendlyButton(origButtonBitmap, upperbutton_x[0], y_upperbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE,true);
            fbcontent.helpTxt = "more images";
            menuButtonsUpper.add(fbcontent);
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_trash);
            Jutil.FriendlyButton fbreset = new Jutil.FriendlyButton(origButtonBitmap, upperbutton_x[1], y_upperbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
            fbreset.helpTxt = "reset image";
            menuButtonsUpper.add(fbreset);
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_mail);
            Jutil.FriendlyButton fbfeedback = new Jutil.FriendlyButton(origButtonBitmap, upperbutton_x[2], y_upperbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
            fbfeedback.helpTxt = "feedback";
            menuButtonsUpper.add(fbfeedback);
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_share);
            Jutil.FriendlyButton fbshare = new Jutil.FriendlyButton(origButtonBitmap, upperbutton_x[3], y_upperbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
            fbshare.helpTxt = "share";
            menuButtonsUpper.add(fbshare);
            // Developer users get a fifth button below the first at three times the row height;
            // the touch handler knows it as index 4.
            if (surfctrl.checkIfUserIsDev()) {
                Bitmap motchieBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_treasurebox);
                Jutil.FriendlyButton fbtreasure = new Jutil.FriendlyButton(motchieBitmap, upperbutton_x[0], y_upperbutton*3, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
                menuButtonsUpper.add(fbtreasure);
            }
            menuButtonsLower = new ArrayList<>();
            // The lower row sits at 0.87 * 0.86 of the height, e.g. 1496 for 2000, above where the
            // swatch bar starts.
            float y_lowerbutton = Jutil.round((1-STYLEIMAGE_YRATIO) * ADM.dpHeight * (1-0.14f));
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_shuffle);
            Jutil.FriendlyButton fbshuffle = new Jutil.FriendlyButton(origButtonBitmap, lowerbutton_x[0], y_lowerbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
            fbshuffle.helpTxt = "auto style flow";
            // Switch buttons get a green label while active; both lower buttons are switches.
            fbshuffle.isSwitch = true;
            menuButtonsLower.add(fbshuffle);
            origButtonBitmap = BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_heart);
            Jutil.FriendlyButton fbheart = new Jutil.FriendlyButton(origButtonBitmap, lowerbutton_x[1], y_lowerbutton, dimButtonUpper, Jutil.BUTTON_DEFAULTWHITE, true);
            fbheart.helpTxt = "like style";
            fbheart.isSwitch = true;
            menuButtonsLower.add(fbheart);
            // Runs on the main thread once postInit is done, so it sets the style of the content
            // that postInit picked.
            Jutil.timerRun(0, () -> setActiveStyle(1));
            // Callbacks on this holder start and stop the render loop.
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
        }
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * The first creation picks the first screen: the content grid when the story was shown or
         * the expansion pack is used (onCreate already handled its story), otherwise the story.
         * Every creation starts the render thread unless it is running. Each frame waits until
         * REDRAW_REFRESH_RATE ms have passed since the previous one, e.g. 8 ms more when the last
         * frame was 12 ms ago, then prepares the blend layers and draws under the holder lock.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceNeverCreated) {
                surfaceNeverCreated = false; //surfaceCreated may be called more than once

                if (!USE_FORCESTORYEVERYTIME && ((dbread("story_shown") != -1)||USE_EXPANSION_APK)){
                    vctrl.setViewState(vctrl.SVS_CONTENTGRID);
                }else{
                    vctrl.setViewState(vctrl.SVS_STORY);
                    startStory();
                }
            }
            if (!scratchViewRedrawRunning){
                scratchViewRedrawRunning = true;
                Jutil.threadRun(() -> {
                    long nowMs, diffMs;
                    while(scratchViewRedrawRunning) {
                        nowMs = Jutil.getTimeMs();
                        diffMs = nowMs - lastImgRefreshTime;
                        //wait to simulate specified FPS
                        if(diffMs < REDRAW_REFRESH_RATE){
                            SystemClock.sleep(REDRAW_REFRESH_RATE - diffMs);
                        }
                        lastImgRefreshTime = Jutil.getTimeMs();
                        if ((sv != null) && (sv.getVisibility() == View.VISIBLE)) {
                            // Drawing is skipped while the surface is not valid, as between its
                            // destruction and recreation.
                            if (holder.getSurface().isValid()) {
                                sv.prepareBitmapsForDrawing();
                                Rect dirty = new Rect(0, 0, (int) ADM.dpWidth, (int) ADM.dpHeight);
                                Canvas canvas = holder.lockCanvas(dirty);
                                // Holding the lock on the holder keeps doDraw from running at the
                                // same time as other code that holds it.
                                synchronized (sv.surfaceHolder) {
                                    sv.doDraw(canvas);
                                }
                                if (canvas != null && holder.getSurface().isValid()) {
                                    try {
                                        // An exception while posting ends the render loop, and the
                                        // next surfaceCreated starts it again.
                                        holder.unlockCanvasAndPost(canvas);
                                    } catch (Exception e) {scratchViewRedrawRunning = false; break;}
                                }
                            }
                        }
                    }
                });
            }

        }
        /**
         * Updates holderStyleDrawIn for the blend modes once per frame and does nothing when none
         * is on. Two-image blending draws A at alpha 255 * fract and B at the remainder, e.g.
         * fract 0.25 gives 64 and 191; fract is read before update, so each frame uses the
         * previous oscillator value. Three-image blending maps fract to 0..510, crossing A to B in
         * the lower half and B to C in the upper, e.g. fract 0.75 gives 383, so B at 127 and C at
         * 128.
         */
        protected void prepareBitmapsForDrawing(){
            if (USE_BLENDERS) {
                int fracto = Jutil.round(255*osciBlender.fract);
                osciBlender.update();
                blenderPaint.setAlpha(fracto);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,blenderPaint);
                blenderPaint.setAlpha(255-fracto);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapB,0,0,blenderPaint);
                }
            // The blender brush runs only while exactly one finger is down and advances only while
            // blockFlow is set. After each completed oscillation A or B, chosen by linearUp, is
            // reloaded with the next style in styleRandomOrder, its index wrapping at the end of
            // the list.
            if (USE_BLENDER_BRUSH&&(zoomPanParams.nmbFingersTouching==1)) {
                if (bctrl.blockFlow){osciStepBlender.update();}
                int fracto = Jutil.round(255*osciStepBlender.fract);
                blenderPaint.setAlpha(fracto);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,blenderPaint);
                blenderPaint.setAlpha(255-fracto);
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapB,0,0,blenderPaint);
                if (osciStepBlender.nmbOscillations>bctrl.lastNmbOscillations) { //a full oscillation is completed
                    bctrl.lastNmbOscillations = osciStepBlender.nmbOscillations;
                    Jutil.tlog("fractcheck "+osciStepBlender.linearUp+" fractcheck alpha "+fracto);
                    if (osciStepBlender.linearUp){
                        bctrl.brushIdxBlenderA++;
                        if (bctrl.brushIdxBlenderA>=bctrl.styleRandomOrder.size()){bctrl.brushIdxBlenderA=0;}
                        blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.styleRandomOrder.get(bctrl.brushIdxBlenderA))));
                    }else{
                        bctrl.brushIdxBlenderB++;
                        if (bctrl.brushIdxBlenderB >= bctrl.styleRandomOrder.size()){bctrl.brushIdxBlenderB = 0;}
                        blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.styleRandomOrder.get(bctrl.brushIdxBlenderB))));
                    }
                }
            }
            if (USE_TRI_BLENDERS) {
                int fracto = Jutil.round(510*osciBlender.fract);
                osciBlender.update();
                if (fracto<255){
                    blenderPaint.setAlpha(255-fracto);
                    holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,blenderPaint);
                    blenderPaint.setAlpha(fracto);
                    holderStyleDrawInCanvas.drawBitmap(blenderBitmapB,0,0,blenderPaint);
                }else{
                    blenderPaint.setAlpha(510-fracto);
                    holderStyleDrawInCanvas.drawBitmap(blenderBitmapB,0,0,blenderPaint);
                    blenderPaint.setAlpha(fracto-255);
                    holderStyleDrawInCanvas.drawBitmap(blenderBitmapC,0,0,blenderPaint);
                }
            }
        }
        /**
         * Draws the image in the draw and style menu states with the zoom transform: scale by
         * mScaleFactor around the scale point, then shift by mPos, the inverse of the mapping in
         * onTouchEvent. With shaders on only the stencil is drawn, since strokes write the style
         * into it. The style menu adds a dark overlay, the buttons with labels beneath them and,
         * for developers, the content and brush codes.
         */
        protected void doDraw(Canvas canvas) {
            if (canvas == null) return; //quit if no surface
        if (vctrl.isCurrentViewState(vctrl.SVS_DRAW) || vctrl.isCurrentViewState(vctrl.SVS_STYLESELECTMENU)){
            if (USE_ZOOMING) {
                canvas.save();
                canvas.scale(zoomPanParams.mScaleFactor, zoomPanParams.mScaleFactor, zoomPanParams.scalePointX, zoomPanParams.scalePointY);
                canvas.translate(zoomPanParams.mPosX, zoomPanParams.mPosY);
            }
            if (USE_MOSAICER){
                canvas.drawBitmap(holderStyleDrawIn,0,0,null);
                canvas.drawBitmap(holderStencilLayer, 0, 0, null);
            }
            if (!USE_SHADERS&&!USE_BLENDER_BRUSH) {
                if (USE_BLENDERS||USE_TRI_BLENDERS){
                    canvas.drawBitmap(holderStyleDrawIn,0,0,null);
                    canvas.drawBitmap(holderStencilLayer,0,0,null);}
                if (USE_BITMAP_SCALING) {
                    canvas.drawBitmap(holderStyleDrawIn,null,drawBitmapRectF,null);
                    canvas.drawBitmap(holderStencilLayer, null, drawBitmapRectF, null);
                }
            } else {
                canvas.drawBitmap(holderStencilLayer, 0, 0, null);
            }
            if (USE_ZOOMING) {
                canvas.restore();
            }}

            //DRAW STYLE SELECT MENU
            if (vctrl.isCurrentViewState(vctrl.SVS_STYLESELECTMENU)) {
                // The 0x99 alpha darkens the picture so the buttons stand out over it.
                canvas.drawRect(0,0, ADM.dpWidth, ADM.dpHeight, paintDarkRect);

                textPaint.setTextSize(ADM.dpWidth/30);
                for (Jutil.FriendlyButton fb : menuButtonsUpper) {
                    fb.draw(canvas);
                    if (fb.isSwitch&&fb.isActive) {
                        textPaint.setColor(Color.GREEN);
                    }else{
                        textPaint.setColor(Color.WHITE);
                    }
                    // Labels are centred under each button, 0.95 of a button size below its
                    // centre, with text size a thirtieth of the width.
                    canvas.drawText(fb.helpTxt, fb.cx - (textPaint.measureText(fb.helpTxt)) / 2,
                            fb.cy + fb.dimButton*0.95f, textPaint);
                }
                for (Jutil.FriendlyButton fb : menuButtonsLower) {
                    fb.draw(canvas);
                    if (fb.isSwitch&&fb.isActive) { //green when activated
                        textPaint.setColor(Color.GREEN);
                    }else{
                        textPaint.setColor(Color.WHITE);
                    }
                    canvas.drawText(fb.helpTxt, fb.cx - (textPaint.measureText(fb.helpTxt)) / 2,
                            fb.cy + fb.dimButton*0.95f, textPaint);
                }

                if (surfctrl.checkIfUserIsDev()){
                    textPaint.setTextSize(100);
                    canvas.drawText( bctrl.getContentCode().toUpperCase() +"_"+bctrl.getBrushCode().toUpperCase(), 100,
                            ADM.dpHeight*0.6f, textPaint);
                }
            }
        }
        /**
         * Moves every particle and moves those outside the view or older than 200 ms into
         * mRecycleList; after a removal the index steps back so the element that slid into the
         * slot is not skipped.
         */
        public void refreshParticles() {
            synchronized (mParticleList) {
                //move
                for (int i = 0; i < mParticleList.size(); i++) {
                    Particle p = mParticleList.get(i);
                    p.move();
                    if ((p.x < 0) || (p.x > getWidth()) || (p.y < 0) || (p.y > getHeight()) || Jutil.getTimeMs() - p.birthTime > 200) {
                        mRecycleList.add(mParticleList.remove(i));
                        i--;
                    }
                }
            }
        }

        private Bitmap loadBitmap(int idx_content, int idx_style) {
            return loadBitmap(idx_content,idx_style,0); //0 is original, 1... are blenders.
        }

        /**
         * Builds "i_<content>_<brushcode>", or for style index -1 the cover "i_<content>_conto".
         * blender 1 loads the "_blender" drawable and higher values "_blender2", falling back to
         * the plain drawable when the variant is missing; these always come from drawables.
         * blender 0 reads "<name>.jpg" from the expansion zip or the drawable. Every result passes
         * through autoCropScaleBitmap, so it has the display size.
         */
        private Bitmap loadBitmap(int idx_content, int idx_style, int blender) {
            String fn="error_error";
            if (idx_style==-1) {
                fn = "i_" + bctrl.getContentCode(idx_content)+"_conto";
            }else{
                fn = "i_" + bctrl.getContentCode(idx_content) + "_" + bctrl.getBrushCode(idx_style, idx_content);
            }
            Bitmap bitmap = null;
            if (blender>0) {
                log3("loadbitmap called with blenderbrother styleIdx " + idx_style);
                int fn_resID = 0;
                if(blender==1) {
                    fn_resID = getResources().getIdentifier(fn + "_blender", "drawable", getPackageName());
                }else {
                    fn_resID = getResources().getIdentifier(fn + "_blender2", "drawable", getPackageName());
                }
                if (fn_resID <= 0) { //if no specific blender picture assigned, load current style
                    fn_resID = getResources().getIdentifier(fn, "drawable", getPackageName());}
                int[] validationSizeBlender = Jutil.getActualBitmapSize(getResources(), fn_resID);
                int validatedWidthBlender = validationSizeBlender[0];
                int validatedHeightBlender = validationSizeBlender[1];
                bitmap = Jutil.decodeSampledBitmapFromResource(getResources(), fn_resID, validatedWidthBlender, validatedHeightBlender);
            } else {
                log3("loadbitmap called with styleIdx " + idx_style+" and filename is "+ fn);
                if(USE_EXPANSION_APK) {
                    AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor(fn + ".jpg");
                    try (FileInputStream fis = fd.createInputStream()) {
                        bitmap = BitmapFactory.decodeStream(fis);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                int fn_resID = getResources().getIdentifier(fn, "drawable", getPackageName());
                int[] validationSizeBlender = Jutil.getActualBitmapSize(getResources(), fn_resID);
                int validatedWidthBlender = validationSizeBlender[0];
                int validatedHeightBlender = validationSizeBlender[1];
                bitmap = Jutil.decodeSampledBitmapFromResource(getResources(), fn_resID, validatedWidthBlender, validatedHeightBlender);}
            }
            if (bitmap == null) {
                String fn_b = bctrl.getContentCode(idx_content) + "_" + bctrl.getBrushCode(idx_style, idx_content);
                elog("loadBitmap: bad bitmap was null! idxContent: "+idx_content+" idxStyle: "+idx_style+" fn_img: "+fn_b);
            }
            return autoCropScaleBitmap(bitmap);
        }
        /**
         * Loads a named image, used for the mask images, and crops and scales it to the display
         * the same way.
         */
        private Bitmap loadBitmap(String fn) {
            Bitmap bitmap = null;
            if(USE_EXPANSION_APK) {
                AssetFileDescriptor fd = expansionFilePointer.getAssetFileDescriptor(fn + ".jpg");
                try (FileInputStream fis = fd.createInputStream()) {
                    bitmap = BitmapFactory.decodeStream(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                int fn_resID = getResources().getIdentifier(fn, "drawable", getPackageName());
                int[] validationSize = Jutil.getActualBitmapSize(getResources(), fn_resID);
                int validatedWidth = validationSize[0];
                int validatedHeight = validationSize[1];
                bitmap = Jutil.decodeSampledBitmapFromResource(getResources(), fn_resID, validatedWidth, validatedHeight);}
            return autoCropScaleBitmap(bitmap);
        }
        /**
         * Returns [x, y]. Example: a 1000 x 1000 image on a 1080 x 2160 display is wider than the
         * display ratio, so (1000 - 500) / 2 = 250 is cut from each side and the rest scaled by
         * 1000 / 2160; the source point (500, 500) then lands at about (540, 1080), the display
         * centre.
         */
        private Integer[] autoCropScaleCoordinates(int inputWidth, int inputHeight, int coordX, int coordY) {
            Integer[] coordprime = new Integer[2];
            float aspectOrigImage = inputHeight / (float) inputWidth;
            int x,y;
            // Maps a pixel of the original image into display pixels. It shifts by the centred crop
            // on one side, then scales by the side that fits the display.
            if (aspectOrigImage < ADM.aspectRatio) { //pic wider than display ratio, crop sides
                float downscalefact = inputHeight / ADM.dpHeight;
                y = coordY;
                y = Jutil.floor(y / downscalefact);
                x = coordX;
                int cropSize = Jutil.round((inputWidth - Jutil.floor(inputHeight / ADM.aspectRatio)) / 2);
                x = Jutil.floor((x - cropSize)/downscalefact);
            } else { //pic higher than display ratio, crop top/bottom
                float downscalefact = inputWidth / ADM.dpWidth;
                x = coordX;
                x = Jutil.floor(x / downscalefact);
                y = coordY;
                int cropSize = Jutil.round((inputHeight - Jutil.floor(inputWidth * ADM.aspectRatio)) / 2);
                y = Jutil.floor((y - cropSize)/downscalefact);
            }
            coordprime[0] = x;
            coordprime[1] = y;
            return coordprime;
        }
        private Bitmap autoCropScaleBitmap(Bitmap origImageBitmap) {
            return autoCropScaleBitmap(origImageBitmap,true);
        }
        /**
         * Turns landscape images upright by a 90 degree rotation, crops the centre to the
         * display's height-to-width ratio and scales to the display size. The integer division in
         * the rotation test is below 1 only when height is less than width. Example: 1500 x 2000
         * on a 1080 x 2160 display keeps a 1000-wide middle strip from x 250, then scales it to
         * 1080 x 2160. With filter false the sampling is nearest neighbour.
         */
        private Bitmap autoCropScaleBitmap(Bitmap origImageBitmap, Boolean filter) {
            if((origImageBitmap.getHeight()/origImageBitmap.getWidth())<1){
                //landscape pictures are rotated to portrait
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                origImageBitmap = Bitmap.createBitmap(origImageBitmap, 0, 0, origImageBitmap.getWidth(), origImageBitmap.getHeight(), matrix, filter);
            }
            Bitmap resizedBitmap = null;
            float targetRatio = ADM.dpHeight / ADM.dpWidth;//y/x
            int origHeight = origImageBitmap.getHeight();
            int origWidth = origImageBitmap.getWidth();
            float originalRatio = (origHeight / (float) origWidth);//y/x
            if (originalRatio < targetRatio) {
                int croppedWidth = Jutil.floor(origHeight / targetRatio);
                int cropSize = Jutil.round((origWidth - croppedWidth) / 2);
                resizedBitmap = Bitmap.createBitmap(origImageBitmap,
                        cropSize, 0, croppedWidth, origHeight);
            } else {
                int croppedHeight = Jutil.floor(origWidth * targetRatio);
                int cropSize = Jutil.round((origHeight - croppedHeight) / 2);
                resizedBitmap = Bitmap.createBitmap(origImageBitmap,
                        0, cropSize, origWidth, croppedHeight);
            }
            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, Jutil.floor(ADM.dpWidth), Jutil.floor(ADM.dpHeight), filter);
            if (USE_BITMAP_SCALING) {
                resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, Jutil.floor(resizedBitmap.getWidth()*downscalefract), Jutil.floor(resizedBitmap.getHeight()*downscalefract),filter);
            }
            return resizedBitmap;
        }
        /**
         * Draws one stroke segment into the stencil. The first segment with a never-used brush
         * stores "wasused" and redraws highlighted swatches so the triangle leaves the current
         * one. A line is drawn only from a recorded previous point, so the first move after a
         * touch, a second finger or a brush change only records its position.
         */
        private void scratch(Paint paint, float x, float y, float dt) { //DRAW
                    if (bctrl.swatchNeverUsed == true){
                        bctrl.swatchNeverUsed = false;
                        dbwrite(bctrl.getScratchlingFn(),"wasused",1);
                        smartRemoveGreenBoundaryInStyleBar(-1);//-1 matches no swatch
                    }
                    Canvas scratchCanvas = new Canvas(holderStencilLayer);
                    if (bctrl.last_cx != -1) {
                        scratchCanvas.drawLine(bctrl.last_cx, bctrl.last_cy, x, y, paint);
                    }
                    bctrl.last_cx=x;bctrl.last_cy=y;
                    bctrl.ymax = y;
                    zoomPanParams.didScratch = true;

        }
        /**
         * Fills a whole snake at once: the label pixel under the touch gives r + g + b, which
         * indexes allSnakes, and that snake's path is filled into the stencil with the current
         * paint. Each snake is filled once per style, its flag staying set until setActiveStyle.
         * Touches outside the label image or with no snakes loaded draw nothing. Example: a label
         * pixel of (3, 0, 0) selects snake 3.
         */
        private void scratchMosaic(Paint paint, float x, float y, float dt) { //DRAW
                    Canvas scratchCanvas = new Canvas(holderStencilLayer);
                    if (allSnakes!=null&&allSnakes.size()>0&&currentSnakePointerBitmapHolder != null&&x>=0&&y>=0&&x<currentSnakePointerBitmapHolder.getWidth()&&y<currentSnakePointerBitmapHolder.getHeight()){//catch out of bound
                        int snakeRGB = currentSnakePointerBitmapHolder.getPixel(Jutil.floor(x), Jutil.floor(y));
                        int snakeColor = Color.red(snakeRGB)+Color.green(snakeRGB)+Color.blue(snakeRGB);
                            if (!snakeProtected[snakeColor]) {
                                Path path = new Path();
                                Integer[][] snakeCoords = allSnakes.get(snakeColor);
                                path.moveTo(snakeCoords[0][0], snakeCoords[0][1]); // used for first point
                                for (int index = 1; index < snakeCoords.length; index++) {
                                    path.lineTo(snakeCoords[index][0], snakeCoords[index][1]);
                                }
                                scratchCanvas.drawPath(path, paint);
                                snakeProtected[snakeColor] = true;
                            }
                        }
                        bctrl.last_cx=x;bctrl.last_cy=y;

            }
        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            // Ends the render loop; surfaceCreated starts it again.
            scratchViewRedrawRunning = false;
        }
        /**
         * Converts the touch to image coordinates with the inverse of doDraw's transform, then
         * acts by event type: one-finger moves draw, two-finger moves pan, pointer events count
         * fingers, and lifting the last finger handles menu buttons, double taps and shuffle
         * changes. Example: zoom 2 around (540, 1080) with mPos (100, 0) maps a touch at (540,
         * 1080) to x = 0 / 2 - 100 + 540 = 440. It always returns true so every event of a gesture
         * keeps arriving.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = -1, y = -1;
            // Let the ScaleGestureDetector inspect all events.
            mScaleDetector.onTouchEvent(event);
            if (USE_ZOOMING){
                x = (event.getX() - zoomPanParams.scalePointX) / zoomPanParams.mScaleFactor - zoomPanParams.mPosX + zoomPanParams.scalePointX;
                y = (event.getY() - zoomPanParams.scalePointY) / zoomPanParams.mScaleFactor - zoomPanParams.mPosY + zoomPanParams.scalePointY;
            }else{
                x=event.getX();y=event.getY();
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    // In the style menu moves are ignored; the buttons react on release.
                    if (vctrl.isCurrentViewState(vctrl.SVS_STYLESELECTMENU)) {
                        break;
                    } else if (vctrl.isCurrentViewState(vctrl.SVS_DRAW)) {
                        if (zoomPanParams.nmbFingersTouching == 1) {
                            // The last point is kept in scaled units so a switch to two fingers
                            // pans on from here.
                            zoomPanParams.mLastTouchX1 = (event.getX() - zoomPanParams.scalePointX) / zoomPanParams.mScaleFactor;
                            zoomPanParams.mLastTouchY1 = (event.getY() - zoomPanParams.scalePointY) / zoomPanParams.mScaleFactor;
                            bctrl.setScratchPaint(x, y);
                            // Mosaic mode fills whole shapes, so the paint becomes an unblurred
                            // fill of width 1 after setScratchPaint has set width and blur.
                            if (USE_MOSAICER){
                                bctrl.scratchyPaint.setStyle(Paint.Style.FILL);
                                bctrl.scratchyPaint.setMaskFilter(null);
                                bctrl.scratchyPaint.setStrokeWidth(1);
                                scratchMosaic(bctrl.scratchyPaint, x, y, bctrl.dt);
                            }else{if (Jutil.getTimeMs()-zoomPanParams.timeDown>100){scratch(bctrl.scratchyPaint, x, y, bctrl.dt); if (USE_AUTOHIDER){vctrl.checkStyleBarVisibility();}}} // DRAW HERE
                        } else if (zoomPanParams.nmbFingersTouching == 2) {
                            //two fingers pan the canvas
                            float mx = (event.getX() - zoomPanParams.scalePointX) / zoomPanParams.mScaleFactor;
                            float my = (event.getY() - zoomPanParams.scalePointY) / zoomPanParams.mScaleFactor;
                            // -1 means no previous pan point, as right after tapUp, so the first
                            // pan event only records a position.
                            if (zoomPanParams.mLastTouchX1 != -1) {
                                float deltaX = mx - zoomPanParams.mLastTouchX1;
                                float deltaY = my - zoomPanParams.mLastTouchY1;
                                zoomPanParams.mPosX += deltaX;
                                zoomPanParams.mPosY += deltaY;
                                // Pan is clamped to ±(1 - 1/zoom) * 0.5 of the screen size; at
                                // zoom 2 on a width of 1080 mPosX stays within ±270.
                                float maxX = (((1 - (1 / zoomPanParams.mScaleFactor)) * 0.5f) * ADM.dpWidth);//(+-)
                                float maxY = (((1 - (1 / zoomPanParams.mScaleFactor)) * 0.5f) * ADM.dpHeight);
                                zoomPanParams.mPosX = Jutil.clip(zoomPanParams.mPosX, -maxX, maxX);
                                zoomPanParams.mPosY = Jutil.clip(zoomPanParams.mPosY, -maxY, maxY);
                            }
                            zoomPanParams.mLastTouchX1 = mx;
                            zoomPanParams.mLastTouchY1 = my;
                            break;
                        }
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN: //start drawing line
                    // A new touch always starts with one finger and seeds tempx and tempy, so the
                    // first speed in setScratchPaint is measured from this point.
                    zoomPanParams.nmbFingersTouching = 1;
                    bctrl.tempx = x;
                    bctrl.tempy = y;
                    log3("ACTION_DOWN! (one finger)");
                    zoomPanParams.tapDown(x,y);
                    if (USE_ZOOMING){
                        zoomPanParams.mLastTouchX1 = (event.getX() - zoomPanParams.scalePointX) / zoomPanParams.mScaleFactor;
                        zoomPanParams.mLastTouchY1 = (event.getY() - zoomPanParams.scalePointY) / zoomPanParams.mScaleFactor;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    zoomPanParams.nmbFingersTouching--;
                    log3("ACTION_POINTER_UP! nmbtouching " + zoomPanParams.nmbFingersTouching);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    zoomPanParams.nmbFingersTouching++;
                    // A second finger breaks the stroke so the line does not jump when drawing
                    // resumes.
                    bctrl.last_cx = -1;
                    log3("ACTION_POINTER_DOWN! nmbtouching " + zoomPanParams.nmbFingersTouching);
                    break;

                case MotionEvent.ACTION_UP: //stop drawing line
                    // tapUp runs before last_cx is cleared, so scratchReportAppend still sees the
                    // last point of the stroke.
                    zoomPanParams.tapUp(x,y);
                    log3("ACTION_UP! resetting all...");
                    bctrl.last_cx = -1;

                    if (vctrl.isCurrentViewState(vctrl.SVS_STYLESELECTMENU)) {
                        float xevent = event.getX();
                        float yevent = event.getY();
                        Boolean buttonPressedAlready = false;
                        for (int idxf = 0; idxf < menuButtonsUpper.size(); idxf++) {
                            float dist = Jutil.norm(menuButtonsUpper.get(idxf).cx - xevent, menuButtonsUpper.get(idxf).cy - yevent);
                            // A release counts as a press when it lands within 0.65 of a button
                            // size of that button's centre; buttonPressedAlready limits each
                            // release to one button.
                            if (dist < menuButtonsUpper.get(idxf).dimButton*0.65f) {
                                if ((idxf == 0)&& !buttonPressedAlready) {
                                    // A hold longer than TIME_LONGTAP, 500 ms, on the grid button
                                    // jumps to a random content with its first shuffle style
                                    // instead of opening the grid.
                                    if (zoomPanParams.isLongTapWorthy()){
                                        log3("Button CONTENTGRID pressed LONG: RANDOM CONT!");
                                        saveLastBitmap();
                                        bctrl.setRandomContent();
                                        sv.resetContent(true);
                                        initStyleButtonBar();
                                        bctrl.setRandomStyle();
                                        bctrl.lastBrushIdxEffective = bctrl.brushIdx; //first random style counts as effective
                                        surfctrl.append("BCG","");
                                        vctrl.setViewState(vctrl.SVS_DRAW);
                                    } else { //short click for content grid
                                        log3("Button CONTENTGRID pressed!");
                                        saveLastBitmap();
                                        vctrl.setViewState(vctrl.SVS_CONTENTGRID);
                                        surfctrl.append("BCG","X",true);
                                    }
                                    buttonPressedAlready = true;
                                } else if ((idxf == 1)&& !buttonPressedAlready) {
                                    log3("Button TRASH pressed!");
                                    // A reset without the saved drawing loads the clean cover.
                                    sv.resetContent(false);
                                    buttonPressedAlready = true;
                                    surfctrl.append("BT", bctrl.getScratchlingFn());
                                    vctrl.setViewState(vctrl.SVS_DRAW);
                                } else if ((idxf == 2)&& !buttonPressedAlready) {
                                    log3("Button MAIL pressed!");
                                    // The feedback text is sent with the version tag through
                                    // NetworkTask under the user's FULLPHONEUSER.
                                    Jutil.dialog(MainActivity.this.getLocalContext(), true, "feedback to devs", "happy to hear from you!", "send", "cancel", (EditText e)-> {
                                        String msg = e.getText().toString()+"\n "+MainActivity.this.surfctrl.getVersionCode();
                                        MainActivity.this.log3("sending feedback to server");
                                        new NetworkTask("feedback", msg, MainActivity.this.surfctrl.FULLPHONEUSER).execute();
                                        Jutil.toast("thanks!");
                                    }, null);
                                    buttonPressedAlready = true;
                                } else if ((idxf == 3)&& !buttonPressedAlready) {
                                    log3("Button SHARE pressed!");
                                    surfctrl.append("BP", bctrl.getScratchlingFn());
                                    // Shares a watermarked copy of the current stencil layer.
                                    Jutil.sharingIsCaring(addWaterMark(holderStencilLayer),getContext());
                                    buttonPressedAlready = true;
                                } else if ((idxf == 4)&& !buttonPressedAlready) {
                                    if (surfctrl.checkIfUserIsDev()) {
                                        log3("Button MOTCHIE pressed!");
                                        buttonPressedAlready = true;
                                        startActivity(new Intent(MainActivity.this, MotchActivity.class));
                                    }
                            } } }
                        for (int idxf = 0; idxf < menuButtonsLower.size(); idxf++) {
                            float dist = Jutil.norm(menuButtonsLower.get(idxf).cx - xevent, menuButtonsLower.get(idxf).cy - yevent);
                            if (dist < menuButtonsLower.get(idxf).dimButton*0.65f) {
                                if (idxf==0&& !buttonPressedAlready) {
                                    log3("Button SHUFFLE pressed!");
                                    buttonPressedAlready = true;
                                    Jutil.FriendlyButton fb_shuffle = menuButtonsLower.get(idxf);
                                    if (fb_shuffle.isActive){
                                        bctrl.deactivateShuffleMode();
                                        fb_shuffle.setState(false);
                                    } else {
                                        // setActiveStyle applies the style that
                                        // activateShuffleMode has just picked, then the view
                                        // returns to drawing.
                                        bctrl.activateShuffleMode();
                                        sv.setActiveStyle(bctrl.brushIdx);
                                        fb_shuffle.setState(true);
                                        vctrl.setViewState(vctrl.SVS_DRAW);
                                    }
                                } else if (idxf==1&& !buttonPressedAlready) {
                                    log3("Button HEART pressed!");
                                    buttonPressedAlready = true;
                                    Jutil.FriendlyButton fb_ratingheart = menuButtonsLower.get(idxf);
                                    if (fb_ratingheart.isActive){
                                        fb_ratingheart.setState(false);
                                        ratingSys.unlikeCurrentStyle();
                                    } else {
                                        fb_ratingheart.setState(true);
                                        ratingSys.likeCurrentStyle();
                                    }
                                }
                            }
                        }
                        // A release that hits no button leaves the menu for drawing.
                        if (!buttonPressedAlready) {
                            log3("Upper button not hit! Going back");
                            vctrl.setViewState(vctrl.SVS_DRAW);
                        }
                        break;
                    }
                    if (vctrl.isCurrentViewState(vctrl.SVS_DRAW)){
                        // A double tap opens the style menu; in shuffle mode brushIdx is first set
                        // back to lastBrushIdxEffective and that style applied.
                        if (zoomPanParams.isDoubleTapWorthy()){
                            if (bctrl.isStyleShuffleMode){
                                bctrl.brushIdx = bctrl.lastBrushIdxEffective;
                                sv.setActiveStyle(bctrl.lastBrushIdxEffective);
                                log3("resetting brushidx to "+bctrl.brushIdx);
                            }
                            vctrl.setViewState(vctrl.SVS_STYLESELECTMENU);
                            surfctrl.append("DT",bctrl.getScratchlingFn());
                            break;
                        }else if (!USE_BLENDER_BRUSH&&bctrl.isStyleShuffleMode&&(zoomPanParams.timeTouched>200)) {
                            // Reached in shuffle mode after a touch longer than 200 ms. Away from
                            // the edges each such release moves to the next shuffle style. Within
                            // 3% of the width or height, e.g. x below 32.4 or above 1047.6 on a
                            // width of 1080, the change needs the finger to have been off the
                            // screen for more than 300 ms before this touch.
                            Boolean nearEdgeX = false;
                            if (zoomPanParams.x_up<ADM.dpWidth*0.03f||zoomPanParams.x_up>ADM.dpWidth*0.97f){nearEdgeX=true;}
                            Boolean nearEdgeY = false;
                            if (zoomPanParams.y_up<ADM.dpHeight*0.03f||zoomPanParams.y_up>ADM.dpHeight*0.97f){nearEdgeY=true;}
                            if (nearEdgeX||nearEdgeY){ //IF NEAR EDGE
                                if (zoomPanParams.timeNotTouching>300) {
                                    bctrl.setRandomStyle();
                                    sv.setActiveStyle(bctrl.brushIdx);
                                }
                            }else{
                                bctrl.setRandomStyle(); //setRandomStyle includes newBrushSelected()
                                sv.setActiveStyle(bctrl.brushIdx);}
                        }
                        // The bar check runs after the inactivity delay, by which time the bar may
                        // hide.
                        if (USE_AUTOHIDER){Jutil.timerRun(vctrl.timeHideAfterInact, () -> {vctrl.checkStyleBarVisibility();});}
                    }
                    break;

            }
            return true;
        }

        /**
         * Applies bctrl.brushIdx as the stroke style. Mosaic flags are cleared so every snake can
         * be filled again; in layered modes the current style is first merged under the stencil so
         * what was already revealed keeps its look. The new style then becomes the shader, or the
         * mask base when masks are on, and the layer bitmaps are rebuilt from it.
         */
        public void setActiveStyle(int styleIdx) {
            if (USE_MOSAICER && allSnakes != null && allSnakes.size() > 0) {
                snakeProtected = new boolean[allSnakes.size()];
            }
            if (USE_BITMAP_SCALING || USE_BLENDERS || USE_TRI_BLENDERS || USE_MOSAICER) {
                //bake the current style into the stencil layer
                Bitmap bmpCopy = Bitmap.createBitmap(holderStencilLayer);
                holderStencilLayer = Bitmap.createBitmap(bmpCopy.getWidth(), bmpCopy.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(holderStencilLayer);
                canvas.drawBitmap(holderStyleDrawIn, 0, 0, null);
                canvas.drawBitmap(bmpCopy, 0, 0, null);
            }
            Bitmap styleBitmap = Bitmap.createBitmap(loadBitmap(bctrl.contentIdx, bctrl.brushIdx));
            Paint stylePaint = new Paint();
            // Color filter mode tints the layer copy with a random hue at saturation 0.3.
            if (USE_COLORFILTERS) {
                float randHue = Jutil.randfloat(255);
                stylePaint.setColorFilter(new LightingColorFilter(Jutil.hsv(randHue, 0.3f, 1), 1));
            }
            if (USE_SHADERS) {
                if (USE_MASKER) {
                    currentStyleBitmapHolder = Bitmap.createBitmap(styleBitmap);
                } else {
                    bctrl.scratchyPaint.setShader(new BitmapShader(styleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                }
            }
            if (USE_BLENDERS || USE_TRI_BLENDERS || USE_BITMAP_SCALING || USE_MOSAICER) {
                holderStyleDrawIn = Bitmap.createBitmap(styleBitmap.getWidth(), styleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(holderStyleDrawIn).drawBitmap(styleBitmap, 0, 0, stylePaint);
            }
            if (USE_BLENDERS) {
                holderStyleDrawInCanvas = new Canvas(holderStyleDrawIn);
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,stylePaint);
            }
            if (USE_TRI_BLENDERS) {
                holderStyleDrawInCanvas = new Canvas(holderStyleDrawIn);
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
                blenderBitmapC = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,2)));
                holderStyleDrawInCanvas.drawBitmap(blenderBitmapA,0,0,stylePaint);
            }
            if (USE_BLENDER_BRUSH) {
                bctrl.brushIdxBlenderA = 0;
                bctrl.brushIdxBlenderB = 1;
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.styleRandomOrder.get(bctrl.brushIdxBlenderB))));
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.styleRandomOrder.get(bctrl.brushIdxBlenderA))));
            }
        }

        /**
         * The public reset also returns zoom and pan to scale 1 with no shift.
         */
        final void resetContent(Boolean loadSaved) {
            resetContent(loadSaved, false);
            zoomPanParams.mPosX = 0;
            zoomPanParams.mPosY = 0;
            zoomPanParams.mScaleFactor = 1;
        }

        /**
         * Chooses a random brush for the content, fills the stencil with either the saved drawing
         * of this content or the clean cover, and makes the new brush's style the shader. Glide
         * loads the saved drawing asynchronously, so until its callback runs the stencil keeps its
         * previous bitmap; the clean cover is loaded synchronously.
         */
        private void resetContent(Boolean loadSaved, Boolean unused) {
            bctrl.contentWasReset();
            if (USE_BLENDERS || USE_BLENDER_BRUSH) {
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
            }
            if (USE_TRI_BLENDERS || USE_BLENDER_BRUSH) {
                blenderBitmapA = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx)));
                blenderBitmapB = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,1)));
                blenderBitmapC = Bitmap.createBitmap((loadBitmap(bctrl.contentIdx, bctrl.brushIdx,2)));
            }
            Boolean loadClean = false;
            if (loadSaved) {
                String savedFn = "i_" + bctrl.getContentCode();
                if (Jutil.checkBitmapExists("saved", savedFn)) {
                    //restore previously scratched image
                    File savedDirectory = new ContextWrapper(getLocalContext()).getDir("saved", Context.MODE_PRIVATE);
                    File f = new File(savedDirectory, savedFn + ".jpg");
                    Glide.with(getApplicationContext())
                            .load(f)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .into(new SimpleTarget<Bitmap>(holderStencilLayer.getWidth(), holderStencilLayer.getHeight()) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // The decoded image is copied into a new ARGB_8888 bitmap so
                                    // later strokes can draw into it.
                                    ScratchView.this.holderStencilLayer = Bitmap.createBitmap(resource.getWidth(), resource.getHeight(), Bitmap.Config.ARGB_8888);
                                    new Canvas(ScratchView.this.holderStencilLayer).drawBitmap(resource, 0, 0, null);
                                }
                            });
                } else {
                    loadClean = true;
                }
            } else {
                loadClean = true;
            }
            if (loadClean) {
                Bitmap contoBitmap = Bitmap.createBitmap(loadBitmap(bctrl.contentIdx, -1));
                holderStencilLayer = Bitmap.createBitmap(contoBitmap.getWidth(), contoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(holderStencilLayer).drawBitmap(contoBitmap, 0, 0, null);
            }
            Bitmap styleBitmap = Bitmap.createBitmap(loadBitmap(bctrl.contentIdx, bctrl.brushIdx));
            if (USE_SHADERS) {
                bctrl.scratchyPaint.setShader(new BitmapShader(styleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            if (USE_BLENDERS || USE_TRI_BLENDERS || USE_BITMAP_SCALING || USE_MOSAICER) {
                holderStyleDrawIn = Bitmap.createBitmap(styleBitmap.getWidth(), styleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(holderStyleDrawIn).drawBitmap(styleBitmap, 0, 0, null);
            }
        }

        /**
         * Pinch zoom is accepted only in the draw state with two fingers down. The scale point is
         * pinned to the screen centre and the factor kept within 1 to MAX_ZOOM; usedZooming stops
         * this touch from changing the shuffle style. Example: zoom 2 sets the stroke width to 100
         * / 4 = 25 until the next move recomputes it.
         */
        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (vctrl.isCurrentViewState(vctrl.SVS_DRAW)) {
                    if (zoomPanParams.nmbFingersTouching == 2) {
                        zoomPanParams.mScaleFactor *= detector.getScaleFactor();
                        zoomPanParams.scalePointX = ADM.dpWidth*0.5f;
                        zoomPanParams.scalePointY = ADM.dpHeight*0.5f;
                        zoomPanParams.mScaleFactor = Math.max(1.0f, Math.min(zoomPanParams.mScaleFactor, zoomPanParams.MAX_ZOOM));
                        zoomPanParams.usedZooming = true;
                        bctrl.scratchyPaint.setStrokeWidth(100 / (zoomPanParams.mScaleFactor * zoomPanParams.mScaleFactor));
                    }
                }
                return true;
            }
        }

        /**
         * Touch and zoom state shared by the touch handler, drawing and BrushControl: scale and
         * pan for the transform, the finger count, and times and distances of the current and the
         * previous tap, which the long-tap and double-tap tests compare.
         */
        public class ZoomPanParams {
            public float mLastTouchX1, mLastTouchY1;
            public float scalePointX, scalePointY, mPosX, mPosY;
            public float ey_down, ex_down, last_y_up, last_x_up;
            public float vx, vy;
            public float MAX_ZOOM = 7.0f;
            public int TIME_LONGTAP = 500; //ms
            public float mScaleFactor = 1.f;
            public int nmbFingersTouching = 0;
            public long timeDown = 0, lastTimeDown = 0, lastTimeUp = 0;
            public int timeDownDelta = 0, timeUpDownDelta = 111110;
            public long timeUp = 0;
            private int timeTouched = 0;
            private long timeNotTouching = 0;
            public Boolean touching = false;
            private Boolean usedZooming = false;
            private Boolean didScratch = false;

            public float x_up, y_up;
            private float distanceTravelled, lastDistanceTravelled;
            private float lastTimeTouched;

            public ZoomPanParams(){
                mScaleFactor=1.0f;
                scalePointX=0;scalePointY=0;
                mPosX=0;mPosY=0;
            }

            private void lastFill(){ // remember values of the previous tap
                lastTimeDown = timeDown;
                lastTimeTouched = timeTouched;
                lastTimeUp = timeUp;
                lastDistanceTravelled = distanceTravelled;
                last_x_up = x_up;
                last_y_up = y_up;
            }

            /**
             * Starts a touch. lastFill copies the previous tap's values before the new time is
             * written, so timeDownDelta is the gap between the two downs and timeNotTouching the
             * time since the last lift. In mask mode the stroke's shader is rebuilt from the
             * chosen mask multiplied over the style bitmap.
             */
            public void tapDown(float x,float y){
                float ex = x;
                float ey = y;
                ex_down = ex;
                ey_down = ey;
                if (USE_MASKER){
                    int maskIdx = 0;
                    for (int i=0;i<3;i++){
                        int maskPixel=masker[i].getPixel((Jutil.floor(ex)),(Jutil.floor(ey)));
                        // The last mask that is opaque white at the touch point is chosen, with mask
                        // 0 as the fallback. That mask is multiplied over the style bitmap to form
                        // this stroke's shader.
                        if (maskPixel==Color.WHITE ){maskIdx = i;}
                    }
                    Paint paintA = new Paint();
                    paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    if (currentStyleBitmapHolder!=null){
                        Bitmap maskedStyleBitmap = Bitmap.createBitmap(currentStyleBitmapHolder);
                        Canvas bmpTempCanvas = new Canvas(maskedStyleBitmap);
                        bmpTempCanvas.drawBitmap(masker[maskIdx],0,0,paintA);
                        bctrl.scratchyPaint.setShader(new BitmapShader(maskedStyleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    }
                }
                lastFill();
                timeDown = Jutil.getTimeMs();
                timeDownDelta = (int)(timeDown-lastTimeDown);
                touching=true;
                distanceTravelled = 0;
                usedZooming=false;
                // Measured from the previous lift; the shuffle edge rule compares it with 300 ms.
                timeNotTouching=timeDown-lastTimeUp;
                didScratch=false;
            }

            /**
             * Ends a touch: records its duration and lift point, clears the finger count and the
             * last pan point, and adds the stroke to the statistics only if it drew something.
             */
            public void tapUp(float x, float y){
                timeUp = Jutil.getTimeMs();
                mLastTouchX1 = -1; //otherwise it will scratch when zooming
                mLastTouchY1 = -1;
                touching=false;
                timeTouched = (int)(timeUp-timeDown);
                x_up = x;
                y_up = y;
                nmbFingersTouching=0;
                bctrl.ymax = 0;
                if(didScratch){bctrl.scratchReportAppend(ex_down,ey_down,x,y,(timeUp-timeDown),zoomPanParams.mScaleFactor);}
            }

            /**
             * Long means held for more than 500 ms.
             */
            public Boolean isLongTapWorthy(){
                if (timeTouched>TIME_LONGTAP){
                    return true;
                }else {return false;}
            }

            /**
             * Both this tap and the previous one must last at most 200 ms and more than 0, move at
             * most 4% of the width, and start within 400 ms of each other. Example: on a width of
             * 1080 a move of up to 43.2 still counts as a tap.
             */
            public Boolean isDoubleTapWorthy(){
                Boolean isDoubleTap = true;
                float d_normalmouse_noises = ADM.dpWidth*0.04f;
                if (timeDownDelta>400){isDoubleTap=false;}
                if (timeTouched>200||lastTimeTouched>200){isDoubleTap=false;}
                if (distanceTravelled>d_normalmouse_noises||lastDistanceTravelled>d_normalmouse_noises){isDoubleTap=false;}
                if (timeTouched==0||lastTimeTouched==0){isDoubleTap=false;}
                if (isDoubleTap){
                    log3("isDoubleTapWorthy: yes! double tap");
                    }
                return isDoubleTap;
            }

        } //end of class zoompanparams

    }

    /**
     * Returns a new bitmap with src drawn in and the watermark in the bottom-right corner, 1 pixel
     * in from each edge. Example: a width of 1080 gives a 248 x 181 watermark at x = 831.
     */
    public Bitmap addWaterMark(Bitmap src) {
        log3("addWaterMark called!");
        Bitmap watermark = BitmapFactory.decodeResource(getLocalContext().getResources(),
                R.drawable.watermark);
        int newW = Jutil.floor(0.23f*ADM.dpWidth);
        int newH = Jutil.floor(0.73f*newW);
        watermark = Bitmap.createScaledBitmap(watermark, newW, newH, true);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0f, 0f, null);
        canvas.drawBitmap(watermark, ADM.dpWidth-newW-1, ADM.dpHeight-newH-1, null);
        return result;
    }

    /**
     * Stores a per-item value under "<column><DELIM_METADATA><name>", the key form dbread(String,
     * String) reads; callers pass the scratchling name first and the column second. apply updates
     * memory at once and writes to disk in the background.
     */
    private void dbwrite(String userId, String columnHeader, int value) {
        SharedPreferences pref = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        String key = (columnHeader + Jutil.DELIM_METADATA + userId);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void dbwrite(String key, int value) {
        SharedPreferences pref = getSharedPreferences(SH_PREF,MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key,value);
        editor.apply();
    }

    /**
     * Stores the list as values each followed by DELIM_METADATA, the format dbreadarr splits
     * again.
     */
    private void dbwrite(String key, ArrayList<Integer> valueArrayList) {
        SharedPreferences pref = getSharedPreferences(SH_PREF,MODE_PRIVATE);
        String valueString = "";
        SharedPreferences.Editor editor = pref.edit();
        for (int value:valueArrayList) {
            valueString = valueString + Jutil.int2str(value)+Jutil.DELIM_METADATA;
        }
        editor.putString(key,valueString);
        editor.apply();
    }

    /**
     * Gives -1 for a missing key, which callers treat as never set.
     */
    private int dbread(String userId, String datatype) {
        String key = (datatype + Jutil.DELIM_METADATA + userId);
        SharedPreferences pref = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        return pref.getInt(key, -1);
    }

    private int dbread(String key) {
        SharedPreferences pref = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        return pref.getInt(key, -1);
    }

    /**
     * Reads a list written by dbwrite(String, ArrayList); only a value that splits into more than
     * one piece is parsed, and otherwise the list comes back empty, which setupAllContents treats
     * as no stored order.
     */
    private ArrayList<Integer> dbreadarr(String key) {
        SharedPreferences pref = getSharedPreferences(SH_PREF,MODE_PRIVATE);
        String value = pref.getString(key, "-1");
        String[] split = value.split(Jutil.DELIM_METADATA);
        ArrayList<Integer> arr = new ArrayList<Integer>();
        if (split.length>1) {
        for (String valueStr : split) {
            arr.add(Jutil.str2int(valueStr));
        }}
        return arr;
    }

    /**
     * Returns true when reading storage is already allowed; otherwise it starts a request and
     * returns false, and the answer arrives in onRequestPermissionsResult. Before Android 6.0 the
     * permission comes with installation.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                log3("READ_EXTERNAL_STORAGE: Permission is granted");
                return true;
            } else {
                log3("READ_EXTERNAL_STORAGE: Permission is revoked");
                requestStorageReadPermission();
                return false;
            }
        } else { //permission is granted on install
            log3("READ_EXTERNAL_STORAGE: Permission is granted");
            return true;
        }
    }

    /**
     * When the platform advises explaining first, a lasting snackbar asks and the request runs
     * from its OK action; otherwise a short snackbar shows and the request is made at once. Both
     * paths use request code 1.
     */
    private void requestStorageReadPermission() {
        View storyLayout = findViewById(R.id.storyLayout);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(storyLayout, "We need it to download images from our server to your phone", Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    }).show();
        } else {
            Snackbar.make(storyLayout, "We need it to access image content packs", Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Write-permission counterpart of requestStorageReadPermission, with the same flow and the
     * same request code 1.
     */
    private void requestStorageWritePermission() {
        View storyLayout = findViewById(R.id.storyLayout);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(storyLayout, "We need it to access image content packs", Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }).show();
        } else {
            Snackbar.make(storyLayout, "We need it to access image content packs", Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Drops requests less than 30 ms after the previous accepted one; a missing vibrator or an
     * exception from it is only logged.
     */
    private void vibrate(int durationInMs) {
        float timeLastVibrateDelta = Jutil.getTimeMs() - timeLastVibrate;
        if (timeLastVibrateDelta < 30) {
            return;
        } else {
            timeLastVibrate = Jutil.getTimeMs();
        }
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            alog("vibrate: vibrator is null!!");
            return;
        }
        try {
            v.vibrate(durationInMs);
        } catch (Exception e) {
            alog("vibrate: vibrator exception! " + e.getMessage());
        }
    }

    /**
     * Log helpers that pass LOGTAG to Jutil; elog and alog go to Jutil.log5 and Jutil.log6.
     */
    private void log1(String msg) {
        Jutil.log1(LOGTAG, msg);
    }

    private void log2(String msg) {
        Jutil.log2(LOGTAG, msg);
    }

    final void log3(String msg) {
        Jutil.log3(LOGTAG, msg);
    }

    private void ulog(String msg) {
        Jutil.ulog(LOGTAG, msg);
    }

    private void elog(String msg) {
        Jutil.log5(LOGTAG, msg);
    }

    private void alog(String msg) {
        Jutil.log6(LOGTAG, msg);
    }

    /**
     * Crash hooks of the error screen, registered in postInit on real devices only.
     */
    private static class BegaCrashListener implements CustomActivityOnCrash.EventListener {
        @Override
        public void onLaunchErrorActivity() {
            // Before the error screen opens, the user name, "Z" and the collected log go into the
            // private file "error.txt"; a write failure is ignored and the thread then sleeps one
            // second.
            String copy = Hexapp.getUsername() + "Z" + Hexapp.getLogStr()+ "\n Automatic crash report";
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(Hexapp.getAppContext().openFileOutput("error.txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(copy);
                outputStreamWriter.close();
            }  catch (IOException e) {
            }
            SystemClock.sleep(1000);
            Jutil.log3("Hexapp", "here we break");
        }

        @Override
        public void onRestartAppFromErrorActivity() {
            Jutil.log3("MainActivity","onRestartAppFromErrorActivity");
        }

        @Override
        public void onCloseAppFromErrorActivity() {
            Jutil.log3("MainActivity","onCloseAppFromErrorActivity");
        }
    }

}//end of ACTIVITY
