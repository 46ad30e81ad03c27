/*
 * Robolectric tests of MainActivity's screens: the start menu and sticker catalogue, the camera
 * preview and its switch, taking a shot, gallery picks, adding a sticker, the store link, leaving
 * and restarting the editor, the back and menu keys, the hash helper, and the camera across pause
 * and resume. Cameras are registered with ShadowCamera before start, and the activity's private
 * camera field is read by reflection. Screens are told apart by view visibility.
 */
package com.valroro.war;

import static com.valroro.war.App.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.IconPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Camera ids run from 0 to count - 1, and each faces the direction equal to its id, so id 0
     * faces back and id 1 faces front.
     */
    private static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static Camera camera(MainActivity activity) {
        // Reads the private field mCam by reflection; renaming it breaks these tests.
        return ReflectionHelpers.getField(activity, "mCam");
    }

    @Test
    public void startShowsTheMenuOverACatalogueBuiltOnce() {
        ActivityController<MainActivity> app = App.start();
        MainActivity activity = app.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.start_btn));
        assertEquals(View.VISIBLE, visibility(activity, R.id.more_btn));
        assertEquals(View.VISIBLE, visibility(activity, R.id.catlist));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.editor_layout));

        // Losing and regaining focus must not build the catalogue again: it still holds one pager.
        app.windowFocusChanged(false).windowFocusChanged(true);
        RelativeLayout tlist = (RelativeLayout) activity.findViewById(R.id.tlist);
        assertEquals(1, tlist.getChildCount());
        ViewPager pager = (ViewPager) tlist.getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        ViewGroup page = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        // 28 thumbnails on one page, three per row, each a third of the width wide; the fifth
        // (index 4) sits in column 1 of row 1, so its left and top margins are both one side.
        assertEquals(28, page.getChildCount());
        int side = tlist.getWidth() / 3;
        RelativeLayout.LayoutParams fifth = (RelativeLayout.LayoutParams) page.getChildAt(4).getLayoutParams();
        assertEquals(side, fifth.width);
        assertEquals(side, fifth.leftMargin);
        assertEquals(side, fifth.topMargin);
        // The category strip holds only the icon indicator.
        ViewGroup cat = (ViewGroup) activity.findViewById(R.id.thumbs_cat);
        assertEquals(1, cat.getChildCount());
        assertTrue(cat.getChildAt(0) instanceof IconPageIndicator);
    }

    @Test
    public void startButtonShowsTheCameraAndSwitchesBetweenTwo() {
        addCameras(2);
        MainActivity activity = App.start().get();
        // The camera opened on resume is the one previewed after start; with two cameras the front
        // one is opened first.
        Camera resumed = camera(activity);
        click(activity, R.id.start_btn);
        assertEquals(View.VISIBLE, visibility(activity, R.id.bbg));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.VISIBLE, visibility(activity, R.id.useOtherCamera));
        Camera first = camera(activity);
        assertSame(resumed, first);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(first).isPreviewing());
        assertSame(((SurfaceView) activity.findViewById(R.id.surface_camera)).getHolder(), shadowOf(first).getPreviewDisplay());

        // Switching releases the open camera before opening the other; switching twice returns to
        // the front camera.
        click(activity, R.id.useOtherCamera);
        assertTrue(shadowOf(first).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        click(activity, R.id.useOtherCamera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oneCameraHidesTheSwitch() {
        addCameras(1);
        MainActivity activity = App.start().get();
        click(activity, R.id.start_btn);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.useOtherCamera));
        // With one camera the switch stays hidden and has no click listener at all.
        assertFalse(activity.findViewById(R.id.useOtherCamera).hasOnClickListeners());
    }

    @Test
    public void shotTurnsTheNextPreviewFrameIntoTheEditorsPhoto() {
        addCameras(1);
        MainActivity activity = App.start().get();
        click(activity, R.id.start_btn);
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame in the default NV21 format takes width x height x 3 / 2 bytes; for
        // 640x480 that is 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        // A frame that arrives before the shot button adds nothing to the strip.
        assertEquals(0, App.strip(activity).getChildCount());

        click(activity, R.id.shot);
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(View.VISIBLE, visibility(activity, R.id.editor_layout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bbg));
        // The flash view is shown with an animation attached.
        assertEquals(View.VISIBLE, visibility(activity, R.id.flash));
        assertNotNull(activity.findViewById(R.id.flash).getAnimation());
        assertEquals(1, App.strip(activity).getChildCount());
        View preview = activity.findViewById(R.id.surface_camera);
        Bitmap photo = ((BitmapDrawable) ((ImageView) App.strip(activity).getChildAt(0)).getDrawable()).getBitmap();
        // The photo has the same size as the preview surface.
        assertEquals(preview.getWidth(), photo.getWidth());
        assertEquals(preview.getHeight(), photo.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureBecomesThePhotoAndACancelledOrEmptyPickKeepsTheMenu() throws Exception {
        MainActivity activity = App.start().get();
        click(activity, R.id.more_btn);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery button starts a chooser with request code 1 that wraps a GET_CONTENT intent
        // for any image type.
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled result, a provider with no row and a row with a null path all keep the menu
        // and add no layer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        App.pick(activity, false, null);
        App.pick(activity, true, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.saveMenu));
        assertEquals(0, App.strip(activity).getChildCount());

        // A readable 20x40 picture opens the editor with that picture as its only layer.
        App.pickPhoto(activity, App.solid(20, 40, Color.RED));
        assertEquals(View.VISIBLE, visibility(activity, R.id.editor_layout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.menu));
        assertEquals(1, App.strip(activity).getChildCount());
    }

    @Test
    public void catalogueTapAddsTheStickerAsTheCurrentLayer() {
        MainActivity activity = App.start().get();
        click(activity, R.id.btn_add);
        assertEquals(View.VISIBLE, visibility(activity, R.id.catlist));
        // Thumbnail 2 of the catalogue is sticker_03; after the tap the catalogue hides and the
        // new layer's thumbnail is marked current.
        App.catalogueThumb(activity, 2).performClick();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.catlist));
        assertEquals(View.VISIBLE, visibility(activity, R.id.editor_layout));
        ImageView thumb = (ImageView) App.strip(activity).getChildAt(0);
        assertEquals(R.drawable.sticker_03, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.item_current, shadowOf(thumb.getBackground()).getCreatedFromResId());
    }

    @Test
    public void moreAppsOpensTheStoreOrElseItsWebPage() {
        MainActivity activity = App.start().get();
        click(activity, R.id.other);
        // Robolectric does not check for a handling activity at first, so the market link starts;
        // after checkActivities(true) only the web page resolves, and the activity falls back to
        // it.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Sample+Apps");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.other);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void againEmptiesTheEditorAndBackToEditorKeepsIt() throws Exception {
        MainActivity activity = App.start().get();
        App.pickPhoto(activity, App.solid(20, 40, Color.RED));
        App.addSticker(activity, 0);
        click(activity, R.id.btn_ok);
        // Going back to the catalogue from the save menu returns to the editor with both layers
        // kept.
        click(activity, R.id.back2cat);
        assertEquals(View.VISIBLE, visibility(activity, R.id.editor_layout));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.saveMenu));
        assertEquals(2, App.strip(activity).getChildCount());

        click(activity, R.id.btn_ok);
        // Again empties the strip and returns to the menu.
        click(activity, R.id.repeat);
        assertEquals(View.VISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.editor_layout));
        assertEquals(0, App.strip(activity).getChildCount());
    }

    @Test
    public void backClosesTheAppOnlyFromTheMenuAndMenuKeyIsSwallowed() {
        MainActivity activity = App.start().get();
        // The menu key is consumed; back from the camera screen does not finish the activity, but
        // back from a fresh menu does.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        click(activity, R.id.start_btn);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity = App.start().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hashIsLowercaseHexSha1() {
        // Both overloads give the SHA-1 digest as lowercase hex; the expected value is the digest
        // of abc.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash(new byte[] { 'a', 'b', 'c' }));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        addCameras(2);
        ActivityController<MainActivity> app = App.start();
        Camera camera = camera(app.get());
        // Pause releases the camera and clears the field; resume opens a new one, and a later
        // focus change keeps it instead of opening another.
        app.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(app.get()));
        app.resume();
        Camera resumed = camera(app.get());
        assertNotSame(camera, resumed);
        app.windowFocusChanged(true);
        assertSame(resumed, camera(app.get()));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }
}
