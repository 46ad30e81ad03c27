/*
 * Hosts a layered image editor with a strip of thumbnails and tool buttons, and keeps three things
 * in step: the editor's layers, the images list and the thumbs children, which share one index.
 * Adding an image creates a layer in the editor, stores the returned layer id, adds a thumbnail
 * and makes it current. Layer moves, removal and thumbnail taps change the list and the view
 * together so that index keeps pointing at the same layer. setEditorMode sets the buttons for a
 * mode, lets checkLayers apply the layer-count rules, then passes the mode to the editor. The host
 * hears about add, done, back and undone through the callback.
 */
package com.valroro.editor;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.valroro.editor.ImageEditor.Mode;
import com.valroro.war.HImageView;
import com.valroro.war.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment {
	
	/**
	 * Events sent to the host; each is fired only if a callback has been set through setCallback.
	 */
	public static interface ImageEditorCallback {
		public void ImageEditorAdd();
		public void ImageEditorDone();
		public void ImageEditorBack();
		public void ImageEditorUnDone();
	}
	
	private View rootView = null;
	
	private ImageEditor editor = null;
	private HImageView btn_add, btn_add_hint,
	btn_erase, btn_erase_undo, btn_ok, btn_back,
	btn_layer_up, btn_layer_down, btn_flip, btn_remove;
	private LinearLayout thumbs, bot_layout;

	/**
	 * Filled by initSizes from the thumbs strip height on the first add, which makes thumbnails
	 * square; it stays zero until then.
	 */
	private Point thumb_size = new Point(); // default thumb sizes based on height of thumbs layout
	
	private ArrayList<EditorImage> images = new ArrayList<EditorImage>();
	/**
	 * Index shared by images and thumbs for the selected entry; -1 means nothing is selected, and
	 * the button guards below then do nothing.
	 */
	private int currentImage = -1;
	
	private ImageEditorCallback callback;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);
		 editor = (ImageEditor)rootView.findViewById(R.id.editor);
		 btn_add = (HImageView)rootView.findViewById(R.id.btn_add);
		 btn_add_hint = (HImageView)rootView.findViewById(R.id.btn_add_hint);
		 btn_erase = (HImageView)rootView.findViewById(R.id.btn_erase);
		 btn_flip = (HImageView)rootView.findViewById(R.id.btn_flip);
		 btn_erase_undo = (HImageView)rootView.findViewById(R.id.btn_erase_undo);
		 btn_ok = (HImageView)rootView.findViewById(R.id.btn_ok);
		 btn_back = (HImageView)rootView.findViewById(R.id.btn_back);
		 btn_layer_up = (HImageView)rootView.findViewById(R.id.btn_layer_up);
		 btn_layer_down = (HImageView)rootView.findViewById(R.id.btn_layer_down);
		 btn_remove = (HImageView)rootView.findViewById(R.id.btn_remove);
		 thumbs = (LinearLayout)rootView.findViewById(R.id.thumbs);
		 bot_layout = (LinearLayout)rootView.findViewById(R.id.bot_layout);
		 
		 // The hint pulses from half opacity to clear once a second, repeating until the first add
		 // click stops it and hides it.
		 AlphaAnimation aa = new AlphaAnimation(0.5f, 0.0f);
		 aa.setDuration(1000);
		 aa.setRepeatCount(Animation.INFINITE);
		 btn_add_hint.startAnimation(aa);
		 
		 btn_add.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				setEditorMode(Mode.EDIT);
				btn_add_hint.clearAnimation();
				btn_add_hint.setVisibility(View.INVISIBLE);
				
				if (callback != null)
					callback.ImageEditorAdd();
			}
		 });
		 
		 btn_layer_up.setOnClickListener(new OnClickListener() { // UP
			@Override
			public void onClick(View v) {
				// The upper bound is size-1 because the entry moves to currentImage+1; with 3
				// images, index 2 is already on top and the click does nothing.
				if (currentImage >= 0 && currentImage < images.size() - 1) {
					setEditorMode(Mode.EDIT);
					editor.bringLayerUp(images.get(currentImage).layerId);
					// The list and the thumbnails are swapped together so child i still maps to
					// images.get(i), which setCurrentImage relies on to pick a layer id.
					Collections.swap(images, currentImage, currentImage + 1);
					swapViews(currentImage, currentImage + 1);
					currentImage++;
				}
			}
		});
		
		btn_layer_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is already the bottom layer, so it cannot move down.
				if (currentImage > 0 && currentImage < images.size()) {
					setEditorMode(Mode.EDIT);
					editor.bringLayerDown(images.get(currentImage).layerId);
					Collections.swap(images, currentImage, currentImage - 1);
					swapViews(currentImage, currentImage - 1);
					currentImage--;
				}
			}
		});
		 
		btn_erase_undo.setVisibility(View.INVISIBLE);
		btn_erase.setImageResource(R.drawable.btn_erase);
		btn_erase.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (currentImage >= 0 && currentImage < images.size()) {
					// Toggles between ERASE and EDIT; in FINAL neither branch matches and the
					// click is ignored.
					if (editor.getMode() == Mode.ERASE) {
						setEditorMode(Mode.EDIT);
					} else if (editor.getMode() == Mode.EDIT) {
						setEditorMode(Mode.ERASE);
					}
				}
			}
		});
		
		btn_erase_undo.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v)
			{
				if (currentImage >= 0 && currentImage < images.size()) {
					if (editor.getMode() == Mode.ERASE) {
						editor.undoErase();
					}
				}
			}
		});
		
		btn_flip.setOnClickListener(new OnClickListener() { // FLIP
			@Override
			public void onClick(View v)
			{
				if (currentImage >= 0 && currentImage < images.size()) {
					editor.flipCurrent();
				}
			}
		});
		
		btn_remove.setOnClickListener(new OnClickListener() { // REMOVE
			@Override
			public void onClick(View v) {
				if (currentImage >= 0 && currentImage < images.size()) {
					setEditorMode(Mode.EDIT);
					editor.removeCurrent();
					// After removal the first thumbnail becomes current, or currentImage goes to
					// -1 when none are left, so the other button guards block further actions.
					images.remove(currentImage);
					thumbs.removeViewAt(currentImage);
					if (thumbs.getChildCount() > 0)
						setCurrentImage(thumbs.getChildAt(0));
					else
						currentImage = -1;
					
					checkLayers();
				}
			}
		});
		
		btn_back.setOnClickListener(new OnClickListener() { // BACK
			@Override
			public void onClick(View v) {
				// if FINAL - goto EDIT and notify
				// if ERASE - goto EDIT
				// ELSE - go back
				
				if (editor.getMode() == Mode.FINAL) {
					// Leaving FINAL re-enables the controls and tells the host the result is no
					// longer done.
					setEditorMode(Mode.EDIT);
					if (callback != null)
						callback.ImageEditorUnDone();
				} else if (editor.getMode() == Mode.ERASE) {
					setEditorMode(Mode.EDIT);
				} else { // EDIT mode or others
					if (callback != null)
						callback.ImageEditorBack();
				}
			}
		});
		
		 btn_ok.setOnClickListener(new OnClickListener() { // OK
			@Override
			public void onClick(View v) {
				setEditorMode(Mode.FINAL);
				if (callback != null)
					callback.ImageEditorDone();
			}
		});
		 
		 reset();
		 
		 setEditorMode(Mode.EDIT);
		 return rootView;
	}
	
	/**
	 * Layer buttons only appear with two or more images. OK is hidden with zero or one image
	 * whatever the mode, and with more it is shown unless the editor is in FINAL.
	 */
	private void checkLayers() {
		if (images.size() > 1) {
			btn_layer_up.setVisibility(View.VISIBLE);
			btn_layer_down.setVisibility(View.VISIBLE);
			if (editor.getMode() != Mode.FINAL)
				btn_ok.setVisibility(View.VISIBLE);
		} else {
			btn_layer_up.setVisibility(View.GONE);
			btn_layer_down.setVisibility(View.GONE);
			btn_ok.setVisibility(View.INVISIBLE);
		}		
	}
	
	private void initSizes() {
		// Measures only while x is zero; if the strip has no height yet, the next add measures
		// again.
		if (thumb_size.x == 0) {
			thumb_size.x = thumbs.getHeight();
			thumb_size.y = thumbs.getHeight();
		}
	}
	
	public void hide() {
		if (rootView != null)
			rootView.setVisibility(View.INVISIBLE);
	}
	
	public void show() {
		if (rootView != null)
			rootView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses the views found in onCreateView, which is why that method calls it only after binding
	 * them.
	 */
	public void reset() {
		thumbs.removeAllViews();
		images.clear();
		editor.reset();
		checkLayers();
		btn_ok.setVisibility(View.INVISIBLE);
	}
	
	public void setCallback(ImageEditorCallback cb) {
		callback = cb;
	}
	
	/**
	 * Switches to FINAL first, which hides the controls and sets the editor's mode, then copies
	 * the drawing cache into a new bitmap while caching is enabled and turns caching off again.
	 */
	public Bitmap getResult() {
		setEditorMode(Mode.FINAL);
		editor.setDrawingCacheEnabled(true);
		Bitmap result = Bitmap.createBitmap(editor.getDrawingCache());
		editor.setDrawingCacheEnabled(false);
		return result;
	}
	
	public void setEditorMode(Mode mode) {
		// adjust UI buttons
		if (mode == Mode.ERASE) {
			btn_erase.setImageResource(R.drawable.btn_erase_on);
			btn_erase_undo.setVisibility(View.VISIBLE);
			btn_ok.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		} else if (mode == Mode.EDIT) {
			btn_erase.setImageResource(R.drawable.btn_erase);
			btn_erase_undo.setVisibility(View.INVISIBLE);
    		btn_ok.setVisibility(View.VISIBLE);
    		bot_layout.setVisibility(View.VISIBLE);
		} else if (mode == Mode.FINAL) {
			btn_ok.setVisibility(View.INVISIBLE);
    		bot_layout.setVisibility(View.INVISIBLE);
		}
		
		// Runs after the mode branches so its OK rule wins; in EDIT with one image, btn_ok is made
		// visible above and hidden again here.
		checkLayers();
		
		editor.setMode(mode);
	}
	
	public void addImageResource(int res_id) {
		addImageResource(res_id, true);
	}
	
	public void addImageResource(int res_id, boolean eraseable) {
		initSizes();
		
		// A non-eraseable resource goes to position 0 in both the list and the strip, as the
		// bottom or background entry, while eraseable ones are appended; the returned layer id is
		// what chooseLayer and the layer moves use later.
		int layer_id = editor.addImageResource(res_id, eraseable);
		
		// Add to image list
		if (eraseable == false) // may be background (position 0 in list)
			images.add(0, new EditorImage(res_id, eraseable, layer_id));
		else // add to end
			images.add(new EditorImage(res_id, eraseable, layer_id));
		
		// create thumb
		HImageView thumb = new HImageView(getActivity());
		// The square size comes from thumb_size; the 10 px padding leaves room for the current or
		// normal background to show as a frame.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
		thumb.setScaleType(ScaleType.CENTER_CROP);
		thumb.setImageResource(res_id);
		lp.rightMargin = 5;
		thumb.setLayoutParams(lp);
		thumb.setOnClickListener(thumb_click);
		thumb.setPadding(10, 10, 10, 10);
		
		// Add to thumbs list
		if (eraseable == false)
			thumbs.addView(thumb, 0);
		else
			thumbs.addView(thumb);
		
		// set current image after adding
		setCurrentImage(thumb);
		
		checkLayers();
	}
	
	public void addImageBitmap(Bitmap bmp) {
		addImageBitmap(bmp, true);
	}
	
	/**
	 * Unlike the resource variant, the bitmap variant always appends, even when the image is not
	 * eraseable.
	 */
	public void addImageBitmap(Bitmap bmp, boolean eraseable) {
		initSizes();
		
		int layer_id = editor.addImageBitmap(bmp, eraseable);
		
		// Add to image list
		images.add(new EditorImage(bmp, eraseable, layer_id));
		
		// create thumb
		HImageView thumb = new HImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
		lp.rightMargin = 3;
		thumb.setScaleType(ScaleType.CENTER_CROP);
		thumb.setImageBitmap(bmp);
		thumb.setLayoutParams(lp);
		thumb.setOnClickListener(thumb_click);
		thumb.setPadding(10, 10, 10, 10);

		// Add to thumbs list
		thumbs.addView(thumb);
		
		// set current image after adding
		setCurrentImage(thumb);
		
		checkLayers();
	}
	
	private void swapViews(int v1, int v2) {
		// Equal indices or an index past the last child do nothing. Removing and re-inserting acts
		// as a swap for neighbours, which is how it is called: children A,B,C with (0,1) give B,C
		// after removal, then B,A,C.
		if (v1 == v2 || thumbs.getChildCount() <= Math.max(v1, v2))
			return;
		
		View iv = thumbs.getChildAt(v1);
		thumbs.removeViewAt(v1);
		
		thumbs.addView(iv, v2);
	}
	
	/**
	 * Finds the tapped view by position, highlights it, selects images.get(i).layerId in the
	 * editor and stores i. Every other thumbnail gets the normal background. If the view is not a
	 * child, all thumbnails lose the highlight and currentImage is left unchanged.
	 */
	private void setCurrentImage(View view) {
		for(int i = 0; i < thumbs.getChildCount(); i++) {
			if (thumbs.getChildAt(i).equals(view)) {
				thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_current);
				editor.chooseLayer(images.get(i).layerId);
				currentImage = i;
			} else {
				thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_normal);
			}
		}
	}
	
	/**
	 * One listener is shared by every thumbnail; the view passed in tells which one was tapped.
	 */
	OnClickListener thumb_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setCurrentImage(v);
		}
	};
	
	/**
	 * Records what one layer was built from, either a resource id or a bitmap, together with the
	 * layer id the editor returned for it.
	 */
	private class EditorImage {
		public EditorImage(int id, boolean eraseable, int layer) {
			resId = id;
			this.eraseable = eraseable;
			layerId = layer;
		}
		public EditorImage(Bitmap b, boolean eraseable, int layer) {
			bitmap = b;
			this.eraseable = eraseable;
			layerId = layer;
		}
		private int resId = -1;
		private int layerId = -1;
		private Bitmap bitmap = null;
		private boolean eraseable = true;
	}
}
