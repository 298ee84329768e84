/*
 * Runs the photo editing screen: it takes a prepared bitmap from BitmapLruCache, scales it to fit
 * the editing area, and lets the user add a filter, a border, stickers, text and freehand drawing
 * before composing one output bitmap. onCreate builds the layers on a DragLayout and on two
 * DragImage containers, and each tab handler (showFilters, showStickers and the rest) picks which
 * layer is active and which controls are shown. Pack lists come from ManifestManager, either at
 * once or through the bus event onPacksReady. Pack buttons open a sliding tray of item buttons,
 * and each item button's listener applies its effect. Filters run asynchronously through
 * ImageFilter.apply behind the applyingFilter flag and write into mDisplayBitmap. Saving renders
 * dragLayout into a bitmap, caches it under "effected_bitmap" and announces it with a local
 * broadcast.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Purchase;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Activity for choosing and applying effects to an image
 */
@SuppressLint("NewApi")
@TargetApi(8)
public class EffectsChooserActivity extends FragmentActivity {
	/**
	 * Action of the local broadcast sent by finishSavingAndExit. The intent carries no extras; the
	 * composed bitmap is only placed in BitmapLruCache under "effected_bitmap" just before the
	 * broadcast is sent.
	 */
	protected static String BITMAP_READY_BROADCAST = "r1_filter_ready";

	/**
	 * Level numbers passed to createLayer. TEXT_LEVEL is used twice: once for the DragText layer
	 * inside mTextContainerView and once for the dragLayout layer that holds that container.
	 */
	public static final int IMAGE_LEVEL = 1;
	public static final int STICKER_LEVEL = 2;
	public static final int BORDER_LEVEL = 3;
	public static final int TEXT_LEVEL = 4;
	public static final int PROGRESS_LEVEL = 5;
	public static final int TOP_LEVEL = 6;
	public static final int DRAW_LEVEL = 7;

	/**
	 * Child indexes of the tabSwitcher ViewFlipper, passed to setDisplayedChild. They must match
	 * the order of the flipper's children in the effectschooser layout, which is why STICKER_TAB
	 * is 0 although it is declared third.
	 */
	public static final int FILTER_TAB = 1;
	public static final int BORDER_TAB = 2;
	public static final int STICKER_TAB = 0;
	public static final int TEXT_TAB = 3;
	public static final int DRAW_TAB = 4;

	/**
	 * FONT_SIZE is the sp size used when a text item has font_size 0, and the fixed size of the
	 * popup editor field. SHADOW_RADIUS is the blur radius for text shadows in both places.
	 */
	public static final int FONT_SIZE = 30;
	public static final int SHADOW_RADIUS = 10;

	/**
	 * Request code checked in onActivityResult. A RESULT_OK reply must carry an "extra_pack_id"
	 * extra that ManifestManager can resolve to a pack.
	 */
	public static final int DOWNLOAD_PACK_REQUEST = 1000;

	// Sticker size
	public static final int STICKER_WIDTH = 200;
	/**
	 * Every sticker starts at 200 by 200 before addSticker centers it or swaps it into the
	 * selected sticker.
	 */
	public static final int STICKER_HEIGHT = 200;

	static R1Logger logger = new R1Logger("EffectsChooserActivity");

	// Drawing
	private final String DEFAULT_BRUSH = "16";

	/**
	 * The progress spinner and the fun-house seek bar both go into progressLevel. topLevel is the
	 * layout's active layer at start, and only the sticker, text and draw tabs make it visible.
	 */
	protected Layer progressLevel;
	protected Layer topLevel;
	/**
	 * Used only to name text views "Text 0", "Text 1" and so on in addText. It is never
	 * decremented when text is trashed, so names do not repeat.
	 */
	protected int textCount;

	/**
	 * The border view last added. setup re-creates it at the new image size through addBorder(),
	 * and saving moves it to the origin at image size.
	 */
	protected DragImage currentBorder;
	protected Layer borderLayer;

	protected Layer stickerLayer;
	protected Layer imageLayer;
	protected Layer textViewLayer;
	protected Layer textLayer;
	protected Layer drawLayer;

	/**
	 * Per-type caches from pack name to that pack's tray row, so reopening a pack shows the same
	 * row. layoutMaps lets createPackContainer pick the cache by Pack.TYPE. For text and draw,
	 * every pack name maps to the one shared button row.
	 */
	protected final Map<String, LinearLayout> stickerLayouts = new HashMap<String, LinearLayout>();
	protected final Map<String, LinearLayout> textLayouts = new HashMap<String, LinearLayout>();
	protected final Map<String, LinearLayout> borderLayouts = new HashMap<String, LinearLayout>();
	protected final Map<String, LinearLayout> filterLayouts = new HashMap<String, LinearLayout>();
	protected final Map<String, LinearLayout> drawLayouts = new HashMap<String, LinearLayout>();
	protected final Map<Pack.TYPE, Map<String, LinearLayout>> layoutMaps = new HashMap<Pack.TYPE, Map<String, LinearLayout>>();
	/**
	 * Typefaces keyed by the item's font_file string, so each font file is read from disk at most
	 * once per activity.
	 */
	protected final Map<String, Typeface> fontCache = new HashMap<String, Typeface>();

	// Click Listeners
	protected final StickerClickListener stickerClickListener = new StickerClickListener();
	protected final TextClickListener textClickListener = new TextClickListener();
	protected final BorderClickListener borderClickListener = new BorderClickListener();
	protected final FilterClickListener filterClickListener = new FilterClickListener();
	protected final DrawClickListener drawClickListener = new DrawClickListener();

	/**
	 * Listeners for pack buttons in the tab rows. They open a pack's tray or the store. The item
	 * listeners above act on single items inside a tray.
	 */
	protected final StickerFolderClickListener stickerFolderClickListener = new StickerFolderClickListener();
	protected final BorderFolderClickListener borderFolderClickListener = new BorderFolderClickListener();
	protected final FilterFolderClickListener filterFolderClickListener = new FilterFolderClickListener();
	protected final DrawFolderClickListener drawFolderClickListener = new DrawFolderClickListener();
	/**
	 * The brush button shown as selected. DrawClickListener and addDrawButtons replace it and
	 * clear the previous one, so normally only one brush is highlighted.
	 */
	private DrawButton drawButtonSelected;
	/**
	 * Size passed to every ImageFilter.apply call. createFilterString also writes it into the
	 * layout params of each border view.
	 */
	protected int imageSize = 1024;
	private DialogFragment storeFragment;
	/**
	 * False while the seek bar is being dragged or a filter center is being moved. In that state
	 * setUpApplyFilter does not show the spinner, and applyFilter's callback does not reset the
	 * active layer.
	 */
	protected boolean showImageProgress = true;
	/**
	 * Suffix appended after a colon to every name that createFilterString writes.
	 */
	protected final String filterVersion = "v1";
	/**
	 * Final composed bitmap. setDisplayBitmap checks against it so it never recycles the output.
	 */
	private Bitmap mEffectedBitmap;

	// MISC COMPONENTS
	protected HorizontalScrollView slidingTrayContent;
	protected ViaSlidingDrawer slidingTray;
	protected PopupWindow stickerPopupWindow;
	protected ViewFlipper tabSwitcher;
	/**
	 * One shared params instance, 70 dp wide, used for every item button in the trays and rows.
	 */
	protected LinearLayout.LayoutParams itemParams;

	/**
	 * Seekbar for fun house filters
	 */
	protected SeekBar funHouseSeekBar;

	// Selected border button
	private ItemButton borderButtonSelected;

	/**
	 * Root editing surface holding the image, border, draw, text, progress and top layers. Its
	 * active layer decides which views receive touches.
	 */
	protected DragLayout dragLayout;

	/**
	 * Holds the photo. It also owns the sticker layer and the drawing (brush size, erase, undo and
	 * redo), and it gets the shared color picker.
	 */
	protected DragImage mImageView;
	/**
	 * Container for DragText views. setup gives it the whole drag area rather than the image size,
	 * so text can be placed anywhere in the editor.
	 */
	protected DragImage mTextContainerView;

	private ViewGroup layoutFilterButtons;
	private ViewGroup layoutBorderButtons;
	private ViewGroup layoutStickerButtons;
	private ViewGroup layoutTextButtons;
	private ViewGroup layoutDrawButtons;
	private ColorPicker colorPicker;
	/**
	 * Null means no filter, which is the Normal tile. When set, its mFilter drives the seek bar,
	 * the touch handling and the name written by createFilterString.
	 */
	protected FilterButton mSelectedFilterButton;
	/**
	 * The unfiltered scaled image. Every filter runs on this bitmap rather than on the last
	 * result, so choosing a new filter replaces the old one instead of stacking on it.
	 */
	protected Bitmap mScaledInput;
	protected FilterTouchListener filterTouchListener;
	protected TextDoubleTapListener textDoubleTapListener;

	protected List<DragText> dragTextList = new ArrayList<DragText>();

	/**
	 * Full-size image from the cache. setup reads its size to compute the fitted display size and
	 * scales from it on the first run.
	 */
	private Bitmap mSourceBitmap;

	/**
	 * Tab holders
	 */
	private View filterButtonHolder;
	private View stickerButtonHolder;
	private View borderButtonHolder;
	private View textButtonHolder;
	private View drawButtonHolder;

	/**
	 * Icon view of the highlighted tab. Every tab handler deselects it before selecting its own
	 * icon.
	 */
	protected ImageView selectedTab;

	/**
	 * Item of the applied border, or null. BorderClickListener compares ids with it to skip
	 * reapplying the same border.
	 */
	private Item currentBorderItem;

	// Selected stickers to save in memory
	private List<Item> currentStickers = new ArrayList<Item>();
	/**
	 * Items of stickers and texts added by the user. trashItem removes an item using the view's
	 * R.id.item_key tag, and createEffectsString lists whatever remains.
	 */
	private List<Item> currentTexts = new ArrayList<Item>();

	private ProgressDialog mLoadingDialog;

	protected ProgressBar mProgressBar;

	/**
	 * Source size, fitted image size and measured editing area, all recorded by setup. Saving maps
	 * between them, for example display bitmap width over scaledImageWidth.
	 */
	protected int originalBitmapWidth;
	protected int originalBitmapHeight;
	protected int scaledImageWidth;
	protected int scaledImageHeight;
	protected int dragLayoutWidth;
	protected int dragLayoutHeight;
	protected Bitmap mDisplayBitmap;
	/**
	 * 64 dp converted to pixels in setup. Filter thumbnails are squares of this size.
	 */
	private int mThumbSize;
	protected Bitmap mThumbBitmap;
	protected float imageRatio;

	// Undo/Redo button
	private ImageButton undoBtn;
	private ImageButton redoBtn;

	private ImageButton trashButton;
	protected ViewGroup dragLayoutParent;

	// For Cropped Intent
	protected boolean skippedCrop = false;
	/**
	 * True while a filter runs. applyFilter drops new requests while it is set, and both callbacks
	 * clear it on the UI thread.
	 */
	private boolean applyingFilter = false;
	/**
	 * Read from a boolean resource. Phones are locked to portrait, tablets get centered button
	 * rows, and setup uses a different fitting rule for tablets.
	 */
	private boolean isTablet;

	/**
	 * Ids of packs started by startDownload or onActivityResult. onPackDownloaded acts only on ids
	 * found in this list.
	 */
	private List<String> downloadingStickerPacks = new ArrayList<String>();
	private final int PURCHASE_REQUEST_CODE = 291;
	/**
	 * A new billing helper is created for each purchase and disposed in the purchase callback.
	 */
	private IabHelper mHelper;

