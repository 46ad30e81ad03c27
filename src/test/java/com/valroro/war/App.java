/*
 * Test helpers that drive MainActivity under Robolectric: starting it, clicking views, reaching
 * the editor, its layer strip and the catalogue, faking gallery picks and building touch events. A
 * pick installs a fake cursor for a fixed content URI, clicks the gallery button and answers the
 * started activity with RESULT_OK and that URI. touch dispatches synthetic MotionEvents, and pixel
 * renders a view offscreen to read one colour.
 */
package com.valroro.war;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valroro.editor.ImageEditorFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does and uses it as a person would. */
final class App {
    static ActivityController<MainActivity> start() {
        // setup takes the activity through create, start and resume, and window focus is then
        // given as on a real device.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static ImageEditorFragment fragment(MainActivity activity) {
        return (ImageEditorFragment) activity.getFragmentManager().findFragmentById(R.id.editor);
    }

    static View editor(MainActivity activity) {
        // Reads the fragment's private field named editor by reflection, so renaming that field
        // breaks the tests.
        return ReflectionHelpers.getField(fragment(activity), "editor");
    }

    static ViewGroup strip(MainActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.thumbs);
    }

    static View catalogueThumb(MainActivity activity, int index) {
        // Goes from the pager through its first child and that child's first child to the
        // thumbnail grid of the first page, so it depends on that nesting staying the same.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.tlist)).getChildAt(0);
        ViewGroup page = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        return page.getChildAt(index);
    }

    /** Picks a picture in the gallery: the chooser's answer, with its path in MediaStore's DATA column. */
    static void pickPhoto(MainActivity activity, Bitmap photo) throws Exception {
        // PNG is lossless, so a solid colour comes back exactly.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, true, file.getPath());
    }

    /** The chooser's answer from a provider whose cursor has one row holding path, or no row. */
    static void pick(MainActivity activity, final boolean row, final String path) {
        Uri uri = Uri.parse("content://gallery/photo/1");
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            // moveToFirst reports whether a row exists, any column name maps to index 0, and
            // reading with no row throws as a real cursor would.
            public boolean moveToFirst() { return row; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int index) {
                if (!row) throw new CursorIndexOutOfBoundsException(-1, 0);
                return path;
            }
            public void close() { }
        });
        click(activity, R.id.more_btn);
        // The click must have started an activity for result; sending back its intent with
        // RESULT_OK and the URI as data completes the pick.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void addSticker(MainActivity activity, int index) {
        click(activity, R.id.btn_add);
        catalogueThumb(activity, index).performClick();
    }

    /** One touch event; xy holds x and y of each finger. */
    static boolean touch(View view, int action, float... xy) {
        // With an odd count of numbers, the last one is ignored.
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids equal their index; the action is passed as given, so pointer actions must
        // already carry the pointer index bits.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A stroke of one finger from (x1, y1) to (x2, y2). */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // A single move straight to the end, so the whole stroke is one line segment.
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    static int pixel(View view, int x, int y) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into an offscreen bitmap of its own size, so the colour read is what the
        // view renders.
        view.draw(new Canvas(picture));
        return picture.getPixel(x, y);
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
