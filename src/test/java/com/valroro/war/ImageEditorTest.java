/*
 * Robolectric tests with native graphics that drive the editor through MainActivity's buttons and
 * synthetic touches and check results by rendering the editor and reading pixels. Each test starts
 * from a red photo the size of the editor with the first catalogue sticker on top, and the
 * sticker's colour at the centre is kept as sticker. The tests cover finishing, moving and
 * pinching, erasing with flip and undo, layer order, removal and the back key.
 */
package com.valroro.war;

import static com.valroro.war.App.click;
import static com.valroro.war.App.pixel;
import static com.valroro.war.App.stroke;
import static com.valroro.war.App.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the editor does to a red photo (covering the editor) with the first sticker over its middle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    private static final int RED = Color.RED;
    private MainActivity activity;
    private View editor;
    private int w, h, sticker;

    @Before
    public void photoWithASticker() throws Exception {
        activity = App.start().get();
        editor = App.editor(activity);
        w = editor.getWidth();
        h = editor.getHeight();
        App.pickPhoto(activity, App.solid(w, h, RED));
        App.addSticker(activity, 0);
        sticker = pixel(editor, w / 2, h / 2);
        assertNotEquals(RED, sticker);
        assertEquals(RED, pixel(editor, w / 2, 5)); // the square sticker fits the width, centred
    }


    private boolean same(Drawable drawable, int resId) {
        // Drawables loaded from the same resource share one constant state, so comparing states
        // tells which resource a background or image came from.
        return drawable.getConstantState() == activity.getResources().getDrawable(resId).getConstantState();
    }

    @Test
    public void doneTakesThePictureAsPlacedAndTouchesThenDoNothing() {
        // After Done the activity's private bitmap field holds the composed picture; the editor
        // then refuses a touch and a stroke leaves the pixels unchanged.
        click(activity, R.id.btn_ok);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveMenu).getVisibility());
        Bitmap picture = ReflectionHelpers.getField(activity, "bitmap");
        assertEquals(sticker, picture.getPixel(w / 2, h / 2));
        assertEquals(RED, picture.getPixel(w / 2, 5));

        assertFalse(touch(editor, MotionEvent.ACTION_DOWN, w / 2, h / 2));
        stroke(editor, w / 2, h / 2, w / 2, h);
        assertEquals(sticker, pixel(editor, w / 2, h / 2));
    }

    @Test
    public void aTappedThumbnailChoosesTheLayerThatFingersMoveAndScale() {
        ViewGroup strip = App.strip(activity);
        strip.getChildAt(0).performClick();
        assertTrue(same(strip.getChildAt(0).getBackground(), R.drawable.item_current));
        assertTrue(same(strip.getChildAt(1).getBackground(), R.drawable.item_normal));
        // Thumbnail 0 is the photo; dragging it left by w / 2 uncovers the right half, which reads
        // 0 because nothing lies below.
        stroke(editor, w / 2, h / 2, 0, h / 2); // the photo goes left by half the width
        assertEquals(0, pixel(editor, w - 5, 5));
        assertEquals(sticker, pixel(editor, w / 2, h / 2));

        strip.getChildAt(1).performClick();
        touch(editor, MotionEvent.ACTION_DOWN, w / 2 - 10, h / 2);
        // POINTER_DOWN with index 1 in the action's index bits marks the second finger; the
        // fingers go from 20 px apart to 80 px, so the scale is 80 / 20 = 4 about the centre, and
        // the sticker reaches the corner.
        touch(editor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 10, h / 2, w / 2 + 10, h / 2);
        touch(editor, MotionEvent.ACTION_MOVE, w / 2 - 40, h / 2, w / 2 + 40, h / 2); // four times as large
        assertEquals(sticker, pixel(editor, 5, 5));
    }

    @Test
    public void eraseClearsTheStickerOnlyFlipMirrorsAndUndoTakesStrokesBack() {
        click(activity, R.id.btn_erase);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_erase_undo).getVisibility());
        assertTrue(same(((ImageView) activity.findViewById(R.id.btn_erase)).getDrawable(), R.drawable.btn_erase_on));
        // A 40 px vertical stroke at the left quarter clears the sticker there and shows the red
        // photo; the right quarter is untouched.
        stroke(editor, w / 4, h / 2 - 20, w / 4, h / 2 + 20);
        assertEquals(RED, pixel(editor, w / 4, h / 2));
        assertEquals(sticker, pixel(editor, 3 * w / 4, h / 2));

        // Flipping mirrors the sticker about its centre, so the cleared spot moves to the right
        // quarter.
        click(activity, R.id.btn_flip);
        assertEquals(sticker, pixel(editor, w / 4, h / 2));
        assertEquals(RED, pixel(editor, 3 * w / 4, h / 2));

        // A second stroke at the left quarter: the first undo takes back only this stroke, and the
        // second restores the first stroke, now on the right because the flip is kept.
        stroke(editor, w / 4, h / 2 - 20, w / 4, h / 2 + 20);
        click(activity, R.id.btn_erase_undo);
        assertEquals(sticker, pixel(editor, w / 4, h / 2));
        assertEquals(RED, pixel(editor, 3 * w / 4, h / 2));
        click(activity, R.id.btn_erase_undo);
        assertEquals(sticker, pixel(editor, 3 * w / 4, h / 2));

        App.strip(activity).getChildAt(0).performClick(); // the photo is not erasable
        stroke(editor, w / 2, 0, w / 2, 10);
        assertEquals(RED, pixel(editor, w / 2, 5));

        // Tapping erase again leaves erase mode and hides its undo button.
        click(activity, R.id.btn_erase);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_erase_undo).getVisibility());
    }

    @Test
    public void layersGoUpAndDownWithTheStripAndABackgroundGoesToTheBottom() {
        // The second sticker is drawn on top and its thumbnail is third in the strip, after the
        // photo and the first sticker.
        App.addSticker(activity, 1);
        int second = pixel(editor, w / 2, h / 2);
        assertNotEquals(sticker, second);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_layer_down).getVisibility());
        ViewGroup strip = App.strip(activity);
        View secondThumb = strip.getChildAt(2);

        // Layer down puts it below the first sticker, and its thumbnail moves with it; layer up
        // puts both back.
        click(activity, R.id.btn_layer_down);
        assertEquals(sticker, pixel(editor, w / 2, h / 2));
        assertSame(secondThumb, strip.getChildAt(1));
        click(activity, R.id.btn_layer_up);
        assertEquals(second, pixel(editor, w / 2, h / 2));
        assertSame(secondThumb, strip.getChildAt(2));

        // A non-erasable image goes to the bottom, under the red photo: the centre still shows the
        // second sticker and the top edge stays red, yet the strip has four thumbnails.
        App.fragment(activity).addImageResource(R.drawable.sticker_03, false);
        assertEquals(second, pixel(editor, w / 2, h / 2));
        assertEquals(RED, pixel(editor, w / 2, 5));
        assertEquals(4, strip.getChildCount());
    }

    @Test
    public void removeDropsTheCurrentLayer() {
        // With the only sticker removed, the centre shows the red photo and the layer up button is
        // gone.
        click(activity, R.id.btn_remove);
        assertEquals(RED, pixel(editor, w / 2, h / 2));
        assertEquals(1, App.strip(activity).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_layer_up).getVisibility());
    }

    @Test
    public void backLeavesDoneThenEraseThenAsksBeforeEmptyingTheEditor() {
        // Back steps out one state at a time: from the save menu to the editor, from erase mode to
        // editing, and only then asks before emptying.
        click(activity, R.id.btn_ok);
        click(activity, R.id.btn_back);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveMenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_layout).getVisibility());
        click(activity, R.id.btn_erase);
        click(activity, R.id.btn_back);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_erase_undo).getVisibility());

        click(activity, R.id.btn_back);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted after the dialog's click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(0, App.strip(activity).getChildCount());
        // An empty editor draws nothing, so the centre reads 0.
        assertEquals(0, pixel(editor, w / 2, h / 2));
    }
}