	/**
	 * On Create
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an application context the activity finishes at once, before any view or field
		// below is set up.
		if (R1PhotoEffectsSDK.getManager().ApplicationContext == null) {
			logger.error("Application Context is null");
			finish();
		} else {
			// The "entryactivity" extra marks the flow where cropping was skipped. It selects the
			// cache key below and makes cancelling send "bitmapeditcanceled".
			if (getIntent().hasExtra("entryactivity")) {
				skippedCrop = getIntent().getBooleanExtra(
						"entryactivity", false);
			}
			isTablet = getResources().getBoolean(R.bool.isTablet);
			if (!isTablet) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// Must run before setContentView, because Android rejects window features requested
			// after content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			normalText = getString(R.string.normal);

			// layoutMaps must be filled before any createPackContainer call, since that method
			// looks up the cache by pack type.
			layoutMaps.put(Pack.TYPE.STICKER, stickerLayouts);
			layoutMaps.put(Pack.TYPE.FILTERS, filterLayouts);
			layoutMaps.put(Pack.TYPE.BORDER, borderLayouts);
			layoutMaps.put(Pack.TYPE.TEXT, textLayouts);
			layoutMaps.put(Pack.TYPE.DRAW, drawLayouts);
			setContentView(R.layout.effectschooser);

			// Create a source bitmap for rendering the image for non-optimal
			// Flow
			if (skippedCrop) {
				// The skipped-crop flow reads "source_bitmap" and the normal flow reads
				// "cropped_bitmap". On newer platforms clearBitmaps later removes only the
				// "cropped_bitmap" entry.
				mSourceBitmap = BitmapLruCache.getInstance().getBitmap(
						"source_bitmap");
			} else {
				mSourceBitmap = BitmapLruCache.getInstance().getBitmap(
						"cropped_bitmap");
			}

			// Item buttons are 70 dp wide with wrap-content height. toPx converts dp for the
			// screen density.
			itemParams = new LinearLayout.LayoutParams(UIHelper.toPx(this, 70),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			filterTouchListener = new FilterTouchListener();
			textDoubleTapListener = new TextDoubleTapListener();
			layoutBorderButtons = (ViewGroup) findViewById(R.id.borderButtons);
			layoutTextButtons = (ViewGroup) findViewById(R.id.layoutTextButtons);
			layoutFilterButtons = (ViewGroup) findViewById(R.id.layoutFilterButtons);
			layoutStickerButtons = (ViewGroup) findViewById(R.id.layoutStickerButtons);
			layoutDrawButtons = (ViewGroup) findViewById(R.id.layoutDrawButtons);
			trashButton = (ImageButton) findViewById(R.id.trashBtn);

			// Tapping the title bar first closes an open sticker popup. Otherwise it cancels the
			// edit as Back does, but it does not close the sliding tray first.
			findViewById(R.id.title_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (stickerPopupWindow != null
									&& stickerPopupWindow.isShowing()) {
								stickerPopupWindow.dismiss();
							} else {
								// Handle Canceling here
								setResult(RESULT_CANCELED);
								if (skippedCrop) {
									LocalBroadcastManager lbm = LocalBroadcastManager
											.getInstance(EffectsChooserActivity.this);
									Intent intent = new Intent(
											"bitmapeditcanceled");
									lbm.sendBroadcast(intent);
								}
								finish();
							}
						}
					});

			// The button is disabled and mSavingBitmapFlag is set, so repeated taps start only one
			// save. Neither value is reset in this class.
			findViewById(R.id.nextButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Handle Next here
							findViewById(R.id.nextButton).setEnabled(false);
							if (!mSavingBitmapFlag) {
								mSavingBitmapFlag = true;
								saveFinalBitmap();
							}
						}
					});

			// Undo and redo act on mImageView's drawing. Both start hidden, and only showDraw
			// makes them visible.
			undoBtn = (ImageButton) findViewById(R.id.undo);
			undoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mImageView.onClickUndo();
				}
			});

			redoBtn = (ImageButton) findViewById(R.id.redo);
			redoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mImageView.onClickRedo();
				}
			});
			undoBtn.setVisibility(View.GONE);
			redoBtn.setVisibility(View.GONE);

			dragLayoutParent = (ViewGroup) findViewById(R.id.dragLayoutParent);
			// The photo view starts locked: no border, no moving, scaling or rotating.
			// activateImageManipulationLayer(true) is the only path here that unlocks it.
			mImageView = new DragImage(this);
			mImageView.setShowBorder(false);
			mImageView.setScalable(false);
			mImageView.setMovable(false);
			mImageView.setRotatable(false);
			mImageView.setName("mImageView");
			mTextContainerView = new DragImage(this);
			mTextContainerView.setShowBorder(false);
			mTextContainerView.setScalable(false);
			mTextContainerView.setMovable(false);
			mTextContainerView.setRotatable(false);
			mTextContainerView.setName("mTextContainerView");
			dragLayout = (DragLayout) findViewById(R.id.imageLayout);
			// Two layers are named "text": the one inside mTextContainerView holds DragText views,
			// and the one on dragLayout holds the container itself. The sticker layer lives inside
			// mImageView, not on dragLayout.
			imageLayer = dragLayout.createLayer("image", IMAGE_LEVEL);
			borderLayer = dragLayout.createLayer("border", BORDER_LEVEL);
			stickerLayer = mImageView.createLayer("sticker", STICKER_LEVEL);
			textViewLayer = mTextContainerView.createLayer("text", TEXT_LEVEL);
			drawLayer = dragLayout.createLayer("draw", DRAW_LEVEL);
			textLayer = dragLayout.createLayer("text", TEXT_LEVEL);
			progressLevel = dragLayout
					.createLayer("progressLevel", PROGRESS_LEVEL);
			topLevel = dragLayout.createLayer("topLevel", TOP_LEVEL);
			mImageView.setDragLayout(dragLayout);

			// At start, stickers are the active layer inside the image and topLevel is the active
			// layer on the layout. Tab handlers change both later.
			mImageView.setActiveLayer(stickerLayer);
			dragLayout.setActiveLayer(topLevel);

			dragLayout.addView(mImageView, imageLayer);

			dragLayout.addView(mTextContainerView, textLayer);

			FrameLayout.LayoutParams wrapContentLp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wrapContentLp.gravity = Gravity.CENTER;

			this.mProgressBar = new ProgressBar(this);
			this.mProgressBar.setIndeterminate(true);
			mProgressBar.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			mProgressBar.setProgressDrawable(getResources().getDrawable(
					R.drawable.progress_small));
			mProgressBar.setVisibility(View.GONE);
			mProgressBar.setLayoutParams(wrapContentLp);
			// The spinner sits centered in progressLevel and stays hidden until setUpApplyFilter
			// shows it for a filter run.
			dragLayout.addView(this.mProgressBar, progressLevel);

			RelativeLayout.LayoutParams trashParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			trashParams.rightMargin = 10;
			trashParams.bottomMargin = 2;
			trashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			trashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			fl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl1.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			trashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trashItem();
				}
			});
			// Trash starts hidden. The sticker, text and draw tabs show it.
			trashButton.setVisibility(View.GONE);
			topLevel.setVisible(false);

			// The picker is shared with mImageView, and only showDraw makes it visible.
			colorPicker = (ColorPicker) findViewById(R.id.colorPicker1);
			colorPicker.setVisibility(View.GONE);
			mImageView.setColorPicker(colorPicker);

			this.funHouseSeekBar = new SeekBar(this);
			// Range 0 to 100. setUpApplyFilter sets it to 50 whenever a filter with a scale, angle
			// or intensity is chosen.
			funHouseSeekBar.setMax(100);
			FrameLayout.LayoutParams wrapContentLp1 = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			wrapContentLp1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			wrapContentLp1.leftMargin = 10;
			wrapContentLp1.rightMargin = 10;
			wrapContentLp1.topMargin = 30;
			this.funHouseSeekBar.setLayoutParams(wrapContentLp1);
			dragLayout.addView(funHouseSeekBar, progressLevel);
			funHouseSeekBar.setVisibility(View.GONE);
			// Each change sets exactly one filter parameter, checked in the order scale, angle,
			// intensity, and reapplies the filter. A change that arrives while a run is active is
			// dropped by applyFilter, so a fast drag can skip values.
			funHouseSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (mSelectedFilterButton != null) {
								ImageFilter currentFilter = mSelectedFilterButton.mFilter;
								if (currentFilter.hasScale()) {
									currentFilter.setScale(progress);
								} else if (currentFilter.hasAngle()) {
									currentFilter.setAngle(progress);
								} else if (currentFilter.hasIntensity()) {
									currentFilter.setIntensity(progress);
								}
								applyFilter(mSelectedFilterButton);

							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// While the user drags the bar, the spinner stays hidden for each run
							// and the finished run does not reset the active layer. Releasing the
							// bar restores both.
							showImageProgress = false;
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							showImageProgress = true;
						}
					});

			tabSwitcher = (ViewFlipper) findViewById(R.id.tabSwitcher);
			slidingTray = (ViaSlidingDrawer) findViewById(R.id.drawer);
			slidingTrayContent = (HorizontalScrollView) findViewById(R.id.content);

			filterButtonHolder = findViewById(R.id.filtersBackground);
			// Each tab holder's first child is its icon. The handler selects that icon, clears the
			// other four, builds the tab's pack buttons if they do not exist yet, and switches to
			// the tab.
			filterButtonHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab != null) {
						selectedTab.setSelected(false);
					}
					ViewGroup vg = (ViewGroup) v;
					ImageView buttonView = (ImageView) vg.getChildAt(0);

					buttonView.setSelected(true);
					selectedTab = buttonView;

					((ViewGroup) borderButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) textButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) drawButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) stickerButtonHolder).getChildAt(0)
							.setSelected(false);

					// addFilterButtons returns early once its row has children, so this only
					// builds the row on the first visit.
					addFilterButtons(ManifestManager.getInstance()
							.getPacksByType("filterpacks"));

					showFilters();
				}
			});

			borderButtonHolder = findViewById(R.id.bordersBackground);
			borderButtonHolder.setOnClickListener(new View.OnClickListener() {
				// Same pattern as the filter tab, using the border packs and showBorders.
				@Override
				public void onClick(View v) {
					if (selectedTab != null) {
						selectedTab.setSelected(false);
					}

					ViewGroup vg = (ViewGroup) v;
					ImageView buttonView = (ImageView) vg.getChildAt(0);
					buttonView.setSelected(true);
					selectedTab = buttonView;

					// Set the other selections to false
					((ViewGroup) stickerButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) textButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) drawButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) filterButtonHolder).getChildAt(0).setSelected(
							false);

					addBorderButtons(ManifestManager.getInstance()
							.getPacksByType("borderpacks"));

					showBorders();

				}
			});

			stickerButtonHolder = findViewById(R.id.stickersBackground);
			stickerButtonHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab != null) {
						selectedTab.setSelected(false);
					}

					ViewGroup vg = (ViewGroup) v;
					ImageView buttonView = (ImageView) vg.getChildAt(0);
					buttonView.setSelected(true);
					selectedTab = buttonView;

					// Set The other selection to false
					((ViewGroup) borderButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) textButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) drawButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) filterButtonHolder).getChildAt(0).setSelected(
							false);

					addStickerButtons(ManifestManager.getInstance()
							.getPacksByType("stickerpacks"));
					// showStickers makes the sticker layer inside the image active, so taps reach
					// stickers.
					showStickers();

				}
			});

			textButtonHolder = findViewById(R.id.textBackground);
			textButtonHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab != null) {
						selectedTab.setSelected(false);
					}
					ViewGroup vg = (ViewGroup) v;
					ImageView buttonView = (ImageView) vg.getChildAt(0);
					buttonView.setSelected(true);
					selectedTab = buttonView;

					// Set The other selection to false
					((ViewGroup) borderButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) stickerButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) drawButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) filterButtonHolder).getChildAt(0).setSelected(
							false);

					// Unlike the other tabs, addTextButtons clears and rebuilds its row on every
					// visit.
					addTextButtons(ManifestManager.getInstance()
							.getPacksByType("textpacks"));
					showText();
				}
			});

			drawButtonHolder = findViewById(R.id.drawBackground);
			drawButtonHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedTab != null) {
						selectedTab.setSelected(false);
					}

					ViewGroup vg = (ViewGroup) v;
					ImageView buttonView = (ImageView) vg.getChildAt(0);
					buttonView.setSelected(true);

					// Set The other selection to false
					((ViewGroup) borderButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) textButtonHolder).getChildAt(0).setSelected(
							false);
					((ViewGroup) stickerButtonHolder).getChildAt(0)
							.setSelected(false);
					((ViewGroup) filterButtonHolder).getChildAt(0).setSelected(
							false);
					// selectedTab is set after the other icons are cleared. The end state is the
					// same as in the other tab handlers.
					selectedTab = buttonView;
					addDrawButtons(ManifestManager.getInstance()
							.getPacksByType("drawpacks"));
					showDraw();
				}
			});

			// With custom tabs, the tab bar is rebuilt to show only the listed tabs, in list
			// order.
			if (R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
				addCustomTabs();
			}

			// The sliding tray and the tab switcher take turns. Closing the tray hides it and
			// shows the tabs again; opening it hides the tabs.
			slidingTray
					.setOnDrawerCloseListener(new ViaSlidingDrawer.OnDrawerCloseListener() {
						@Override
						public void onDrawerClosed() {
							tabSwitcher.setVisibility(View.VISIBLE);
							slidingTray.setVisibility(View.GONE);
						}
					});
			slidingTray
					.setOnDrawerOpenListener(new ViaSlidingDrawer.OnDrawerOpenListener() {
						@Override
						public void onDrawerOpened() {
							tabSwitcher.setVisibility(View.GONE);
							logger.info("tab switcher height "
									+ slidingTray.getHeight());
						}
					});

			// The loading dialog can be cancelled, and cancelling still runs setup, so the image
			// appears even if packs never load.
			mLoadingDialog = ProgressDialog.show(this, getResources()
					.getString(R.string.loading_effects), getResources()
					.getString(R.string.loading_wait), true, true);
			mLoadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							logger.info("Dialog is cancelled. We need to setup the screen");
							setup(getResources().getConfiguration());
						}
					});

			// If the manifest is already loaded, onPacksReady runs directly with a null event.
			// Otherwise any pending request is cancelled, a new load starts, and onPacksReady
			// arrives through the bus subscription.
			if (ManifestManager.getInstance().ready()) {
				onPacksReady(null);
			} else {
				logger.warn("Seems like the manifest is not downloaded somehow. Will start the download process");
				ManifestManager.getInstance().cancelManifestRequest();
				ManifestManager.getInstance().loadAvailablePacks();
			}

			((TextView) findViewById(R.id.title))
					.setOnClickListener(new View.OnClickListener() {
						// Count of taps on the title, never reset. From the tenth tap on, each tap
						// opens the developer menu in a debug build.
						private int taps;

						@Override
						public void onClick(View arg0) {
							taps++;

							if (taps > 9 && R1PhotoEffectsSDK.getManager().isDebugBuild()) {
								DeveloperMenu.show(EffectsChooserActivity.this);
							}
						}
					});
		}
	}

	/**
	 * Rebuilds the tab bar from the SDK's custom tab list. Holders are added in list order,
	 * unknown names are skipped, and tabs that are not listed stay out of the bar.
	 */
	public void addCustomTabs() {
		if (R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
			LinearLayout tabLayout = (LinearLayout) findViewById(R.id.tabsBackground);

			// Clearing first lets the holders be added back in the custom order.
			tabLayout.removeAllViews();

			for (int i = 0; i < R1PhotoEffectsSDK.getManager().getCustomTabs().length; i++) {
				String tab = R1PhotoEffectsSDK.getManager().getCustomTabs()[i];

				if (tab.equals("stickerpacks")) {
					tabLayout.addView(stickerButtonHolder);
				} else if (tab.equals("filterpacks")) {
					tabLayout.addView(filterButtonHolder);

				} else if (tab.equals("borderpacks")) {
					tabLayout.addView(borderButtonHolder);

				} else if (tab.equals("textpacks")) {
					tabLayout.addView(textButtonHolder);
				} else if (tab.equals("drawpacks")) {
					tabLayout.addView(drawButtonHolder);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no network and no manifest, the offline dialog replaces the loading dialog.
		// Otherwise the layout is invalidated and laid out again.
		if (!NetworkManager.getInstance().hasActiveNetwork()
				&& !ManifestManager.getInstance().ready()) {
			showOfflineDialog();
			mLoadingDialog.dismiss();
		} else {
			dragLayout.invalidate();
			dragLayout.requestLayout();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means bus events reach this screen only
		// between resume and pause. downloadIfPending then starts any offer downloads.
		BusProvider.getInstance().register(this);
		downloadIfPending();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.info("On Destroy is called ");
		// When rotating the activity, we will have onDestroy get called, do not
		// recycle
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// isChangingConfigurations exists only from Honeycomb on. On newer platforms a destroy
			// caused by rotation keeps the bitmaps; on older ones they are always freed.
			if (!isChangingConfigurations()) {
				clearBitmaps();
			}
		} else {
			clearBitmaps();
		}

		System.gc();
		System.gc();
		System.gc();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// When this callback runs the activity is kept alive. The parent is invalidated and laid
		// out again, and setup runs 200 ms later so it measures the new size.
		super.onConfigurationChanged(newConfig);
		logger.info("Config changed");
		/**
		 * setup the states again
		 */
		dragLayoutParent.invalidate();
		dragLayoutParent.requestLayout();

		dragLayoutParent.postDelayed(new Runnable() {
			@Override
			public void run() {
				setup(newConfig);
			}
		}, 200);
		logger.info("Text items " + currentTexts.size());
	}

	public void clearBitmaps() {
		// On newer platforms the source bitmap is removed from the cache instead of being recycled
		// here. Either way the field is cleared.
		if (mSourceBitmap != null) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				BitmapLruCache.getInstance().removeBitmap(
						"cropped_bitmap");
			} else {
				mSourceBitmap.recycle();
			}
			mSourceBitmap = null;

		}

		slidingTrayContent.removeAllViews();
		slidingTrayContent = null;
		colorPicker = null;
		if (mImageView != null) {
			mImageView.freeBitmap();
			mImageView.removeAllViews();
			mImageView.clearMem();
			mImageView = null;
		}

		if (mDisplayBitmap != null) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		if (mScaledInput != null) {
			mScaledInput.recycle();
			mScaledInput = null;
		}

		filterLayouts.clear();
		stickerLayouts.clear();
		textLayouts.clear();
		borderLayouts.clear();

		GPUFilterRunner.getInstance().clearRendererQueue();

		if (layoutStickerButtons != null) {
			for (int i = 0; i < layoutStickerButtons.getChildCount(); i++) {
				((PackButton) layoutStickerButtons.getChildAt(i)).freeBitmap();
			}
			layoutStickerButtons.removeAllViews();
			layoutBorderButtons = null;
		}

		if (layoutFilterButtons != null) {
			for (int i = 0; i < layoutFilterButtons.getChildCount(); i++) {
				((PackButton) layoutFilterButtons.getChildAt(i)).freeBitmap();
			}
			layoutFilterButtons.removeAllViews();
			layoutFilterButtons = null;
		}
		if (layoutFilterButtons != null) {
			for (int i = 0; i < layoutBorderButtons.getChildCount(); i++) {
				((PackButton) layoutBorderButtons.getChildAt(i)).freeBitmap();
			}
			layoutTextButtons.removeAllViews();
			layoutTextButtons = null;
		}
		if (layoutBorderButtons != null) {
			for (int i = 0; i < layoutTextButtons.getChildCount(); i++) {
				((ItemButton) layoutTextButtons.getChildAt(i)).freeBitmap();
			}
			layoutBorderButtons.removeAllViews();
			layoutBorderButtons = null;
		}
		if (layoutDrawButtons != null) {
			for (int i = 0; i < layoutDrawButtons.getChildCount(); i++) {
				((ItemButton) layoutDrawButtons.getChildAt(i)).freeBitmap();
			}
			layoutDrawButtons.removeAllViews();
			layoutDrawButtons = null;
		}
		BusProvider.clearInstance();
		if (CompositeBorder.getBorder() != null
				&& R1PhotoEffectsSDK.getManager().ApplicationContext != null) {
			CompositeBorder.getBorder().clearBorderBitmap();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * When the manifest is downloaded, this event fires
	 * 
	 * @param e
	 *            the pack list event that has been fired
	 */
	@Subscribe
	public void onPacksReady(Events.PackListReady e) {
		// Reached from the bus or directly from onCreate with null. It dismisses the loading
		// dialog, runs setup, and opens the first tab: stickers by default, otherwise the first
		// custom tab.
		mLoadingDialog.dismiss();
		setup(getResources().getConfiguration());
		ManifestManager mm = ManifestManager.getInstance();
		ImageView buttonView = null;

		if (!R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
			addStickerButtons(mm.getPacksByType("stickerpacks"));

			buttonView = (ImageView) findViewById(R.id.stickers);
			showStickers();
		} else {
			String tab = R1PhotoEffectsSDK.getManager().getCustomTabs()[0];
			if (tab.equals("stickerpacks")) {
				addStickerButtons(mm.getPacksByType("stickerpacks"));
				buttonView = (ImageView) findViewById(R.id.stickers);
				showStickers();
			} else if (tab.equals("filterpacks")) {
				addFilterButtons(mm.getPacksByType("filterpacks"));
				buttonView = (ImageView) findViewById(R.id.filters);
				showFilters();
			} else if (tab.equals("borderpacks")) {
				addBorderButtons(mm.getPacksByType("borderpacks"));
				buttonView = (ImageView) findViewById(R.id.borders);
				showBorders();
			} else if (tab.equals("textpacks")) {
				addTextButtons(mm.getPacksByType("textpacks"));
				buttonView = (ImageView) findViewById(R.id.text);
				showText();
			} else if (tab.equals("drawpacks")) {
				addDrawButtons(mm.getPacksByType("drawpacks"));
				buttonView = (ImageView) findViewById(R.id.draw);
				showDraw();
			}
		}

		// The chosen tab's icon becomes the selected tab, so later tab taps can clear it.
		buttonView.setSelected(true);
		selectedTab = buttonView;
	}

	@Subscribe
	public void onPackDownloaded(Events.PackDownloaded event) {
		// Only sticker packs this screen started downloading are handled. The id is removed first,
		// so a repeated event for the same pack is ignored.
		ManifestManager mm = ManifestManager.getInstance();
		Pack packToBeUpdated = mm.getPackById(event.packId);
		if (packToBeUpdated != null
				&& packToBeUpdated.type == Pack.TYPE.STICKER) {
			if (downloadingStickerPacks.contains(event.packId)) {
				downloadingStickerPacks.remove(event.packId);
				addStickerButtons(mm.getPacksByType("stickerpacks"));
				if (stickerPopupWindow != null
						&& stickerPopupWindow.isShowing()) {
					stickerPopupWindow.dismiss();
				}
			}
		}
	}

	public List<String> getDownloadedStickerPacks() {
		// Returns the live list of ids this screen is downloading, not a copy. A caller that
		// changes it changes this screen's state.
		return downloadingStickerPacks;
	}

	public void showOfflineDialog() {

		// The dialog can be cancelled. Settings opens the wireless settings without setting up the
		// screen, while Cancel runs setup so editing can go on without packs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);

		builder.setMessage(R.string.no_network_message);
		builder.setTitle(R.string.no_network_title);

		builder.setPositiveButton(R.string.settings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel runs setup here, the same as cancelling the loading dialog.
						setup(getResources().getConfiguration());
					}
				});

		builder.show();

	}

	/**
	 * On Stop
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The loading dialog is closed if still showing. EffectsShutDown is posted on every stop,
		// including stops caused by rotation or by going to the background.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}

		BusProvider.getInstance().post(new Events.EffectsShutDown());
	}

	protected void trashItem() {
		// Deletes the selected sticker if there is one, otherwise the selected text, and removes
		// its Item from the effects list. The R.id.item_key tag is what links a view to its Item.
		DragImage currentImage = dragLayout.getCurrentImage();
		if (currentImage != null) {
			Object tag = currentImage.getTag(R.id.item_key);
			if (tag != null && tag instanceof Item) {
				currentStickers.remove(tag);
			}

			mImageView.removeView(currentImage, stickerLayer);
			dragLayout.selectImage(null);
			dragLayout.invalidate();
		} else {
			DragText currentText = dragLayout.getCurrentText();
			if (currentText != null) {
				Object tag = currentText.getTag(R.id.item_key);
				if (tag != null && tag instanceof Item) {
					currentTexts.remove(tag);
				}

				mTextContainerView.removeView(currentText, textViewLayer);
				dragLayout.selectText(null);
				dragLayout.invalidate();
			}
		}

		// Clear the drawing
		if (dragLayout.getActiveLayer().getName().equals("draw")) {
			// On the draw tab, trash also asks whether to clear the drawing, even right after
			// deleting a sticker or text.
			showClearDrawingDialog();
		}
	}

	public void showClearDrawingDialog() {
		// Only the positive button clears the drawing. The negative button just cancels the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clear_drawing);
		builder.setMessage(R.string.clear_drawing_desc);
		builder.setPositiveButton(R.string.clear_drawing,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mImageView.clearDrawing();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	@Override
	public void setTitle(final CharSequence title) {
		// Writes into the custom title TextView instead of the window title. The update is posted
		// to the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.title)).setText(title);
			}
		});
	}

	protected void showFilters() {
		// The image layer becomes active and the image's inner active layer is cleared, so taps do
		// not select stickers while filtering.
		setTitle(getString(R.string.filters));
		topLevel.setVisible(false);
		activateImageManipulationLayer(false);
		dragLayout.setActiveLayer(imageLayer);
		mImageView.setActiveLayer(null);
		tabSwitcher.setVisibility(View.VISIBLE);
		slidingTray.setVisibility(View.GONE);
		colorPicker.setVisibility(View.GONE);
		tabSwitcher.setDisplayedChild(FILTER_TAB);
		trashButton.setVisibility(View.GONE);
		dragLayout.setDoubleTapListener(null);
		undoBtn.setVisibility(View.GONE);
		redoBtn.setVisibility(View.GONE);
		dragLayout.invalidate();

		// When returning to the tab, the seek bar and the touch listener are restored to match the
		// filter already chosen.
		ImageFilter currentFilter = (mSelectedFilterButton == null) ? null
				: mSelectedFilterButton.mFilter;

		if (currentFilter != null
				&& (currentFilter.hasScale() || currentFilter.hasAngle() || currentFilter
						.hasIntensity())) {
			funHouseSeekBar.setVisibility(View.VISIBLE);
		} else {
			funHouseSeekBar.setVisibility(View.GONE);
		}

		// Only filters with a center point or a radius get the drag-and-pinch listener.
		if (currentFilter != null
				&& (currentFilter.hasCenterPoint() || currentFilter.hasRadius())) {
			dragLayout.setOnTouchListener(filterTouchListener);
		} else {
			dragLayout.setOnTouchListener(null);
		}
	}

	protected void showBorders() {
		// The border layer becomes active. mImageView keeps whatever inner active layer it had
		// before.
		setTitle(getString(R.string.borders));
		activateImageManipulationLayer(false);

		funHouseSeekBar.setVisibility(View.GONE);
		topLevel.setVisible(false);
		dragLayout.setActiveLayer(borderLayer);
		tabSwitcher.setVisibility(View.VISIBLE);
		slidingTray.setVisibility(View.GONE);
		tabSwitcher.setDisplayedChild(BORDER_TAB);
		trashButton.setVisibility(View.GONE);
		dragLayout.setDoubleTapListener(null);
		colorPicker.setVisibility(View.GONE);
		undoBtn.setVisibility(View.GONE);
		redoBtn.setVisibility(View.GONE);

		dragLayout.invalidate();
	}

	protected void showStickers() {
		// topLevel is shown and the sticker layer inside the image becomes active, so touches
		// reach stickers. Trash is shown to delete them.
		setTitle(getString(R.string.stickers));
		funHouseSeekBar.setVisibility(View.GONE);
		topLevel.setVisible(true);
		activateImageManipulationLayer(false);
		dragLayout.setActiveLayer(imageLayer);
		mImageView.setActiveLayer(stickerLayer);
		tabSwitcher.setVisibility(View.VISIBLE);
		slidingTray.setVisibility(View.GONE);
		trashButton.setVisibility(View.VISIBLE);
		tabSwitcher.setDisplayedChild(STICKER_TAB);
		undoBtn.setVisibility(View.GONE);
		redoBtn.setVisibility(View.GONE);
		dragLayout.setDoubleTapListener(null);
		dragLayout.invalidate();
		colorPicker.setVisibility(View.GONE);
	}

	protected void showText() {
		// The text layer becomes active, and this tab alone installs the double-tap listener that
		// reopens the editor for the selected text.
		setTitle(getString(R.string.textTitle));
		activateImageManipulationLayer(false);
		funHouseSeekBar.setVisibility(View.GONE);
		topLevel.setVisible(true);
		tabSwitcher.setVisibility(View.VISIBLE);
		slidingTray.setVisibility(View.GONE);
		tabSwitcher.setDisplayedChild(TEXT_TAB);
		trashButton.setVisibility(View.VISIBLE);
		dragLayout.setActiveLayer(textLayer);
		undoBtn.setVisibility(View.GONE);
		redoBtn.setVisibility(View.GONE);
		// This is the only tab that sets a double-tap listener. Every other tab sets it to null.
		dragLayout.setDoubleTapListener(textDoubleTapListener);
		dragLayout.invalidate();
		colorPicker.setVisibility(View.GONE);
	}

	protected void showDraw() {
		// The image is selected and the draw layer becomes active. Undo, redo and the color picker
		// are shown only on this tab.
		logger.info("Show Draw called");
		setTitle(getString(R.string.drawTitle));
		funHouseSeekBar.setVisibility(View.GONE);
		topLevel.setVisible(true);
		activateImageManipulationLayer(false);
		dragLayout.selectImage(mImageView);
		dragLayout.setActiveLayer(drawLayer);
		tabSwitcher.setVisibility(View.VISIBLE);
		slidingTray.setVisibility(View.GONE);
		trashButton.setVisibility(View.VISIBLE);
		undoBtn.setVisibility(View.VISIBLE);
		redoBtn.setVisibility(View.VISIBLE);
		tabSwitcher.setDisplayedChild(DRAW_TAB);
		dragLayout.setDoubleTapListener(null);
		dragLayout.invalidate();
		colorPicker.setVisibility(View.VISIBLE);
	}

	/**
	 * Called to show or hide edit layer
	 * 
	 * @param activate
	 *            whether to begin transforming the image
	 */
	protected void activateImageManipulationLayer(boolean activate) {
		// true saves the image's current settings with pushSettings before unlocking move, rotate
		// and scale. false locks the image again, clears every selection and removes the layout
		// touch listener, so each tab switch drops filter touch handling until showFilters puts it
		// back.
		if (activate) {
			mImageView.pushSettings();
			mImageView.setMovable(true);
			mImageView.setRotatable(true);
			mImageView.setScalable(true);
			mImageView.setAllSelected(false);
			mImageView.setActiveLayer(null);
			dragLayout.selectImage(mImageView);
			dragLayout.setActiveLayer(imageLayer);
			dragLayout.invalidate();
		} else {
			mImageView.setMovable(false);
			mImageView.setRotatable(false);
			mImageView.setScalable(false);
			mImageView.setAllSelected(false);
			dragLayout.selectImage(null);
			dragLayout.selectText(null);
			dragLayout.setOnTouchListener(null);
			dragLayout.invalidate();
		}
	}

	protected void setup(final Configuration config) {
		// The work is posted to the parent so it runs after layout, when the measured size is
		// known.
		dragLayoutParent.post(new Runnable() {
			@Override
			public void run() {
				dragLayoutWidth = dragLayoutParent.getMeasuredWidth();
				dragLayoutHeight = dragLayoutParent.getMeasuredHeight();

				originalBitmapHeight = mSourceBitmap.getHeight();
				originalBitmapWidth = mSourceBitmap.getWidth();
				int oldLeft = 0;
				int oldTop = 0;

				if (mImageView != null) {
					oldLeft = mImageView.left;
					oldTop = mImageView.top;
				}
				// Width over height of the source, e.g. 1200x800 gives 1.5. This local value hides
				// the field of the same name.
				float imageRatio = (float) originalBitmapWidth
						/ originalBitmapHeight;

				// In landscape with the tabs hidden, the tab switcher's height is subtracted from
				// the available height.
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& tabSwitcher.getVisibility() == View.GONE) {
					dragLayoutHeight = dragLayoutHeight
							- tabSwitcher.getHeight();
				}

				// Landscape keeps the source size in both branches, then clamps only the height.
				// E.g. 1200x800 in an area 600 high gives height 600 and width 600*1.5 = 900.
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (imageRatio <= 1) {
						scaledImageWidth = originalBitmapWidth;
						scaledImageHeight = (int) (originalBitmapWidth * (1.0f / imageRatio));
					} else {
						scaledImageHeight = originalBitmapHeight;
						scaledImageWidth = (int) (originalBitmapHeight * imageRatio);
					}

					if (scaledImageHeight > dragLayoutHeight) {
						scaledImageHeight = dragLayoutHeight;
						scaledImageWidth = (int) (scaledImageHeight * imageRatio);
					}

					logger.info("Tab Switcher H " + tabSwitcher.getHeight());
				} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Tablet portrait also starts from the source size, then clamps only the
					// width. E.g. 800x1200 (ratio 0.667) in an area 700 wide gives width 700 and
					// height 700/0.667 = 1050.
					if (isTablet) {
						if (imageRatio >= 1) {
							scaledImageWidth = originalBitmapWidth;
							scaledImageHeight = (int) (originalBitmapWidth * (1.0f / imageRatio));
						} else {
							scaledImageHeight = originalBitmapHeight;
							scaledImageWidth = (int) (originalBitmapHeight * imageRatio);
						}

						if (scaledImageWidth > dragLayoutWidth) {
							scaledImageWidth = dragLayoutWidth;
							scaledImageHeight = (int) (scaledImageWidth * (1.0f / imageRatio));
						}
					} else {
						// Phone portrait fills the width for wide images and the height for tall
						// ones, then clamps the width. E.g. 1200x800 in 720x1000 gives 720x480,
						// and 800x1200 gives height 1000 and width 666.
						if (imageRatio >= 1) {
							scaledImageWidth = dragLayoutWidth;
							scaledImageHeight = (int) (dragLayoutWidth * (1.0f / imageRatio));
						} else {
							scaledImageHeight = dragLayoutHeight;
							scaledImageWidth = (int) (dragLayoutHeight * imageRatio);
						}

						if (scaledImageWidth > dragLayoutWidth) {
							scaledImageWidth = dragLayoutWidth;
							scaledImageHeight = (int) (scaledImageWidth * (1.0f / imageRatio));
						}
					}
				}

				// The first run scales from the source and keeps the result as mScaledInput. Later
				// runs rescale the current display bitmap, so an applied filter carries over,
				// while mScaledInput keeps its first size.
				if (mDisplayBitmap == null && mScaledInput == null) {
					mDisplayBitmap = ImageUtils.createScaledBitmap(
							mSourceBitmap, scaledImageWidth, scaledImageHeight);
					mScaledInput = mDisplayBitmap;
				} else {
					mDisplayBitmap = ImageUtils.createScaledBitmap(
							mDisplayBitmap, scaledImageWidth, scaledImageHeight);
				}

				// If scaling fails, the activity cancels and finishes instead of showing an empty
				// editor.
				if (mDisplayBitmap == null) {
					// Failed to create a display bitmap for whatever reason,
					// return
					setResult(RESULT_CANCELED);
					finish();
				} else {
					mImageView.setImageBitmap(mDisplayBitmap);
					mImageView.bringToFront();

					ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM
							| Gravity.RIGHT;
					((FrameLayout.LayoutParams) funHouseSeekBar
							.getLayoutParams()).bottomMargin = 5;

					mImageView.setDragWidth(scaledImageWidth);
					mImageView.setDragHeight(scaledImageHeight);

					// The image is centered in the area. With 720x480 in 720x1000 it goes to (0,
					// 260). Math.max keeps an oversized image at the edge instead of a negative
					// offset.
					int xPos = Math.max(0,
							(dragLayoutWidth - scaledImageWidth) / 2);
					int yPos = Math.max(0,
							(dragLayoutHeight - scaledImageHeight) / 2);
					logger.info("xPos " + xPos + "Ypos " + yPos);
					mImageView.setPosition(xPos, yPos);

					// The text container spans the whole area, not just the image.
					mTextContainerView.setDragWidth(dragLayoutWidth);
					mTextContainerView.setDragHeight(dragLayoutHeight);

					logger.info("scaledImageWidth " + scaledImageWidth
							+ "scaledImageHeight" + scaledImageHeight);

					ViewGroup.LayoutParams layoutParams1 = dragLayout
							.getLayoutParams();
					layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
					layoutParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
					dragLayout.setLayoutParams(layoutParams1);

					// The drawing surface is sized to the fitted image, so strokes line up with
					// the photo.
					mImageView.initDrawImageBitmap(scaledImageWidth,
							scaledImageHeight);

					mImageView.invalidate();
					dragLayout.invalidate();
					dragLayout.requestLayout();
					mImageView.requestLayout();
					mThumbSize = ImageUtils.convertDpToPixel(64,
							R1PhotoEffectsSDK.getManager().ApplicationContext);

					if (mDisplayBitmap == null) {
						finish();
					} else {
						// The thumbnail is forced square at mThumbSize, so a non-square image is
						// stretched in the filter buttons.
						mThumbBitmap = Bitmap.createScaledBitmap(mScaledInput,
								mThumbSize, mThumbSize, true);
						// After a size change the current border is rebuilt at the new size, then
						// stickers are rescaled and texts moved by the image's shift.
						if (currentBorder != null) {
							addBorder();

						}
						addDragImage();
						addDragText(oldLeft, oldTop);
					}

				}
			}
		});
	}

	/**
	 * Image size from the previous setup. Zero until the first call to addDragImage.
	 */
	int oldWidth;
	int oldHeight;

	public void addDragImage() {
		float widthRatio = 0;
		float heightRatio = 0;
		// The first call only records the size. Later calls scale each sticker by new over old
		// size: e.g. 720x480 to 900x600 gives 1.25 on both axes, so a 200x200 sticker at (100,40)
		// becomes 250x250 at (125,50).
		if (oldWidth == 0 || oldHeight == 0) {

			oldWidth = scaledImageWidth;
			oldHeight = scaledImageHeight;
		} else {
			widthRatio = (float) scaledImageWidth / (float) oldWidth;
			heightRatio = (float) scaledImageHeight / (float) oldHeight;
			oldWidth = scaledImageWidth;
			oldHeight = scaledImageHeight;
		}
		logger.info("Height Ratio " + heightRatio);
		logger.info("Width Ratio " + widthRatio);

		for (int i = 0; i < mImageView.getChildCount(); i++) {
			DragImage dragImage = (DragImage) mImageView.getChildAt(i);
			int x = (int) (dragImage.left * widthRatio);
			int y = (int) (dragImage.top * heightRatio);
			dragImage.setPosition(x, y);
			int width = dragImage.getWidth();
			int height = dragImage.getHeight();
			height = (int) (height * heightRatio);
			width = (int) (width * widthRatio);

			dragImage.setDragWidth(width);
			dragImage.setDragHeight(height);

			dragImage.invalidate();
			dragImage.requestLayout();
		}
	}

	/**
	 * Show a tray with results
	 * 
	 * @param trayContents
	 *            trayContents to show
	 */
	protected void showSlidingTray(View trayContents) {
		// Replaces the tray content with the given row at the packContainerHeight dimension,
		// scrolls to the start, and swaps the tab bar for the opened tray. Because removeAllViews
		// detaches the previous row, cached rows can be shown again later.
		slidingTrayContent.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.packContainerHeight));
		slidingTrayContent.addView(trayContents, params);
		slidingTrayContent.scrollTo(0, 0);
		tabSwitcher.setVisibility(View.GONE);
		slidingTray.setVisibility(View.VISIBLE);
		slidingTray.open();
	}

	/**
	 * Create a pack container for the pack
	 * 
	 * @param pack
	 *            the pack for which to create the container
	 * @return the LinearLayout that was created and added to the layouts map
	 */
	protected LinearLayout createPackContainer(Pack pack) {
		// Builds an empty horizontal row for a pack and registers it in that type's cache under
		// the pack name before it is filled.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);

		layoutMaps.get(pack.type).put(pack.name, linearLayout);

		// Border and filter rows start with a "normal" tile tagged with the normalText String. The
		// click listeners recognise it by that String tag and remove the border or filter. Filter
		// tiles show the current thumbnail.
		if (pack.type == Pack.TYPE.BORDER || pack.type == Pack.TYPE.FILTERS) {
			FrameLayout imageTextContainer = (FrameLayout) R1PhotoEffectsSDK
					.getManager().getLayoutInflater()
					.inflate(R.layout.imagetext, null);
			ImageView image = (ImageView) imageTextContainer
					.findViewById(R.id.image);
			if (pack.type == Pack.TYPE.BORDER) {
				image.setImageResource(R.drawable.btn_no_scene);
			} else if (pack.type == Pack.TYPE.FILTERS) {
				image.setImageBitmap(mThumbBitmap);
			}

			imageTextContainer.setTag(normalText);
			if (pack.type == Pack.TYPE.BORDER) {
				imageTextContainer.setOnClickListener(borderClickListener);
			} else {
				imageTextContainer.setOnClickListener(filterClickListener);
			}

			linearLayout.addView(imageTextContainer);
		}
		return linearLayout;
	}

	protected String normalText;

	/**
	 * Add buttons to the container if they do not already exist
	 */
	protected void addFilterButtons(List<Pack> filterPacks) {
		// A null list does nothing. The background is set before the early return, so it is
		// reapplied on every visit.
		if (filterPacks != null) {
			layoutFilterButtons.setBackgroundColor(getResources().getColor(
					R.color.white));
			// Builds the row only once. After the first build, later visits return here and
			// manifest changes are not shown.
			if (layoutFilterButtons.getChildCount() > 0) {
				return;
			}
			if (isTablet) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutFilterButtons
						.getLayoutParams();
				params.gravity = Gravity.CENTER_HORIZONTAL;
				layoutFilterButtons.setLayoutParams(params);
			}
			layoutFilterButtons.removeAllViews();

			List<Pack> filterRedownload = new ArrayList<Pack>();
			for (Pack filterPack : filterPacks) {
				View pb = createPackButton(filterPack, filterFolderClickListener);
				// createPackButton returns null for a paid pack without a price, and such a pack
				// gets no button.
				if (pb == null) { // pack is not available, don't show button
					logger.warn("Removing " + filterPack.name
							+ " from UI as it is not available");
				} else {
					layoutFilterButtons.addView(pb);
				}
				// Packs with missing assets are queued for download, unless the asset manager
				// reports a download already running at the moment the pack is checked.
				if (!filterPack.assetsDownloaded) {
					if (!EffectsAssetManager.getInstance()
							.isDownloadInProgress()) {
						filterRedownload.add(filterPack);
					}
				}
			}
			if (!filterRedownload.isEmpty()) {
				EffectsAssetManager.getInstance().queuePackDownloads(
						filterRedownload);
			}
		}
	}

	protected LinearLayout addButtonsInFilterPack(Pack filterPack) {
		// Each item gets a FilterButton that shows the thumbnail and is tagged with its own
		// ImageFilter. FilterClickListener uses that non-String tag to tell it from the normal
		// tile.
		LinearLayout packContainer = createPackContainer(filterPack);

		for (Item filterItem : filterPack.items) {

			ImageFilter currentFilter = new ImageFilter(filterItem);

			// If neither a thumbnail nor a display bitmap exists yet, the row is returned holding
			// only what was added so far.
			if (mThumbBitmap == null && mDisplayBitmap == null) {
				return packContainer;
			}
			if (mThumbBitmap == null) {
				mThumbBitmap = Bitmap.createScaledBitmap(mDisplayBitmap,
						mThumbSize, mThumbSize, true);
			}
			FilterButton filterButton = new FilterButton(this, mThumbBitmap,
					filterItem, currentFilter, filterClickListener);
			filterButton.setTag(currentFilter);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			packContainer.addView(filterButton, params);
		}
		filterLayouts.put(filterPack.name, packContainer);

		return packContainer;
	}

	protected String getFileFromPath(String path) {
		// Keeps the last path segment and strips "_thumb.png", every run of digits followed by
		// "_", and ".png". E.g. "a/12_star_thumb.png" becomes "star". Underscores with no digits
		// before them are removed too: "my_frame.png" becomes "myframe".
		String strings[] = path.split("/");
		return strings[strings.length - 1].replace("_thumb.png", "")
				.replaceAll("\\d*_", "").replace(".png", "");
	}

	/**
	 * Create a PackButton for a pack
	 * 
	 * @param pack
	 *            the pack for which you want a PackButton
	 * @param clickListener
	 *            a click listen
	 * @return a new PackButton
	 */
	protected PackButton createPackButton(Pack pack,
			View.OnClickListener clickListener) {

		// The badge is chosen from the pack's state, first match wins. Paid without a price: no
		// button (null). Paid, not downloaded and not bought: buy badge. Free, not auto-download
		// and not downloaded: download badge. Paid and not downloaded: download badge.
		// Downloading: download badge. Anything else: no badge.
		PackButton packButton = new PackButton(getApplicationContext(), pack,
				clickListener);

		if (pack.paid && pack.price == null) {

			packButton = null;
		} else if (pack.paid && !pack.downloaded && pack.purchase == null) {
			// buy button, cost
			Drawable drawable1 = getResources().getDrawable(R.drawable.buy);
			packButton.setCornerBitmap(drawable1);
		} else if (!pack.paid && !pack.auto_download && !pack.downloaded) {
			Drawable drawable1 = getResources()
					.getDrawable(R.drawable.download);
			packButton.setCornerBitmap(drawable1);
		} else if (pack.paid && !pack.downloaded) {
			// download button, purchased
			Drawable drawable1 = getResources()
					.getDrawable(R.drawable.download);
			packButton.setCornerBitmap(drawable1);
		} else if (pack.isPackDownloading) {
			Drawable drawable1 = getResources()
					.getDrawable(R.drawable.download);
			packButton.setCornerBitmap(drawable1);
		}

		return packButton;
	}

	/**
	 * Create a ItemButton for a given Item
	 * 
	 * @param item
	 *            the item to display a button for
	 * @param clickListener
	 *            a click listen
	 * @return the button
	 */
	protected ItemButton createItemButton(Item item,
			View.OnClickListener clickListener) {
		// The item is passed to ItemButton with the listener. The item listeners read the item
		// back from v.getTag().
		ItemButton itemButton = new ItemButton(getApplicationContext(), item,
				clickListener);
		return itemButton;
	}

	/**
	 * Add the buttons of the text packs to the text button container
	 * 
	 * @param textPacks
	 *            the text packs whose items get buttons
	 */
	protected void addTextButtons(List<Pack> textPacks) {
		// Unlike the other tabs, this clears and rebuilds the row every time, putting the items of
		// every text pack into one row. Each pack name maps to that same row in textLayouts.
		logger.info("text button size " + layoutTextButtons.getChildCount());
		if (isTablet) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutTextButtons
					.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layoutTextButtons.setLayoutParams(params);
		}
		layoutTextButtons.removeAllViews();
		if (textPacks != null) {
			List<Pack> textReDownload = new ArrayList<Pack>();
			for (Pack textPack : textPacks) {
				List<Item> textItems = textPack.items;
				// Text items have no per-pack tray; all packs share the tab's row.
				textLayouts.put(textPack.name,
						(LinearLayout) layoutTextButtons);

				for (Item item : textItems) {
					layoutTextButtons.addView(
							createItemButton(item, textClickListener),
							itemParams);
				}

				if (!textPack.assetsDownloaded) {
					textReDownload.add(textPack);
				}

			}

			if (!textReDownload.isEmpty()) {
				if (!EffectsAssetManager.getInstance().isDownloadInProgress()) {
					EffectsAssetManager.getInstance().queuePackDownloads(
							textReDownload);
				}

			}

		}

	}

	protected void addDrawButtons(List<Pack> drawPacks) {
		// Builds the row only once. Every item gets a DrawButton with the default thumbnail.
		logger.info("text button size " + layoutDrawButtons.getChildCount());
		if (layoutDrawButtons.getChildCount() > 0)
			return;
		layoutDrawButtons.removeAllViews();

		if (isTablet) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutDrawButtons
					.getLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layoutDrawButtons.setLayoutParams(params);
		}

		List<Pack> drawReDownload = new ArrayList<Pack>();
		if (drawPacks != null) {
			for (Pack drawPack : drawPacks) {
				List<Item> drawItems = drawPack.items;
				drawLayouts
						.put(drawPack.name, (LinearLayout) layoutDrawButtons);
				for (Item item : drawItems) {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_thumb);

					DrawButton itemButton = new DrawButton(
							getApplicationContext(), item, drawClickListener,
							bm);

					// set the default selected brush size to be 16
					layoutDrawButtons.addView(itemButton, itemParams);

					// The item whose size equals "16" becomes the selected brush and sets the
					// image's brush size to 16. If several items match, the last one is kept in
					// drawButtonSelected.
					if (item.size != null && item.size.equals(DEFAULT_BRUSH)) {
						drawButtonSelected = itemButton;
						drawButtonSelected.setSelected(true);
						mImageView.setBrushSize(Integer.parseInt(item.size));
					}

				}
				if (!drawPack.assetsDownloaded) {
					drawReDownload.add(drawPack);
				}
			}
		}

		if (!drawReDownload.isEmpty()) {
			if (!EffectsAssetManager.getInstance().isDownloadInProgress()) {
				logger.info("Redownload size is " + drawReDownload.size());
			}
		}
		EffectsAssetManager.getInstance().queuePackDownloads(drawReDownload);
	}

	protected LinearLayout addDrawButtonsInPack(Pack drawPack) {
		LinearLayout drawLayout = createPackContainer(drawPack);

		for (Item item : drawPack.items) {

			drawLayout.addView(createItemButton(item, drawClickListener),
					itemParams);
		}

		drawLayouts.put(drawPack.name, drawLayout);

		return drawLayout;

	}

	protected void addStickerButtons(List<Pack> stickerPacks) {
		// Builds the row only once. Later calls, including those from onPackDownloaded, return
		// here once the row has children.
		layoutStickerButtons.setBackgroundColor(getResources().getColor(
				R.color.white));
		// The early return runs after the background is set, so the background is reapplied on
		// every call.
		if (layoutStickerButtons.getChildCount() > 0) {
			return;
		}
		layoutStickerButtons.removeAllViews();
		List<Pack> stickerReDownload = new ArrayList<Pack>();
		if (stickerPacks != null) {
			for (Pack stickerPack : stickerPacks) {

				View pb = createPackButton(stickerPack,
						stickerFolderClickListener);
				if (pb == null) { // pack is not available, don't show button
					logger.warn("Removing " + stickerPack.name
							+ " from UI as it is not available");
				} else {
					layoutStickerButtons.addView(pb);
				}
				if (!stickerPack.assetsDownloaded) {
					if (!EffectsAssetManager.getInstance()
							.isDownloadInProgress()) {
						stickerReDownload.add(stickerPack);
					}
				}
			}
		}

		if (!stickerReDownload.isEmpty()) {
			EffectsAssetManager.getInstance().queuePackDownloads(
					stickerReDownload);
		}
	}

	protected LinearLayout addStickersInPack(Pack stickerPack) {
		// Builds a tray row for one sticker pack with one item button per sticker, and caches it
		// under the pack name.
		LinearLayout stickerLayout = createPackContainer(stickerPack);
		for (Item item : stickerPack.items) {
			stickerLayout.addView(
					createItemButton(item, stickerClickListener), itemParams);
		}
		stickerLayouts.put(stickerPack.name, stickerLayout);
		return stickerLayout;
	}

	/**
	 * Add buttons to the container if they do not already exist
	 */
	protected void addBorderButtons(List<Pack> borderPacks) {
		// Same rules as addFilterButtons: the row is built once, paid packs without a price get no
		// button, and packs missing assets are queued unless a download is running.
		layoutBorderButtons.setBackgroundColor(getResources().getColor(
				R.color.white));
		if (layoutBorderButtons.getChildCount() > 0) {
			return;
		}
		if (borderPacks != null) {
			if (isTablet) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutBorderButtons
						.getLayoutParams();
				params.gravity = Gravity.CENTER_HORIZONTAL;
				layoutBorderButtons.setLayoutParams(params);
			}
			List<Pack> reDownloadBorder = new ArrayList<Pack>();
			layoutBorderButtons.removeAllViews();
			for (Pack borderPack : borderPacks) {

				View pb = createPackButton(borderPack, borderFolderClickListener);
				if (pb != null) { // a paid pack without store details has no button
					layoutBorderButtons.addView(pb);
				}

				if (!borderPack.assetsDownloaded) {
					if (!EffectsAssetManager.getInstance()
							.isDownloadInProgress()) {
						reDownloadBorder.add(borderPack);
					}
				}
			}

			if (!reDownloadBorder.isEmpty()) {
				EffectsAssetManager.getInstance().queuePackDownloads(
						reDownloadBorder);
			}
		}
	}

	protected LinearLayout addBorderButtonsInPack(Pack borderPack) {
		LinearLayout buttonContainer = createPackContainer(borderPack);
		for (Item item : borderPack.items) {
			buttonContainer.addView(
					createItemButton(item, borderClickListener), itemParams);
		}

		borderLayouts.put(borderPack.name, buttonContainer);
		return buttonContainer;
	}

	protected void addSticker(DragImage sticker) {
		// A new sticker is added and centered when nothing is selected, when the image itself is
		// selected, or when the selected sticker has been moved or scaled. Otherwise the untouched
		// selected sticker just takes the new picture.
		DragImage currentImage = mImageView.getCurrentImage();

		// In the swap branch the new sticker view is dropped. Its Item was still added to
		// currentStickers by the caller.
		if (currentImage == null || currentImage == mImageView
				|| currentImage.isMoved() || currentImage.isScaled()) {
			final int width = mImageView.getWidth();
			final int height = mImageView.getHeight();

			mImageView.addView(sticker, stickerLayer);
			sticker.center(width, height);

			dragLayout.selectImage(sticker);
			dragLayout.invalidate();
		} else {
			currentImage.setImageDrawable(sticker.getDrawable());
			currentImage.invalidate();
			dragLayout.invalidate();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On every focus change, each sticker pack flagged as downloading gets a PackBeginDownload
		// event posted again.
		List<Pack> stickerPacks = ManifestManager.getInstance().getPacksByType(
				"stickerpacks");

		if (stickerPacks != null) {
			for (Pack pack : stickerPacks) {
				if (pack.isPackDownloading) {
					// kick off Download Intent again
					BusProvider.getInstance().post(
							new Events.PackBeginDownload(pack.product_id));

				}

			}
		}
	}

	protected void addText(DragText text) {
		// Names the text "Text n" from textCount, adds it to the container and selects it so trash
		// and double-tap act on it.
		text.setName("Text " + (textCount++));
		mTextContainerView.addView(text, textViewLayer);
		dragLayout.selectText(text);
		dragLayout.invalidate();
	}

	protected void addBorder(String path, Bitmap bitmap) {
		// Builds a fixed border at the image's size and position, tagged with its path so
		// createFilterString can name it. Old borders are removed before the new one is added to
		// mImageView under borderLayer.
		DragImage border = new DragImage(getApplicationContext());
		border.setTag(path);
		border.setImageBitmap(bitmap);

		border.setMovable(false);
		border.setScalable(false);
		border.setRotatable(false);
		border.setDragWidth(scaledImageWidth);
		border.setDragHeight(scaledImageHeight);
		border.setPosition(mImageView.getLeftPosition(),
				mImageView.getTopPosition());

		// resetBorders also locks the image and clears every selection.
		resetBorders();

		currentBorder = border;
		mImageView.addView(border, borderLayer);
	}

	protected void addBorder() {

		// Used by setup to rebuild the current border at the new image size from the old border's
		// bitmap. This copy has no path tag and is added to dragLayout instead of mImageView.
		DragImage border = new DragImage(getApplicationContext());
		border.setImageBitmap(currentBorder.getImageBitmap());

		border.setMovable(false);
		border.setScalable(false);
		border.setRotatable(false);
		border.setDragWidth(scaledImageWidth);
		border.setDragHeight(scaledImageHeight);
		border.setPosition(mImageView.getLeftPosition(),
				mImageView.getTopPosition());

		resetBorders();

		currentBorder = border;

		dragLayout.addView(border, borderLayer);
		border.invalidate();

	}

	// HANDLE ACTIVITY RESULT AND ONBACKPRESSED
	@Override
	public void onBackPressed() {
		// Back first closes an open tray. Otherwise it cancels, sending "bitmapeditcanceled" in
		// the skipped-crop flow just as the title bar does.
		if (slidingTray.getVisibility() == View.VISIBLE) {
			slidingTray.close();
		} else {
			if (skippedCrop) {
				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(getApplicationContext());
				Intent intent = new Intent("bitmapeditcanceled");
				lbm.sendBroadcast(intent);
			}
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful pack request marks the pack's assets as not downloaded, posts
		// PackBeginDownload and records the id, so onPackDownloaded handles it when it lands.
		if (requestCode == DOWNLOAD_PACK_REQUEST
				&& resultCode == RESULT_OK) {
			String packId = data
					.getStringExtra("extra_pack_id");
			Pack pack = ManifestManager.getInstance().getPackById(packId);
			pack.assetsDownloaded = false;
			BusProvider.getInstance().post(
					new Events.PackBeginDownload(pack.product_id));
			downloadingStickerPacks.add(packId);

		}
	}

	public void startDownload(Pack pack) {
		// Looks the pack up again using product_id and flags the manifest's copy. The id is
		// recorded so onPackDownloaded acts on it.
		Pack packById = ManifestManager.getInstance().getPackById(
				pack.product_id);
		packById.assetsDownloaded = false;
		BusProvider.getInstance().post(
				new Events.PackBeginDownload(packById.product_id));
		downloadingStickerPacks.add(packById.product_id);
	}

	protected LinearLayout createImageTextContainer(ImageView imageView, String text) {
		// A vertical tile with 9 dp side and 6 dp top and bottom padding. The bold 12 sp caption
		// is added only when text is not null.
		LinearLayout imageTextContainer = new LinearLayout(this);
		LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		wrapContentParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		imageTextContainer.setOrientation(LinearLayout.VERTICAL);
		imageTextContainer.setLayoutParams(wrapContentParams);
		imageTextContainer.setPadding(UIHelper.toPx(this, 9), UIHelper.toPx(this, 6),
				UIHelper.toPx(this, 9), UIHelper.toPx(this, 6));
		imageTextContainer.addView(imageView);
		if (text != null) {
			TextView tv = new TextView(this);
			tv.setId(R.id.image_view_text);
			tv.setLayoutParams(wrapContentParams);
			tv.setTextColor(getResources().getColor(R.color.stickerTextColor));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setText(text);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			imageTextContainer.addView(tv);
		}
		return imageTextContainer;
	}

	//
	// INLINE LISTENER
	class TextClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The button's tag is the text Item. A font_color starting with "0x" becomes "#", so
			// "0xFF0000" parses as "#FF0000". An unparseable color leaves white.
			Item textItem = (Item) v.getTag();
			String defaultText = textItem.default_text;
			String fontColor = textItem.font_color;
			if (fontColor.startsWith("0x")) {
				fontColor = fontColor.replace("0x", "#");
			}
			int color = 0xFFFFFFFF;

			try {
				color = Color.parseColor(fontColor);
			} catch (IllegalArgumentException e) {
				// leave color as default
			}

			// A font_size of 0 falls back to FONT_SIZE, which is 30 sp.
			int fontSize = textItem.font_size;
			if (fontSize == 0) {
				fontSize = FONT_SIZE;
			}
			// The font is resolved from the item's pack and loaded once into fontCache. An
			// unreadable font file aborts the whole click.
			String fontName = textItem.font_file;
			Typeface font = fontCache.get(fontName);
			if (font == null) {

				File fontFile = EffectsAssetManager.getInstance()
						.assetFileFromUri(textItem.pack, Uri.parse(fontName));
				try {
					font = Typeface.createFromFile(fontFile);
				} catch (Exception e) {
					logger.error("Invalid font file " + e.getLocalizedMessage());
					return;
				}
				fontCache.put(fontName, font);
			}

			// With a text selected, only its color and font change and its wording stays.
			// Otherwise a new text view is created.
			DragText currentText = dragLayout.getCurrentText();
			if (currentText != null) {
				currentText.setTextColor(color);
				if (font != null) {
					currentText.setTypeface(font);
				}

				dragLayout.invalidate();
			} else {
				// A new text gets the item's default wording, size, optional shadow (radius 10,
				// offset 2,2), color and font.
				final DragText editText = new DragText(EffectsChooserActivity.this);
				editText.setText(defaultText);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				if (textItem.needs_shadow) {
					editText.setShadowLayer(SHADOW_RADIUS, 2, 2, Color.BLACK);
				}
				editText.setTextColor(color);
				if (font != null) {
					editText.setTypeface(font);
				}

				int width = mImageView.getWidth();
				editText.setDragWidth(width);
				// Placed 10 px right of the image's left edge and half the image height down, less
				// fontSize. E.g. image top 260, height 480 and size 30 give y = 260+240-30 = 470.
				editText.setPosition(
						mImageView.getLeftPosition() + 10,
						mImageView.getTopPosition() + mImageView.getHeight()
								/ 2 - fontSize);

				editText.setTag(R.id.item_key, textItem);
				currentTexts.add(textItem);

				addText(editText);

				editText.setParentView(mImageView);

				// The editor popup is inset 20 px on each side of the drag layout, measured from
				// the layout's position on screen.
				int[] location = new int[2];
				dragLayout.getLocationOnScreen(location);

				showTextEditor(editText, 20, location[1] + 20,
						dragLayout.getWidth() - 40,
						dragLayout.getHeight() - 40, true);
			}
		}
	}

	class FilterHolder {
		ArrayList<ImageFilter> filters;
		ViewGroup buttonHolder;
		String name;
	}

	/**
	 * One-finger drags move the selected filter's center and pinches change its radius. Every
	 * event goes to the scale detector first, and while a pinch is active move events are consumed
	 * without moving the center.
	 */
	@TargetApi(8)
	class FilterTouchListener implements ScaleGestureDetector.OnScaleGestureListener,
			View.OnTouchListener {
		/**
		 * Radius factor kept between 0.1 and 1.0, starting at 0.4. It persists across filters for
		 * the life of the listener.
		 */
		protected float mScaleFactor = 0.4f;
		protected boolean scaling = false;
		protected ScaleGestureDetector mScaleDetector;
		protected long lastTouchEventTime;
		/**
		 * Minimum milliseconds between accepted scale steps.
		 */
		public final static int SCALE_TIME_MS = 20;

		private static final long TOUCH_EVENT_DELTA_LIMIT = 100;

		public FilterTouchListener() {
			mScaleDetector = new ScaleGestureDetector(
					getApplicationContext(), this);
		}

		@Override
		@SuppressLint("InlinedApi")
		public boolean onTouch(View view, MotionEvent event) {
			// Nothing is handled without a selected filter. Returning false lets the layout
			// process the event normally.
			if (mSelectedFilterButton != null) {
				mScaleDetector.onTouchEvent(event);
				if (this.scaling) {
					return true;
				} else {

					ImageFilter currentFilter = mSelectedFilterButton.mFilter;
					if (currentFilter.hasCenterPoint()
							|| currentFilter.hasRadius()) {
						final int action = event.getAction();
						switch (action & MotionEvent.ACTION_MASK) {

						case MotionEvent.ACTION_MOVE: {
							// Moves are throttled to one filter run per 100 ms of event time. A
							// skipped move restores showImageProgress.
							if (event.getEventTime() - lastTouchEventTime > TOUCH_EVENT_DELTA_LIMIT) {
								lastTouchEventTime = event.getEventTime();
								float x = event.getX();
								float y = event.getY();
								showImageProgress = false;
								// Coordinates are made relative to the view. Center-point filters
								// then get normalized values, e.g. x 360 in a 720-wide view
								// becomes 0.5. Radius-only filters get pixels.
								x = x - view.getLeft() - view.getPaddingLeft();
								y = y - view.getTop() - view.getPaddingTop();
								if (currentFilter.hasCenterPoint()) {
									x /= view.getWidth();
									y /= view.getHeight();
								}

								currentFilter.setCenterPoint(x, y);
								applyFilter(mSelectedFilterButton);
								return true;
							}
							showImageProgress = true;
							break;
						}
						case MotionEvent.ACTION_UP:
							showImageProgress = true;
							break;
						}
					}
				}
			}
			return false;
		}

		// ScaleGestureDetector

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Returning false lets ScaleGestureDetector keep building up the factor until a step
			// is accepted.
			boolean handled = false;
			// Skips steps under 20 ms apart or with a factor below 0.01. An accepted factor
			// multiplies in, e.g. 0.4 × 1.5 = 0.6, then is clamped to 0.1..1.0.
			if (detector.getTimeDelta() >= SCALE_TIME_MS
					&& !(detector.getScaleFactor() < 0.01)) {
				mScaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 1.0f));

				if (mSelectedFilterButton != null
						&& mSelectedFilterButton.mFilter.hasRadius()) {
					mSelectedFilterButton.mFilter.setRadius(mScaleFactor);
					showImageProgress = false;
					applyFilter(mSelectedFilterButton);
					showImageProgress = true;
					handled = true;
				}
			}
			return handled;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// This flag makes onTouch consume events for the rest of the pinch.
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}
	}

	/**
	 * On double tap, reopens the editor for the selected text with initial false, so the cursor
	 * goes to the end instead of selecting all.
	 */
	class TextDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			DragText currentText = dragLayout.getCurrentText();
			if (currentText != null) {
				int[] location = new int[2];
				dragLayout.getLocationOnScreen(location);
				showTextEditor(currentText, 20, location[1] + 20,
						dragLayout.getWidth() - 40,
						dragLayout.getHeight() - 40, false);
				return true;
			}
			return super.onDoubleTap(e);
		}

	}

	/**
	 * The normal tile (String tag) removes the filter and shows mScaledInput again. That does
	 * nothing if no filter is selected. Any other view is treated as a FilterButton.
	 */
	class FilterClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof String) {
				if (mSelectedFilterButton != null) {
					mSelectedFilterButton.setFilterSelected(false);
					mSelectedFilterButton = null;
					mImageView.setImageBitmap(mScaledInput);
					mImageView.invalidate();
					funHouseSeekBar.setVisibility(View.GONE);
					dragLayout.setOnTouchListener(null);
					dragLayout.invalidate();
				}
			} else {
				setUpApplyFilter((FilterButton) v);
			}
		}
	}

	protected void setUpApplyFilter(FilterButton filterButton) {
		// Tapping the filter that is already selected does nothing, so its parameter values are
		// kept.
		if (mSelectedFilterButton != filterButton) {
			if (showImageProgress) {

				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.bringToFront();

			}

			if (mSelectedFilterButton != null) {
				mSelectedFilterButton.setFilterSelected(false);
			}

			mSelectedFilterButton = filterButton;
			mSelectedFilterButton.setFilterSelected(true);
			ImageFilter newFilter = mSelectedFilterButton.mFilter;
			newFilter.reset();
			// reset() clears earlier tweaks, and adjustable filters start at 50. setProgress can
			// itself trigger a run through the seek bar listener; in that case the applyFilter
			// call below is dropped as a duplicate.
			if (newFilter.hasScale() || newFilter.hasAngle()
					|| newFilter.hasIntensity()) {
				funHouseSeekBar.setProgress(50);
				funHouseSeekBar.setVisibility(View.VISIBLE);

			} else {
				funHouseSeekBar.setVisibility(View.GONE);
			}

			if (newFilter.hasCenterPoint() || newFilter.hasRadius()) {
				dragLayout.setOnTouchListener(filterTouchListener);
			} else {
				dragLayout.setOnTouchListener(null);
			}

			dragLayout.invalidate();

			// The spinner shown above is hidden again by either callback of applyFilter.
			applyFilter(filterButton);
		}
	}

	protected void applyFilter(final FilterButton filterButton) {
		// Runs the filter on mScaledInput at imageSize. Requests that arrive during a run are
		// dropped, not queued.
		if (applyingFilter == false) {
			applyingFilter = true;
			filterButton.mFilter.apply(mScaledInput, null, imageSize,
					new ImageFilter.Callback() {
						@Override
						public void onFilterDone(Bitmap bm, Object passback) {
							// A null result keeps the previous display bitmap while the flag and
							// spinner are still reset.
							if (bm != null) {
								mDisplayBitmap = bm;
								System.gc();
							}

							// The callback may arrive off the UI thread, so the view update and
							// clearing the flag are posted to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									applyingFilter = false;
									mProgressBar.setVisibility(View.GONE);
									mImageView
											.setImageBitmap(mDisplayBitmap);

									// Skipped while dragging, so intermediate results do not
									// change the active layer.
									if (showImageProgress) {
										dragLayout
												.setActiveLayer(imageLayer);
									}

								}
							});
						}

						@Override
						public void onFilterFailed(
								final ImageFilter.ACTION_FAILURE_TYPE type) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									applyingFilter = false;
									mProgressBar.setVisibility(View.GONE);
								}

							});

						}
					});
		}
	}

	protected void setDisplayBitmap(Bitmap bm) {
		// Recycles the old display bitmap unless it is the composed output.
		if (mDisplayBitmap != null && mDisplayBitmap != mEffectedBitmap) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		mDisplayBitmap = bm;
	}

	protected StringBuilder createFilterString() {
		// Builds e.g. "FILTERS:[Normal:v1],BORDERS:[frame:v1],STICKERS:[star:v1],SCENES:[]". Names
		// come from getFileFromPath. A child without a String tag still adds its separating comma,
		// leaving an empty entry.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("FILTERS:[");

		if (mSelectedFilterButton == null) {
			stringBuilder.append("Normal:").append(filterVersion);
		} else {
			stringBuilder.append(mSelectedFilterButton.mFilter.mName)
					.append(":").append(filterVersion);
		}

		// As a side effect, every border view's layout params are set to imageSize by imageSize.
		List<View> children = borderLayer.getChildren();
		stringBuilder.append("],BORDERS:[");
		int childCount = 0;
		for (View child : children) {
			if (childCount > 0) {
				stringBuilder.append(",");
			}
			LayoutParams lp = child.getLayoutParams();
			lp.width = imageSize;
			lp.height = imageSize;

			Object tag = child.getTag();
			if (tag != null && tag instanceof String) {
				String path = (String) tag;
				String filename = getFileFromPath(path);
				stringBuilder.append(filename).append(":")
						.append(filterVersion);
			}
			childCount++;
		}

		stringBuilder.append("],STICKERS:[");
		List<View> stickerChildren = stickerLayer.getChildren();
		int stickerCount = 0;
		for (View child : stickerChildren) {
			if (stickerCount > 0) {
				stringBuilder.append(",");
			}
			Object tag = child.getTag();
			if (tag != null && tag instanceof String) {
				String path = (String) tag;
				String filename = getFileFromPath(path);
				stringBuilder.append(filename).append(":")
						.append(filterVersion);
			}
			stickerCount++;
		}
		// Scenes are always empty
		stringBuilder.append("],SCENES:[]");

		return stringBuilder;
	}

	protected String createEffectsString() {
		// Comma-joined list of the filter item id, the border item, then the sticker items and the
		// text items, using Item.toString. It is empty when nothing was applied.
		StringBuilder stringBuilder = new StringBuilder();
		boolean found = false;
		if (mSelectedFilterButton != null) {
			stringBuilder.append(mSelectedFilterButton.mFilterItem.id);
			found = true;
		}

		if (currentBorderItem != null) {
			if (found) {
				stringBuilder.append(",");
			}
			stringBuilder.append(currentBorderItem.toString());
			found = true;
		}
		if (currentStickers.size() > 0) {
			for (Item item : currentStickers) {
				if (found) {
					stringBuilder.append(",");
				}
				stringBuilder.append(item.toString());
				found = true;
			}
		}
		if (currentTexts.size() > 0) {
			for (Item item : currentTexts) {
				if (found) {
					stringBuilder.append(",");
				}
				stringBuilder.append(item.toString());
				found = true;
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Set by the Next button so only one save starts.
	 */
	protected boolean mSavingBitmapFlag = false;

	protected void saveFinalBitmap() {

		// Pre-execute hides controls and selections. The background step moves the image to the
		// origin and moves texts with it, then stores the filter string and a finish flag as
		// parameters. Post-execute reads the second parameter and composes the result.
		new AbstractAsync() {
			ProgressDialog dialog;
			float oldScale;
			int oldLeftPos;
			int oldTopPos;

			@Override
			protected void onPreExecute() {
				// The layout is made invisible while the image and texts are moved for composing,
				// so those changes are not seen on screen.
				dialog = new ProgressDialog(EffectsChooserActivity.this);
				dialog.setMessage(getString(R.string.saving));
				dialog.show();
				oldLeftPos = mImageView.getLeftPosition();
				oldTopPos = mImageView.getTopPosition();
				oldScale = mImageView.getScale();
				trashButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				funHouseSeekBar.setVisibility(View.GONE);
				mImageView.setAllSelected(false);
				dragLayout.setAllSelected(false);
				mTextContainerView.setAllSelected(false);
				dragLayout.setVisibility(View.INVISIBLE);

			}

			@Override
			protected void doBackground() {
				// The ratios default to source size over fitted size, and are replaced by display
				// bitmap size over fitted size when a display bitmap exists.
				widthRatio = (float) originalBitmapWidth
						/ (float) scaledImageWidth;
				heightRatio = (float) originalBitmapHeight
						/ (float) scaledImageHeight;

				// The image is moved to (0,0) at its old scale, so the composed output starts at
				// the image's corner.
				mDisplayBitmap = mImageView.getImageBitmap();
				if (mDisplayBitmap != null) {
					mImageView.setImageBitmap(mDisplayBitmap);

					widthRatio = (float) mDisplayBitmap.getWidth()
							/ (float) scaledImageWidth;
					heightRatio = (float) mDisplayBitmap.getHeight()
							/ (float) scaledImageHeight;
					mImageView.setPosition(0, 0);
					mImageView.forceScale(oldScale);

					mTextContainerView
							.applyFunctionToLayers(new LayerView.ApplyFunction() {
								@Override
								public void apply(DragImage image) {

								}

								@Override
								public void apply(final DragText text) {
									// Each text is shifted by the old image offset to keep its
									// place on the photo. E.g. image at (0,260) and text at
									// (10,470) gives text at (10,210).
									text.addPosition(-oldLeftPos, -oldTopPos);
									text.setPosition(text.getLeftPosition(),
											text.getTopPosition());

									text.setComposeWidth(scaledImageWidth);
									text.setComposeHeight(scaledImageHeight);

									// updateScale touches the view, so it is posted to the UI
									// thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											text.updateScale();
										}
									});
								}
							});
				}

				StringBuilder filterString = createFilterString();
				addParam(filterString);

				// The border is also moved to the origin at image size, to line up with the moved
				// image.
				if (currentBorder != null) {
					currentBorder.setPosition(0, 0);
					currentBorder.setDragWidth(scaledImageWidth);
					currentBorder.setDragHeight(scaledImageHeight);
				}

				addParam(true);
			}

			@Override
			protected void onPostExecute(Void result) {
				// Posted to the UI thread. It finishes only when the stored flag is true, then
				// dismisses the saving dialog.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean executeFinish = (Boolean) getParam(1);
						if (executeFinish) {
							finishSavingAndExit();
							dialog.dismiss();
						}
					}
				});
			}
		}.execute();
	}

	private void showImageSaveError() {
		// OK simply finishes; this dialog sets no result.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.image_problem_title);
		builder.setMessage(R.string.image_problem);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	protected void finishSavingAndExit() {
		// Renders the layout at the fitted image size; a null result shows the error. The bitmap
		// is cached before the broadcast is sent, so it is already stored when the broadcast goes
		// out.
		mEffectedBitmap = dragLayout.createLayoutBitmap(scaledImageWidth,
				scaledImageHeight);
		if (mEffectedBitmap == null) {
			showImageSaveError();
		} else {

			Intent resultIntent = new Intent();

			setResult(RESULT_OK, resultIntent);

			postFlowComplete();

			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(EffectsChooserActivity.this);
			Intent intent = new Intent(BITMAP_READY_BROADCAST);

			// The cache key "effected_bitmap" is the only place the output is handed over; the
			// result intent is empty.
			BitmapLruCache.getInstance().putBitmap(
					"effected_bitmap", mEffectedBitmap);
			lbm.sendBroadcast(intent);

			finish();
		}
	}

	private void postFlowComplete() {
		// Logs the effects list and the composed width and height under "flow_complete". This must
		// run after mEffectedBitmap is set.
		HashMap<String, String> args = new HashMap<String, String>();

		args.put("effects", createEffectsString());
		args.put("img_width", String.valueOf(mEffectedBitmap.getWidth()));
		args.put("img_height", String.valueOf(mEffectedBitmap.getHeight()));

		R1Net.getInstance().logevent("flow_complete", args);
	}

	protected void resetBackgroundImage() {
		// Clears the image's saved settings, removes borders and locks the image again.
		mImageView.clearSettings();
		resetBorders();
		dragLayout.requestLayout();
		dragLayout.invalidate();
		activateImageManipulationLayer(false);
	}

	/**
	 * @param editText
	 *            text being edited
	 */
	protected void showTextEditor(final DragText editText, int x, int y,
			int width, int height, final boolean initial) {

		// Opens a focusable popup whose field copies the text and its typeface but is drawn in
		// fixed white 30 sp with a shadow. Dismissing the popup in any way writes the field back
		// to the DragText.
		View view = getLayoutInflater().inflate(R.layout.text_edit_popup, null);
		final EditText textField = (EditText) view
				.findViewById(R.id.textField);

		textField.setText(editText.getText());
		textField.setMaxLines(Integer.MAX_VALUE);
		textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
		textField.setShadowLayer(SHADOW_RADIUS, 2, 2, Color.BLACK);
		textField.setTextColor(0xFFFFFFFF);
		textField.setTypeface(editText.getTypeface());
		// A new text starts fully selected so typing replaces the default wording. A reopened text
		// puts the cursor at the end.
		if (initial) {
			textField.selectAll();
		} else {
			textField.setSelection(textField.getText().length());
		}

		// Passing true makes the popup focusable, so the field can receive keyboard input.
		final PopupWindow editTextWindow = new PopupWindow(view, width, height,
				true);
		editTextWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_black_transparent));

		editTextWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

						editText.setText(textField.getText().toString());
						// New texts use reMeasure and edited ones use forceMeasure after the
						// wording is written back.
						if (initial) {
							editText.reMeasure();
						} else {
							editText.forceMeasure();
						}

						dragLayout.invalidate();
					}
				});

		// Any editor action, such as the keyboard's done key, dismisses the popup, and the dismiss
		// listener saves the text.
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				editTextWindow.dismiss();
				return false;
			}
		});

		editTextWindow.showAtLocation(dragLayout, Gravity.NO_GRAVITY, x, y);

		// The keyboard request is posted so it runs after the popup is shown.
		textField.post(new Runnable() {
			@Override
			public void run() {
				UIHelper.showKeyboard(EffectsChooserActivity.this, textField);
			}
		});
	}

	/**
	 * Click Handlers
	 */
	class BorderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The normal tile removes the border and clears the item. An item button becomes the
			// single highlighted border button.
			Object tag = v.getTag();
			if (tag instanceof String) {
				currentBorderItem = null;
				currentBorder = null;
				resetBorders();
				if (borderButtonSelected != null) {
					borderButtonSelected.setSelected(false);
				}

			} else {
				// Either branch leaves the tapped button as the only one marked selected.
				if (borderButtonSelected == null) {
					borderButtonSelected = (ItemButton) v;
					borderButtonSelected.setSelected(true);

				} else {
					borderButtonSelected.setSelected(false);
					borderButtonSelected = (ItemButton) v;
					borderButtonSelected.setSelected(true);
				}

				// if we have a slice, create custom bitmap and show it

				Item item = (Item) tag;

				// Tapping the border already applied changes only the highlight. A new border is
				// built only for a different id.
				if (currentBorderItem == null
						|| !currentBorderItem.id.equals(item.id)) {

					// Items with slices are assembled by createBorderComposite. Others load one
					// image file and go through addBorder tagged with its path.
					if (item.slices != null && item.slices.size() > 0) {
						logger.info("Item slices are " + item.slices.size());
						createBorderComposite(item);
						currentBorderItem = item;
						activateImageManipulationLayer(false);

					} else {
						EffectsAssetManager eam = EffectsAssetManager
								.getInstance();
						File file = eam.assetFileFromUri(item.pack,
								Uri.parse(item.url));
						Bitmap bm = ImageUtils.createBitmap(file
								.getAbsolutePath());

						currentBorderItem = item;
						addBorder(file.getAbsolutePath(), bm);

						activateImageManipulationLayer(false);
					}
				}
			}
		}
	}

	class FilterFolderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Packs that are neither auto-download nor downloaded open the store. Otherwise the
			// cached row is shown, or built on first use.
			Pack pack = (Pack) v.getTag();
			if (!pack.auto_download && !pack.downloaded) {
				launchStore(pack);
			} else {
				logger.info("Filter layout pack size " + filterLayouts.size());
				LinearLayout linearLayout = filterLayouts.get(pack.name);
				if (linearLayout == null) {
					linearLayout = addButtonsInFilterPack(pack);
				}

				showSlidingTray(linearLayout);
			}
		}
	}

	public void launchStore(Pack pack) {

		// Tablets show the store as a dialog. Phones add the fragment without a container view.
		// storeFragment is kept so finishAndFlagDownload can dismiss it.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		storeFragment = EffectStoreFragment.newInstance(pack.product_id,
				isTablet);
		logger.info("isTablet" + isTablet);
		if (isTablet) {
			storeFragment.show(getSupportFragmentManager(), "effectStore");
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(storeFragment, "effectStore");

			ft.commit();
		}
	}

	class BorderFolderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			// Same rules as the filter folder, using borderLayouts and addBorderButtonsInPack.
			Pack pack = (Pack) v.getTag();
			if (!pack.auto_download && !pack.downloaded) {
				launchStore(pack);
			} else {
				logger.info("Border layout pack size " + borderLayouts.size());
				LinearLayout linearLayout = borderLayouts.get(pack.name);
				if (linearLayout == null) {
					linearLayout = addBorderButtonsInPack(pack);
				}
				showSlidingTray(linearLayout);
			}

		}
	}

	class StickerClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			// Loads the item's image file. If the bitmap cannot be created, the tap does nothing
			// and no Item is recorded.
			Item item = (Item) v.getTag();
			EffectsAssetManager eam = EffectsAssetManager.getInstance();
			File file = eam.assetFileFromUri(item.pack, Uri.parse(item.url));
			Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
			if (bm != null) {
				currentStickers.add(item);

				DragImage sticker = new DragImage(EffectsChooserActivity.this);
				sticker.setImageBitmap(bm);
				sticker.setName(item.name);
				// Two tags: the file path, read by createFilterString, and the Item under
				// R.id.item_key, read by trashItem.
				sticker.setTag(file.getAbsolutePath());
				sticker.setTag(R.id.item_key, item);
				sticker.setDragHeight(STICKER_HEIGHT);
				sticker.setDragWidth(STICKER_WIDTH);
				addSticker(sticker);
			}
		}
	}

	class StickerFolderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Three cases: a fully downloaded pack opens its tray, a pack not downloaded opens the
			// store, and a downloaded pack still missing assets shows a "downloading" toast.
			Pack pack = (Pack) v.getTag();
			if (pack.downloaded && pack.assetsDownloaded) {
				logger.info("Sticker layout pack size "
						+ stickerLayouts.size());
				LinearLayout linearLayout = stickerLayouts.get(pack.name);
				if (linearLayout == null) {
					linearLayout = addStickersInPack(pack);
				}
				showSlidingTray(linearLayout);
			} else if (!pack.downloaded) {
				launchStore(pack);
			} else {
				Toast.makeText(EffectsChooserActivity.this,
						getString(R.string.sticker_downloading),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class DrawFolderClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A String tag is used directly as the pack name key and shows a row only if one is
			// cached. A Pack tag builds the row on first use.
			Object tag = v.getTag();
			if (tag != null && tag instanceof String) {
				LinearLayout linearLayout = drawLayouts.get(tag);
				if (linearLayout != null) {
					showSlidingTray(linearLayout);
				}
			} else if (tag != null && tag instanceof Pack) {
				Pack pack = (Pack) tag;
				LinearLayout linearLayout = drawLayouts.get(pack.name);
				if (linearLayout == null) {
					linearLayout = addDrawButtonsInPack(pack);
				}
				showSlidingTray(linearLayout);
			}

		}
	}

	class DrawClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// The tapped brush replaces the highlighted one.
			Object tag = v.getTag();

			if (drawButtonSelected == null) {
				drawButtonSelected = (DrawButton) v;
				drawButtonSelected.setSelected(true);
			} else {
				drawButtonSelected.setSelected(false);
				drawButtonSelected = (DrawButton) v;
				drawButtonSelected.setSelected(true);
			}
			// Eraser items turn erasing on and keep the brush size. Other items turn it off and
			// set the size from the item's size string, e.g. "16" gives 16.
			if (!((Item) tag).type.equals("eraser")) {
				mImageView.setErase(false);
				mImageView.setBrushSize(Integer.parseInt(((Item) tag).size));
			} else {
				mImageView.setErase(true);
			}
		}
	}

	public void createBorderComposite(Item item) {
		// Builds a border from corner slices. Each slice is scaled to a square whose side is the
		// image's longer side and drawn into the shared composite at an offset chosen by its
		// anchor name.
		EffectsAssetManager eam = EffectsAssetManager.getInstance();
		// E.g. a 900x600 image gives a side of 900. In the wide branch "ne" and "nw" draw at
		// (0,0), and "sw" and "se" draw at (0,-300).
		int scaledBorderSize = Math.max(scaledImageWidth, scaledImageHeight);

		CompositeBorder border = CompositeBorder.getBorder();
		border.init(scaledImageWidth, scaledImageHeight);
		for (Item.BorderSlices slice : item.slices) {
			File file = eam.assetFileFromUri(item.pack, Uri.parse(slice.url));
			try {
				Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());

				if (bm != null) {
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm,
							scaledBorderSize, scaledBorderSize, false);

					// For tall images the offsets move to x instead. E.g. 600x900 puts "ne" and
					// "se" at (-300,0), and "sw" and "nw" at (0,0).
					if (scaledImageWidth >= scaledImageHeight) {
						if (slice.anchor.equals("ne")) {
							border.draw(resizedBitmap, 0, 0);
						} else if (slice.anchor.equals("sw")) {
							border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth),
									-(scaledBorderSize - scaledImageHeight));
						} else if (slice.anchor.equals("nw")) {
							border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth), 0);
						} else if (slice.anchor.equals("se")) {
							border.draw(resizedBitmap, 0, -(scaledBorderSize - scaledImageHeight));
						}
					}

					else {
						if (slice.anchor.equals("ne")) {
							border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth), 0);
						} else if (slice.anchor.equals("sw")) {
							border.draw(resizedBitmap, 0, -(scaledBorderSize - scaledImageHeight));
						} else if (slice.anchor.equals("nw")) {
							border.draw(resizedBitmap, 0, 0);
						} else if (slice.anchor.equals("se")) {
							border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth),
									-(scaledBorderSize - scaledImageHeight));
						}
					}
					// Each slice and its scaled copy are recycled right after drawing, since only
					// the composite is kept.
					bm.recycle();
					resizedBitmap.recycle();
				} else {
					// A slice that cannot be decoded ends the build without adding a border.
					// Running out of memory does the same after a gc hint.
					return;
				}

			} catch (OutOfMemoryError e) {

				System.gc();

				return;
			}
		}
		addBorder(item.id, border.getCompositeBitmap());
	}

	protected void resetBorders() {
		// Removes every view in the border layer and locks the image again.
		dragLayout.removeAllViews(borderLayer);
		activateImageManipulationLayer(false);
	}

	/**
	 * Set during saving to display size over fitted size.
	 */
	protected float widthRatio;
	protected float heightRatio;

	private void addDragText(int oldLeft, int oldTop) {

		// Moves each text by the image's shift: x = new image left + old text left - old image
		// left. E.g. image left going from 0 to 90 moves a text at 10 to 100.
		for (int i = 0; i < mTextContainerView.getChildCount(); i++) {
			DragText dragText = (DragText) mTextContainerView.getChildAt(i);
			int x = (mImageView.left + dragText.left) - oldLeft;
			int y = (mImageView.top + dragText.top) - oldTop;
			dragText.setPosition(x, y);
			dragText.invalidate();
		}
	}

	public void downloadIfPending() {
		// Offers apply only when the SDK enables them. For each index the id is read and removed
		// from the SDK's list, and unless the pack is already downloaded it is started through
		// tryDownload as an offer.
		if (R1PhotoEffectsSDK.getManager().isOfferEnabled()) {
			logger.info("Size of track Ids "
					+ R1PhotoEffectsSDK.getManager().getTrackIds());
			for (int i = 0; i < R1PhotoEffectsSDK.getManager().getTrackIds()
					.size(); i++) {
				String packId = R1PhotoEffectsSDK.getManager().getTrackIds()
						.get(i);
				R1PhotoEffectsSDK.getManager().getTrackIds().remove(i);
				if (ManifestManager.getInstance().getPackById(packId).downloaded) {
					logger.info("Pack is downloaded " + packId);
				} else {
					logger.info("Downloading the pack " + packId);
					tryDownload(ManifestManager.getInstance()
							.getPackById(packId), true);
				}
			}
		}
	}

	protected void showDownloadOfferDialog(String name) {
		// Shows the unlocked message with the pack name put into the string. OK just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pack_unlocked));
		builder.setMessage(String.format(getResources().getString(
				R.string.pack_unlocked_desc), name));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	protected void tryDownload(final Pack pack, final boolean isOffer) {
		// No network: a toast only. Slow connection: a warning dialog whose OK continues.
		// Otherwise a paid, unbought pack outside an offer goes to purchase, and everything else
		// downloads.
		if (!NetworkManager.getInstance().hasActiveNetwork()) {
			Toast.makeText(
					EffectsChooserActivity.this,
					getString(R.string.no_network_message), Toast.LENGTH_LONG)
					.show();
		} else if (!NetworkManager.getInstance().isConnectedFast()) {

			// On the slow path, OK shows the unlocked dialog for any download that does not go to
			// purchase, offer or not.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.slow_network));
			builder.setMessage(getString(R.string.slow_network_desc));

			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pack.paid && pack.purchase == null && !isOffer) {
								launchPurchaseFlow(pack);
							} else {
								showDownloadOfferDialog(pack.name);
								finishAndFlagDownload(pack);
							}

						}
					});
			builder.show();
		} else {
			// On a fast connection, the unlocked dialog is shown only for offers.
			if (pack.paid && pack.purchase == null && !isOffer) {
				launchPurchaseFlow(pack);
			} else {
				if (isOffer) {
					showDownloadOfferDialog(pack.name);
				}
				finishAndFlagDownload(pack);
			}
		}
	}

	protected void finishAndFlagDownload(final Pack pack) {
		// The asset download itself runs on the dispatcher thread, not on the calling thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				logger.info("Thread in dispatcher "
						+ Thread.currentThread().getName());
				EffectsAssetManager.getInstance().downloadPack(pack);
			}
		};
		R1ThreadManager.getInstance().runOnDispatcher(r);
		// Blocks the calling thread for 130 ms before dismissing the store and flagging the pack.
		try {
			Thread.sleep(130);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// startDownload then marks the pack's assets as not downloaded, posts PackBeginDownload
		// and records the id for onPackDownloaded.
		if (storeFragment != null) {
			storeFragment.dismiss();
		}

		startDownload(pack);
	}

	void launchPurchaseFlow(final Pack pack) {
		// A new billing helper is set up for each purchase, using the SDK's context and license
		// key.
		R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
		mHelper = new IabHelper(r1sdk.ApplicationContext,
				r1sdk.getBillingLicenseKey());

		// The purchase starts inside the setup callback, whatever the setup result.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				mHelper.launchPurchaseFlow(EffectsChooserActivity.this, pack.store_id,
						PURCHASE_REQUEST_CODE,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								// Responses 0 and 7 both store the purchase when one is given and
								// start the download. 1 is logged as canceled, and anything else
								// is logged with the result.
								switch (result.getResponse()) {
								case 0:
								case 7:
									if (info != null) {
										pack.purchase = info;
									}
									finishAndFlagDownload(pack);
									break;
								case 1:
									logger.debug("Canceled");
									break;
								default:
									logger.debug("Purchase result: " + result.toString());
									break;
								}
								// The helper is disposed after every outcome, so each purchase
								// needs a new one.
								mHelper.dispose();
							}
						});
			}
		});
	}
}
