/*
 * Keeps an ordered stack of bitmap layers, each placed in the view by its own matrix, draws them
 * bottom first, and lets touches move, scale or erase the chosen layer. Images enter through
 * addImageBitmap, which fits each one to the view and puts erasable ones on top and the rest at
 * the bottom. Touches do nothing until chooseLayer has set a current layer. The mode then sends
 * each touch either to move (drag and pinch) or to erase, and FINAL turns touches off. Each erase
 * stroke first saves a copy of the layer's pixels on a stack that undoErase pops.
 */
package com.valroro.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditor extends View {
	
	/**
	 * EDIT sends touches to dragging and scaling and ERASE to clearing pixels; FINAL makes
	 * onTouchEvent return false, so touches pass through.
	 */
	public static enum Mode { EDIT, ERASE, FINAL }
	
	private static final float ERASER_WIDTH = 40f; // in view pixels
	
	private ArrayList<Layer> layers = new ArrayList<Layer>(); // drawing order, bottom first
	/**
	 * Entries link back to their layer by id rather than by object, so undo still finds a layer
	 * after it has been reordered.
	 */
	private ArrayList<Layer> erased = new ArrayList<Layer>(); // pixels before each erase stroke, last stroke last
	private Layer current = null;
	/**
	 * Grows by one per added image and is not reset, not even by reset, so ids are never reused.
	 */
	private int nextId = 0;
	private Mode mode = Mode.EDIT;
	
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * lastX and lastY hold view coordinates while moving but bitmap coordinates while erasing;
	 * lastSpacing is the finger distance at the previous pinch step.
	 */
	private float lastX, lastY, lastSpacing;
	
	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CLEAR makes the drawn pixels fully transparent instead of painting a colour; round caps
		// mean even a zero-length stroke clears a disc.
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeCap(Paint.Cap.ROUND);
		eraser.setStrokeJoin(Paint.Join.ROUND);
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public void setMode(Mode mode) {
		this.mode = mode;
	}
	
	public int addImageResource(int resId, boolean eraseable) {
		return addImageBitmap(BitmapFactory.decodeResource(getResources(), resId), eraseable);
	}
	
	public int addImageBitmap(Bitmap bmp, boolean eraseable) {
		// Erasable images are copied as mutable ARGB_8888 so that strokes can change them without
		// touching the caller's bitmap; the others are kept as given.
		Layer layer = new Layer(nextId++, eraseable ? bmp.copy(Bitmap.Config.ARGB_8888, true) : bmp, eraseable);
		if (eraseable) // erased pixels must show what is below
			layer.bitmap.setHasAlpha(true);
		// fit into the view, centred
		float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
		layer.matrix.setScale(scale, scale);
		layer.matrix.postTranslate((getWidth() - bmp.getWidth() * scale) / 2, (getHeight() - bmp.getHeight() * scale) / 2);
		
		if (eraseable) // stickers on top
			layers.add(layer);
		else // photo or background at the bottom
			layers.add(0, layer);
		invalidate();
		return layer.id;
	}
	
	public void chooseLayer(int id) {
		int i = indexOf(id);
		if (i >= 0)
			current = layers.get(i);
	}
	
	public void removeCurrent() {
		layers.remove(current);
		current = null;
		invalidate();
	}
	
	public void flipCurrent() {
		if (current != null) {
			// preScale mirrors in the bitmap's own coordinates about its centre, so the layer
			// flips in place whatever its current position and scale.
			current.matrix.preScale(-1, 1, current.bitmap.getWidth() / 2f, current.bitmap.getHeight() / 2f);
			invalidate();
		}
	}
	
	public void bringLayerUp(int id) {
		int i = indexOf(id);
		// Up means later in the list, which is drawn later and so appears above; the last layer
		// cannot go higher.
		if (i >= 0 && i < layers.size() - 1) {
			Collections.swap(layers, i, i + 1);
			invalidate();
		}
	}
	
	public void bringLayerDown(int id) {
		int i = indexOf(id);
		if (i > 0) {
			Collections.swap(layers, i, i - 1);
			invalidate();
		}
	}
	
	public void undoErase() {
		if (!erased.isEmpty()) {
			// Only the bitmap reference is swapped back and the matrix is kept, so moves and flips
			// made since the stroke stay; a removed layer is not found and its saved pixels are
			// dropped.
			Layer before = erased.remove(erased.size() - 1);
			int i = indexOf(before.id);
			if (i >= 0)
				layers.get(i).bitmap = before.bitmap;
			invalidate();
		}
	}
	
	public void reset() {
		layers.clear();
		erased.clear();
		current = null;
		invalidate();
	}
	
	private int indexOf(int id) {
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).id == id)
				return i;
		}
		return -1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for (Layer layer : layers)
			canvas.drawBitmap(layer.bitmap, layer.matrix, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false also means that, after a refused ACTION_DOWN, the rest of that gesture
		// is not delivered here.
		if (current == null || mode == Mode.FINAL)
			return false;
		if (mode == Mode.ERASE)
			erase(event);
		else
			move(event);
		invalidate();
		return true;
	}
	
	// EDIT: one finger drags the current layer, two fingers scale it
	private void move(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP: // keep dragging with the finger that stays
			// Only pointers 0 and 1 are considered: when one lifts, the other becomes the drag
			// anchor, and the return skips the update below, which would read pointer 0.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			return;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float spacing = spacing(event);
				// Example: fingers 20 px apart that move to 80 px apart give scale 4 about their
				// midpoint; lastSpacing becomes 80, so the next step scales relative to this one.
				float scale = spacing / lastSpacing;
				current.matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				lastSpacing = spacing;
				return;
			}
			current.matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
	}
	
	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
	
	// ERASE: a stroke clears the pixels of the current layer under the finger
	private void erase(MotionEvent event) {
		if (!current.eraseable)
			return;
		Matrix toBitmap = new Matrix();
		// The inverse matrix takes the touch from view to bitmap coordinates, so the stroke lands
		// under the finger however the layer is moved, scaled or flipped.
		current.matrix.invert(toBitmap);
		float[] point = { event.getX(), event.getY() };
		toBitmap.mapPoints(point);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// One saved copy per ACTION_DOWN, so undoErase takes back a whole stroke at a time.
			erased.add(new Layer(current.id, current.bitmap.copy(Bitmap.Config.ARGB_8888, true), true));
			lastX = point[0];
			lastY = point[1];
		}
		// mapRadius converts the width to bitmap pixels: on a layer shown at scale 2 the stroke is
		// 20 px wide in the bitmap and still 40 px on screen.
		eraser.setStrokeWidth(toBitmap.mapRadius(ERASER_WIDTH));
		new Canvas(current.bitmap).drawLine(lastX, lastY, point[0], point[1], eraser);
		lastX = point[0];
		lastY = point[1];
	}
	
	private static class Layer {
		public Layer(int id, Bitmap bitmap, boolean eraseable) {
			this.id = id;
			this.bitmap = bitmap;
			this.eraseable = eraseable;
		}
		private int id;
		private Bitmap bitmap;
		private boolean eraseable;
		private Matrix matrix = new Matrix();
	}
}
