/*
 * Runs a photo-sticker screen. A camera preview frame, captured when the user taps the shot
 * button, or a picture picked from the gallery is handed to an ImageEditorFragment, and a paged
 * thumbnail catalog lets the user add sticker drawables on top of it. setGameState is the hub: it
 * switches view visibility and the editor mode for states 0 (menu), 1 (camera), 2 and 3 (catalog
 * shown or hidden), 4 (edit) and 5 (final). The camera object mCam is opened and released across
 * lifecycle callbacks, and the screenshot flag links the shot button to the next preview frame.
 * The save and share buttons act on bitmap, which only state 5 fills.
 */
package com.valroro.war;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valroro.editor.ImageEditor;
import com.valroro.editor.ImageEditorFragment;
import com.viewpagerindicator.IconPageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity extends ShareActivity implements WazzTrackedActivity, SurfaceHolder.Callback, Camera.PreviewCallback, ImageEditorFragment.ImageEditorCallback {
    /**
     * Replaced in onCreate by the string resource R.string.tag.
     */
    private String TAG = "perfectt";
    private boolean secPhoto = false;
    /**
     * Holds the last state passed to setGameState, where any value outside 1 to 5 is stored as 0;
     * onBackPressed reads it.
     */
    private int gameState = 0;
    private int news_counter = 0;
    /**
     * Index of the chosen sticker inside bgs.get(category); onActivityResult sets it to -1 after a
     * gallery pick, which no catalog tile uses.
     */
    private int choosed = 0;
    private ViewPager viewPager = null;
    /**
     * Outer list is one entry per catalog page (category), inner list holds full-size sticker
     * drawable ids; bgs_small is parallel, with the thumbnail for bgs[i][j] at bgs_small[i][j].
     */
    private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();
    /**
     * Set by the shot button and cleared by the first onPreviewFrame that sees it, so each tap
     * captures exactly one frame.
     */
    private boolean screenshot = false;
    /**
     * Page index into bgs, set by a catalog tile click; when it equals 5, setGameState passes an
     * extra false to addImageResource.
     */
    private int category = 0;
    private ImageEditorFragment bg = null;
    /**
     * Default decode options, passed only when decoding a captured frame in portrait.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Used directly as the id given to Camera.open; the facing constants are 0 for back and 1 for
     * front, so this toggles between camera indices 0 and 1.
     */
    private int currentCameraId = 0;
    private Camera mCam;
    private SurfaceView mCamSV;
    private SurfaceHolder mCamSH;
    private FrameLayout.LayoutParams lap;
    private int tX = 0;
    private int tY = 0;
    private int oldX = 0;
    private int oldY = 0;
    /**
     * Makes CreateChooser run only once, on the first window focus change.
     */
    private boolean catalogCreated = false;
    private int ON_PAGE = 9;
    /**
     * Number of tile columns per catalog row; each tile is width / IN_ROW pixels square.
     */
    private int IN_ROW = 3;
    private int currentpage = -1;

    private boolean needBeforeGal = false;
    /**
     * Fades the flash overlay after a capture.
     */
    private AlphaAnimation flashAnim;
    private AdmobLoader admobLoader;
    WazzAdvertising wazzAdvertising;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so the orientation checks in surfaceCreated and
        // onPreviewFrame normally take their non-landscape branch.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        TAG = this.getString(R.string.tag);
        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();
        // Prefer the front camera when the device has more than one.
        if (Camera.getNumberOfCameras() > 1) {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        setShareData(this.getString(R.string.vk_id), this.getString(R.string.folder));
        admobLoader = new AdmobLoader(this, R.id.adVi, false);

        // One category is appended; each add below goes to the most recently appended list, so
        // sticker_N and thumb_N both end up at index N-1 of the same category.
        bgs.add(new ArrayList<Integer>());
        bgs_small.add(new ArrayList<Integer>());

        bgs.get(bgs.size() - 1).add(R.drawable.sticker_01);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_02);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_03);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_04);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_05);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_06);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_07);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_08);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_09);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_10);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_11);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_12);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_13);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_14);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_15);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_16);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_17);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_18);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_19);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_20);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_21);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_22);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_23);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_24);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_25);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_26);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_27);
        bgs.get(bgs.size() - 1).add(R.drawable.sticker_28);

        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_01);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_02);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_03);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_04);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_05);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_06);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_07);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_08);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_09);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_10);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_11);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_12);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_13);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_14);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_15);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_16);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_17);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_18);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_19);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_20);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_21);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_22);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_23);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_24);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_25);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_26);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_27);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.thumb_28);

        // Goes from opaque to transparent in 200 ms; fillAfter keeps the view transparent, and the
        // listener then hides it.
        flashAnim = new AlphaAnimation(1f, 0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only raises the flag; the frame is grabbed on the next preview callback, not
                // here.
                screenshot = true;
            }
        });

        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGameState(1);
            }
        });

        // Consumes every touch on the menu so the views beneath it never receive them.
        findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGameState(0);
            }
        });
        // The fragment must be bound here, before the closing setGameState(0), because the default
        // state calls bg.reset().
        bg = (ImageEditorFragment) getFragmentManager().findFragmentById(R.id.editor);
        bg.setCallback(this);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bitmap stays null until state 5 copies the editor result into it, so these
                // buttons do nothing before that.
                if (bitmap != null) {
                    saveToGallery(bitmap);
                }
            }
        });
        findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {
                    shareInstagram(getString(R.string.post_title), getString(R.string.post_desc), getString(R.string.hash), getString(R.string.url), bitmap);
                }
            }
        });
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {
                    shareVk(getString(R.string.post_title), getString(R.string.post_desc), getString(R.string.hash), getString(R.string.url), bitmap);
                }
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {
                    shareImage(getString(R.string.post_title), getString(R.string.post_desc), getString(R.string.hash), getString(R.string.url), bitmap);
                }
            }
        });
        findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreApps();
            }
        });
        findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back through onActivityResult under SELECT_PICTURE.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });
        findViewById(R.id.back2cat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false returns to the editor without adding the last chosen sticker
                // again.
                setGameState(4, false);
            }
        });

        final View useOtherCamera = findViewById(R.id.useOtherCamera);
        if (Camera.getNumberOfCameras() == 1) {
            Log.d("", "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        } else {
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the preview callback and releases the open camera before another one
                    // is opened, since the new Camera.open call comes right after.
                    if (mCam != null) {
                        mCam.setPreviewCallback(null);
                        mCam.stopPreview();
                        mCam.release();
                        mCam = null;
                    }
                    if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }
                    // An open failure is swallowed and leaves mCam null, in which case
                    // surfaceCreated skips preview setup.
                    try {
                        mCam = Camera.open(currentCameraId);
                    } catch (Exception exc) {
                    }
                    // Reattaches the preview display and callback to the new camera, resizes the
                    // surface to its preview ratio and starts the preview.
                    surfaceCreated(mCamSH);
                }
            });
        }
        mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is the holder type older Android versions need for a camera
        // preview surface; newer versions ignore it.
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        findViewById(R.id.catlist).setKeepScreenOn(true);
        setGameState(0);
    }

    /**
     * Opens the store app's publisher search and falls back to the web store URL when no activity
     * handles the market scheme.
     */
    private void moreApps() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Apps")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Apps")));
        }
    }

    private void setGameState(int state) {
        setGameState(state, true);
    }

    /**
     * Shows the views for the given state and records it in gameState. reset matters only in state
     * 4: true adds the chosen catalog sticker to the editor, while false, used after a capture, a
     * gallery pick or an undo, leaves the editor's content as it is.
     */
    private void setGameState(int state, boolean reset) {
        switch (state) {
            case 1:
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
                findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.bbg).setVisibility(View.VISIBLE);
                if (Camera.getNumberOfCameras() > 1) {
                    findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
                }
                // CloseView opens and attaches the camera if needed; surfaceCreated then sizes the
                // surface and starts the preview.
                CloseView();
                surfaceCreated(mCamSH);
                break;
            case 2:
                findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                break;
            case 3:
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
                break;
            case 4:
                if (reset) {
                    if (category == 5) {
                        // Assumes category and choosed were set by a catalog tile click; choosed
                        // of -1 would be out of range here, which is why callers after a gallery
                        // pick pass reset false.
                        bg.addImageResource(bgs.get(category).get(choosed),false);
                    } else {
                        bg.addImageResource(bgs.get(category).get(choosed));
                    }
                }
                findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
                bg.setEditorMode(ImageEditor.Mode.EDIT);
                break;
            case 5:
                findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
                bg.setEditorMode(ImageEditor.Mode.FINAL);
                // Snapshots the finished image for the save and share buttons.
                bitmap = bg.getResult();
                // Shows the Wazz ad when it is loaded, otherwise the AdMob interstitial.
                if (wazzAdvertising.isAdReady()) {
                    wazzAdvertising.showAd();
                } else {
                    admobLoader.showInterstitial();
                }
                break;
            default:
                // Any unknown state is normalised to 0, so gameState only ever holds 0 to 5.
                state = 0;
                findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                findViewById(R.id.menu).setVisibility(View.VISIBLE);
                bg.reset();
                break;
        }
        gameState = state;
    }

    /**
     * Editor asks to add a sticker, so the catalog overlay is shown.
     */
    public void ImageEditorAdd() {
        setGameState(2);
    }

    public void ImageEditorDone() {
        setGameState(5);
    }

    /**
     * Returns from the final view to editing without adding a sticker.
     */
    public void ImageEditorUnDone() {
        setGameState(4, false);
    }

    /**
     * Asks for confirmation before going to state 0, which calls bg.reset() and discards the edit.
     */
    public void ImageEditorBack() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("").setMessage(R.string.really_quit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setGameState(0);
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * The catalog is built here rather than in onCreate because tlist has no width until layout,
     * and tile sizes are computed from it; this runs on the first focus change whether or not
     * focus was gained. On regaining focus the camera is reopened if onPause released it and
     * onResume could not open it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!catalogCreated) {
            catalogCreated = true;
            CreateChooser(bgs, bgs_small, (RelativeLayout) findViewById(R.id.tlist));
        }
        if (hasFocus && mCam == null) {
            try {
                mCam = Camera.open(currentCameraId);
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Builds one page per category: a ScrollView wrapping a RelativeLayout whose square thumbnail
     * tiles are placed by absolute margins. For a 720 px wide list and IN_ROW 3, tiles are 240 px;
     * tile j=4 gets left (4 % 3) * 240 = 240 and top (4 / 3) * 240 = 240, the second tile of the
     * second row. offset stays 0.
     */
    private void CreateChooser(ArrayList<ArrayList<Integer>> items, ArrayList<ArrayList<Integer>> sitems, RelativeLayout v) {
        v.removeAllViews();
        List<View> pages = new ArrayList<View>();
        int i, j;
        RelativeLayout boxesRLayout;
        ScrollView boxesLayout;
        int width = v.getWidth();
        int offset = 0;
        for (i = 0; i < items.size(); i++) {
            boxesRLayout = new RelativeLayout(this);
            boxesLayout = new ScrollView(this);
            for (j = 0; j < items.get(i).size(); j++) {
                try {
                    final HImageView boxView = new HImageView(this);
                    RelativeLayout.LayoutParams lp;

                    // Squares sized from the container width, so a zero width gives zero-sized
                    // tiles.
                    lp = new RelativeLayout.LayoutParams(width / IN_ROW, width / IN_ROW);
                    int left = (int) ((float) (j % IN_ROW) * width / IN_ROW);
                    // j / IN_ROW is already integer division, so Math.floor only converts the row
                    // number to a double.
                    int top = (int) (Math.floor(j / IN_ROW) * (float) width / IN_ROW) + offset;

                    lp.topMargin = top;
                    lp.leftMargin = left;
                    boxView.setPadding(12, 12, 12, 12);
                    boxView.setLayoutParams(lp);
                    // The tile shows the thumbnail, while a click selects the full-size drawable
                    // at the same indices in bgs.
                    boxView.setImageResource(sitems.get(i).get(j));
                    boxView.setBackgroundResource(R.drawable.staff_round);
                    // Final copies of the loop counters, so each click listener keeps its own
                    // indices.
                    final int index = j;
                    final int cindex = i;
                    boxView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            choosed = index;
                            category = cindex;
                            // Records the selection and enters edit mode with reset true, which
                            // adds bgs[cindex][index] to the editor.
                            setGameState(4, true);
                        }
                    });
                    boxesRLayout.addView(boxView);
                } catch (Exception exc) {
                }
            }
            boxesLayout.addView(boxesRLayout);
            pages.add(boxesLayout);
        }
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, pages);
        pagerAdapter.addIcon(R.drawable.b_back);
        pagerAdapter.addSelIcon(R.drawable.b_back);

        viewPager = new ViewPager(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        IconPageIndicator iconPageIndicator = new IconPageIndicator(this);
        iconPageIndicator.setViewPager(viewPager);

        // The page indicator is a 50 px strip across the full width, added to thumbs_cat rather
        // than to v, so removeAllViews above does not clear it.
        RelativeLayout.LayoutParams cplp = new RelativeLayout.LayoutParams(width, 50);
        cplp.topMargin = 0;
        cplp.leftMargin = 0;
        iconPageIndicator.setLayoutParams(cplp);
        ((RelativeLayout) findViewById(R.id.thumbs_cat)).addView(iconPageIndicator);
        v.addView(viewPager);
    }

    private static final int SELECT_PICTURE = 1;

    /**
     * For a successful gallery pick, the content URI is resolved to a file path through the
     * MediaStore DATA column and decoded to a bitmap; if nothing can be decoded the method returns
     * with the screen unchanged. Any other request that ends without RESULT_OK restarts the camera
     * preview and jumps to the final state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    // An empty cursor gives a null path rather than reading a missing row.
                    boolean found = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = found ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    Bitmap picture = BitmapFactory.decodeFile(picturePath);
                    if (picture == null) {
                        return;
                    }
                    findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                    findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                    // The picture replaces the camera frame as the editor's base image, and
                    // choosed -1 with reset false makes sure no catalog sticker is added on top.
                    bg.addImageBitmap(picture,false);
                    choosed=-1;
                    setGameState(4, false);
                }
            }
        } else if (requestCode != SELECT_PICTURE) {
            CloseView();
            surfaceCreated(mCamSH);
            setGameState(5);
        }
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of value as 40 lowercase hex characters; both
     * checked exceptions are only printed.
     */
    public static String getHash(String value) {
        MessageDigest digest = null;
        byte[] result = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            result = digest.digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return convertToHex(result);
    }

    /**
     * Same digest as the String overload, but over the raw bytes with no encoding step.
     */
    public static String getHash(byte[] value) {
        MessageDigest digest = null;
        byte[] result = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            result = digest.digest(value);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return convertToHex(result);
    }

    /**
     * Writes two lowercase hex digits per byte, so the output length is twice the input length.
     * For byte 0xA3, stored as -93, the int shift gives 0x0FFFFFFA, masked to 10 and written as
     * 'a', then the low nibble 3 is written as '3', giving "a3".
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();

        // Counts the two nibbles written for the current byte; the do-while ends after the low
        // nibble.
        int two_halfs = 0;
        int i = 0;
        while (i < data.length) {
            // high nibble first, then low nibble
            int halfbyte = (data[i] >>> 4) & 0x0F;
            two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + halfbyte - 10));
                }
                // The low nibble is computed here, after the high one has been appended, so the
                // second loop pass prints it.
                halfbyte = data[i] & 0x0F;
                two_halfs++;
            } while (two_halfs < 2);
            i++;
        }
        return buf.toString();
    }

    /**
     * Restores the camera screen: hides the save menu, shows the shot button, and opens and
     * attaches the camera with this activity as the frame callback. It does not start the preview,
     * so callers follow it with surfaceCreated.
     */
    private void CloseView() {
        findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
        findViewById(R.id.shot).setVisibility(View.VISIBLE);
        if (Camera.getNumberOfCameras() > 1) {
            findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
        }
        try {
            if (mCam == null) {
                mCam = Camera.open(currentCameraId);
            }
            if (mCam != null) {
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Back leaves the activity only from the menu state; on every other screen the key is ignored.
     */
    public void onBackPressed() {
        if (gameState <= 0) {
            super.onBackPressed();
        }
    }

    /**
     * Releases the camera whenever the activity pauses; the preview callback is cleared first so
     * no frame reaches a released camera.
     */
    public void onPause() {
        super.onPause();
        admobLoader.onPause();
        Log.d("state", "OnPause");
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reopens the camera released in onPause; a failure leaves mCam as it was, and
     * onWindowFocusChanged tries again.
     */
    public void onResume() {
        super.onResume();
        Log.d("state", "onResume");
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception exc) {
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swallows the hardware menu key and passes all other keys on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Size last given to the preview surface, derived from the camera preview aspect ratio.
     */
    private int w = 0, h = 0;

    /**
     * Also called directly after a camera switch or reopen, not only by the holder. In portrait
     * the preview is rotated 90 degrees, so the sensor's long side becomes the height. For a
     * 640x480 preview, ratio is 1.333; with a 720 px wide surface, portrait gives h = 960 and
     * landscape gives h = 720 / 1.333 = 540.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCam != null) {
                mCam.setPreviewDisplay(holder);
                mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mCam != null) {
            Camera.Parameters params = mCam.getParameters();
            Camera.Size cs = params.getPreviewSize();
            float ratio = ((float) cs.width) / ((float) cs.height);
            int height = mCamSV.getHeight();
            int width = mCamSV.getWidth();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mCam.setDisplayOrientation(90);
                w = width;
                h = (int) (w * ratio);
            } else {
                mCam.setDisplayOrientation(0);
                w = width;
                h = (int) (w / ratio);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            mCamSV.getHolder().setFixedSize(w, h);
            mCamSV.setLayoutParams(lp);
            // Started on every call, including repeated ones for the same camera.
            mCam.startPreview();
        }
    }

    /**
     * bitmap is the editor result used by the save and share buttons; cam_bmp is the last captured
     * camera frame.
     */
    private Bitmap bitmap;
    private Bitmap cam_bmp;

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private File imageFile;

    /**
     * Runs for every preview frame but works only when screenshot is set. The NV21 frame is
     * compressed to JPEG at quality 100, decoded back to a Bitmap and, in portrait, rotated 90
     * degrees, mirrored as well for the front camera. It is then stretched to the surface view's
     * size. For example, a 640x480 frame becomes 480x640 after rotation and is scaled to a 720x960
     * surface.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (screenshot) {
            // Cleared first so the following frames are ignored until the next tap.
            screenshot = false;
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 100, outstr);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
                } else {
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
                }
            } else {
                cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
            }
            // Skipped while the view has no size, in which case the frame keeps its own size.
            if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
            }

            bg.addImageBitmap(cam_bmp,false);
            // reset false so the captured frame becomes the editor base with no catalog sticker
            // added.
            setGameState(4, false);

            if (wazzAdvertising.isAdReady()) {
                wazzAdvertising.showAd();
            } else {
                admobLoader.showInterstitial();
            }

            // clearAnimation lets the fade restart even when the previous flash is still running.
            final View flash = findViewById(R.id.flash);
            flash.setVisibility(View.VISIBLE);
            flash.clearAnimation();
            flash.startAnimation(flashAnim);
        }
    }

    /**
     * The mirror is pre-applied, so the source is flipped horizontally first and then rotated;
     * createBitmap with filtering on produces a new bitmap sized to the transformed bounds.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip) {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.preScale(-1.0f, 1.0f);
        }
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Name reported to the Wazz tracking interface.
     */
    @Override
    public String getActivityName() {
        return "MainActivity";
    }
}
