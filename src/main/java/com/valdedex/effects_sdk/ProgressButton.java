/*
 * The base tile for a pack or an item: a RelativeLayout holding an inflated image-and-title frame
 * plus an optional corner badge. The constructor uses buttonData to choose between a spinning
 * progress image with clicks disabled and a loaded thumbnail with clicks enabled. Subclasses such
 * as PackButton later switch state through showProgressContainer, showDownloadContainer and
 * setCornerBitmap. Selection is shown by swapping the frame's foreground and the title's colours.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

abstract class ProgressButton extends RelativeLayout {

    R1Logger logger = new R1Logger("Progress button");
    /**
     * Inflated from R.layout.imagetext and holding the image and title. Its foreground draws the
     * selection border.
     */
    protected FrameLayout selectedFrameLayout;
    protected ImageView image;
    protected View.OnClickListener clickListener;
    /**
     * The badge animation started by showDownloadContainer.
     */
    protected AnimationDrawable mPackDownload;
    /**
     * Stays null until setCornerBitmap is called.
     */
    protected ImageView cornerBitmapView;
    private View selectedBorder;
    protected LinearLayout imageTextContainer;
    protected String label;
    protected TextView title;
    /**
     * Used to locate this tile's asset files and, in PackButton, to match bus events.
     */
    protected String packId;
    protected ButtonData buttonData;
    protected Bitmap imageBitmap;

    public ProgressButton(Context context, String label, String packId, ButtonData buttonData, OnClickListener clickListener) {
        super(context);

        this.label = label;
        this.clickListener = clickListener;
        this.buttonData = buttonData;
        this.packId = packId;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setContentDescription(this.label);

        imageTextContainer = new LinearLayout(context);

        // Inflated with a null root, so the XML root's layout params are not applied. The frame is
        // added as a child at the end of the constructor.
        selectedFrameLayout = (android.widget.FrameLayout) R1PhotoEffectsSDK.getManager().getLayoutInflater().inflate(R.layout.imagetext, null);
        image = (ImageView) selectedFrameLayout.findViewById(R.id.image);
        title = (TextView) selectedFrameLayout.findViewById(R.id.image_title);

        // INVISIBLE hides an empty title but keeps its space in the layout.
        if (label == null || label.isEmpty())
            title.setVisibility(INVISIBLE);
        else
            title.setText(label);

        // Item tiles place their title at the top of the frame.
        if (buttonData instanceof Item) {
            FrameLayout.LayoutParams paramsTitle = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams. MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsTitle.gravity = Gravity.TOP;
            title.setLayoutParams(paramsTitle);
        }

        // Shows the spinner when assets are missing, unless this is a pack already marked as
        // downloading. For example, an item without assets spins, while a pack without assets
        // whose isPackDownloading is true takes the thumbnail branch.
        if ((!buttonData.hasAllAssets()) && (!(buttonData instanceof Pack) || (!((Pack)buttonData).isPackDownloading))) {
            showProgressContainer();
        } else {

            setOnClickListener(clickListener);

            // With no thumbnail URL, the image keeps whatever the inflated layout shows.
            if (buttonData.getThumbUrl() != null) {
                File file = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(buttonData.getThumbUrl()));
                imageBitmap = ImageUtils.createBitmap(file.getAbsolutePath());

                // if bitmap is not found loading a default thumbnail for the pack type
                if (imageBitmap == null) {
                    // Same staged flag chain as in PackButton, but TEXT gets default_text here.
                    // Any type matching no stage, such as DRAW or SCENE, ends on default_draw.
                    boolean packFlag = false;
                    if (buttonData instanceof Item) {
                        if ((((Item)buttonData).pack.type == Pack.TYPE.FILTERS)) {
                            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
                            packFlag = true;
                        }
                    }

                    if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.FILTERS)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // Do Nothing for filters
                    } else if ((buttonData instanceof Item) && (((Item)buttonData).pack.type == Pack.TYPE.STICKER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
                        packFlag = true;
                    } else if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.STICKER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // do nothing for stickers
                    } else if ((buttonData instanceof Item) && (((Item)buttonData).pack.type == Pack.TYPE.BORDER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_border);
                        packFlag = true;
                    } else if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.BORDER)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pack);
                        packFlag = true;
                    }

                    if (packFlag) {
                        packFlag = false;
                        // Do Nothing for Boarders
                    } else if ((buttonData instanceof Item) && (((Item)buttonData).pack.type == Pack.TYPE.TEXT)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_text);
                        packFlag = true;
                    } else if ((buttonData instanceof Pack) && (((Pack)buttonData).type == Pack.TYPE.TEXT)) {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_text);
                        packFlag = true;
                    }

                    if (packFlag) {
                        // Do Nothing for Text
                    } else {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_draw);
                    }


                    // Only when no download is running, the owning pack (the item's pack, or the
                    // pack itself) is marked as lacking assets. hasAllAssets then returns false
                    // for it.
                    if (!EffectsAssetManager.getInstance().isDownloadInProgress()) {
                        if (buttonData instanceof Item) {
                            ((Item)buttonData).pack.assetsDownloaded = false;
                        } else {
                            ((Pack)buttonData).assetsDownloaded = false;
                        }
                    }
                }
                // Clears any progress animation still running before the bitmap is shown.
                image.clearAnimation();
                image.setImageBitmap(imageBitmap);
            }

        }

        // The frame is added last, after its content is set up.
        this.addView(selectedFrameLayout);
    }

    public void showProgressContainer() {
        // Clicks stay off while the spinner runs. The thumbnail path turns them back on and calls
        // image.clearAnimation to stop the endless spin.
        setOnClickListener(null);
        image.setImageResource(R.drawable.progress_small);
        Animation progressAnim = AnimationUtils.loadAnimation(getContext(), R.anim.progress);
        progressAnim.setRepeatMode(Animation.RESTART);
        progressAnim.setRepeatCount(Animation.INFINITE);
        image.startAnimation(progressAnim);
    }

    /**
     * Adds a hidden blue-border view over the frame. setSelected shows selection through the
     * frame's foreground rather than through this view.
     */
    public void addSelection() {
        logger.info(" Container Width"+imageTextContainer.getMeasuredWidth());
        FrameLayout.LayoutParams selectedLayoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        selectedBorder = new View(getContext());
        selectedFrameLayout.setLayoutParams(selectedLayoutParam);
        selectedBorder.setLayoutParams(selectedLayoutParam);
        selectedBorder.setBackgroundResource(R.drawable.blue_border);
        selectedBorder.setVisibility(View.INVISIBLE);
        selectedFrameLayout.addView(selectedBorder);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selected: blue-border foreground, white title text and no title background. Unselected:
        // transparent foreground, the default text colour and the text_background drawable.
        if (selected) {
            selectedFrameLayout.setForeground(getResources().getDrawable(R.drawable.blue_border));
            title.setTextColor(getResources().getColor(R.color.white));
            title.setBackgroundResource(0);
        } else {
            selectedFrameLayout.setForeground(getResources().getDrawable(R.drawable.transparent));
            title.setTextColor(getResources().getColor(R.color.textColor));
            title.setBackgroundResource(R.drawable.text_background);
        }
    }

    /**
     * Relies on cornerBitmapView having been created by setCornerBitmap. The badge's background
     * becomes the download animation, and clicks stay off until the pack's download finishes.
     */
    public void showDownloadContainer() {
        setOnClickListener(null);
        cornerBitmapView.setBackgroundResource(R.drawable.download_anim);
        mPackDownload = (AnimationDrawable) cornerBitmapView.getBackground();
        mPackDownload.start();
    }

    /**
     * Each call creates and adds a new badge view. The -1 dp top margin, converted to pixels,
     * lifts it slightly above the top edge, and it is aligned to the right.
     */
    public void setCornerBitmap(Drawable cornerBitmap) {
        cornerBitmapView = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UIHelper.toPx(getContext(), -1.0f);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cornerBitmapView.setLayoutParams(params);
        cornerBitmapView.setImageDrawable(cornerBitmap);
        this.addView(cornerBitmapView);
    }
}
