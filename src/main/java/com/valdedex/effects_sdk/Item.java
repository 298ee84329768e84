package com.valdedex.effects_sdk;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Surrogate class to keep track of app state of Item instances */
class Item implements ButtonData {
	 /* The reference to the pack this item belongs to */
	protected Pack pack;
	/* Whether or not this item has had its assets downloaded */
	protected boolean downloaded;
	
	
	// ---------------------------------------------------------------
	// Object Reflected and Mirrored by parsing of the Pack JSON file
	// ---------------------------------------------------------------
	@Expose
	protected String id;
	@Expose
	protected String name;
	@Expose
	protected String type;
	@Expose
	protected String thumb;
	@Expose
	protected String size;
	// ===============================================================
	// FILTER Type Fields
	// ===============================================================
	@Expose
	protected List<FilterAction> actions;
	// ===============================================================
	// STICKER Type Fields
	// ===============================================================
	@Expose
	protected boolean adjustment_allowed;
	// ===============================================================
	// TEXT Type Fields
	// ===============================================================
	@Expose
	protected String url;
	@Expose
	protected String font_name;
	@Expose
	protected String font_color;
	@Expose
	protected String font_file;
	@Expose
	protected int font_size;
	@Expose
	protected int stroke_width;
	@Expose
	protected String stroke_color;
	@Expose
	protected String background;
	@Expose
	protected String default_text;
	// ===============================================================
	// BORDER Type Fields
	// ===============================================================
	@Expose
	protected List<String> assets;
	@Expose
	protected List<BorderSlices> slices;	
	// ===============================================================
	// DRAWING Type Fields
	// ===============================================================
	/** The custom filter group associated with the drawing pack item. */
	@Expose
	protected String custom_filter_group;
	
	/**
	 * Gson uses this no-arg constructor, so assets and slices stay empty rather than null when the
	 * JSON omits them. actions gets no default and may be null.
	 */
	protected Item() {
		/* Handle Single and Multiple Asset */
        assets = new ArrayList<String>();
        slices = new ArrayList<BorderSlices>();
	}
	
	class BorderSlices {
		@Expose
		protected String url;
		@Expose
		protected String anchor;
		
		public String getUrl() { return url; }
		public String getAnchor() { return anchor; }
	}
	
	@Expose
    protected boolean needs_shadow = false;
	
	@Override
	public String getThumbUrl() { return thumb; }
	
	/**
	 * Delegates to the pack, so pack must be set before this is called.
	 */
	@Override
	public boolean hasAllAssets() { return this.pack.hasAllAssets(); }
	
	/** Sets the base file directory on any FilterActions associated with this Item */
	public void setFilterActionsBaseDir() {
		/* Set the baseDir of any FilterActions in an Item */
		if(actions != null) {
			// Every action gets the same pack base directory, and pack must already be set.
			File baseDir = EffectsAssetManager.getInstance().getAssetBaseDir(pack);
			for (FilterAction action : actions) {
				action.setBaseDir(baseDir);
			}
		}
	}
	
	@Override 
	public String toString() {
		// Example: product_id "p1" and id "a" give "p1_a". A null pack throws here.
		return String.format("%s_%s", this.pack.product_id, this.id);
	}
}
