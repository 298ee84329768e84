/*
 * Holds one effect pack's metadata (fields marked with Gson's @Expose), its list of items and its
 * local download state. mergePacks fills gaps in this pack from a newer copy of the same pack.
 * equals compares only product_id, so two instances with the same id match in list lookups. The
 * static getPacks and the TYPE helpers turn tab names and positions into pack types.
 */
package com.valdedex.effects_sdk;

import com.google.gson.annotations.Expose;
import com.valdedex.effects_sdk.playstoreutil.Purchase;

import java.util.ArrayList;
import java.util.List;

class Pack implements ButtonData {

    @Expose
    protected String product_id;

    @Expose
    protected String name;

    /**
     * mergePacks always overwrites this with the incoming pack's value, even when this pack
     * already has one.
     */
    @Expose
    protected boolean downloaded;


    @Expose
    protected String store_id;
    @Expose
    protected boolean auto_download;

    @Expose
    protected String description;
    @Expose
    protected String thumb;

    @Expose
    protected boolean paid;
    @Expose
    protected List<Item> items = new ArrayList<Item>();
    
    @Expose
    protected String showcase;

    protected String price;

    protected Purchase purchase;

    /**
     * Read by hasAllAssets. ProgressButton sets it back to false when a thumbnail file can't be
     * decoded and no download is running.
     */
    @Expose
    protected boolean assetsDownloaded = false;
    /**
     * Volatile so a write made on one thread is visible to others, such as the ProgressButton
     * constructor checking whether a download is under way.
     */
    protected volatile boolean isPackDownloading;
    
    protected TYPE type = TYPE.STICKER;

    public static final String STICKER_PACKS = "stickerpacks";

    public static final String FILTER_PACKS = "filterpacks";

    public static final String BORDER_PACKS = "borderpacks";

    public static final String TEXT_PACKS = "textpacks";

    public static final String DRAW_PACKS = "drawpacks";

    /**
     * Default tab order, used whenever no valid custom tabs are configured.
     */
    public static final String[] ALL_PACK_TYPES = new String[]{
            STICKER_PACKS, FILTER_PACKS, BORDER_PACKS, TEXT_PACKS, DRAW_PACKS
    };
    /**
     * Uses the manager's custom tabs only when its hasValidCustomTabs flag is set and the array is
     * non-null. Otherwise it returns the five built-in pack names.
     */
    public static String[] getPacks()
    {
        if(R1PhotoEffectsSDK.getManager().hasValidCustomTabs && R1PhotoEffectsSDK.getManager().getCustomTabs() != null)
        {
            return R1PhotoEffectsSDK.getManager().getCustomTabs();
        }
        else
        {
            return ALL_PACK_TYPES;
        }
    }
     
    public TYPE getType() {
        return type;
    }


    public void setType(TYPE type) {
        this.type = type;
    }

    public static enum TYPE
    {
        FILTERS,
        STICKER,
        BORDER,
        SCENE,
        TEXT,
        DRAW;
        
        
        /**
         * Maps a tab position to a type. Any position outside 0 to 5, for example 7 or -1, falls
         * back to FILTERS.
         */
        public static TYPE getType(int position){
            switch (position) {
                case 0:
                    return FILTERS;
                    
                case 1:
                    return STICKER;
                    
                case 2:
                    return BORDER;
                    
                case 3:
                    return SCENE;
                    
                case 4:
                    return TEXT;
                    
                case 5:
                    return DRAW;
                    
                default:
                    break;
            }
            return FILTERS;
        }
        
        /**
         * packName must be non-null, because equals is called on it. No name maps to SCENE, and
         * unknown names fall back to FILTERS. For example, "textpacks" gives TEXT.
         */
        public static TYPE getType(String packName){
            return ((packName.equals(STICKER_PACKS)) ? STICKER : (packName.equals(FILTER_PACKS) ? FILTERS : (packName.equals(BORDER_PACKS) ? BORDER  : (packName.equals(TEXT_PACKS) ? TEXT  : (packName.equals(DRAW_PACKS) ? DRAW  : FILTERS )))));
        }

    }

    /**
     * Only fills fields that are still null, so values already present here win. Items are adopted
     * only when this list is empty. The adopted list object becomes this pack's, and each item's
     * pack is repointed here so it refers to the surviving instance.
     */
    public void mergePacks(Pack newPack) {
        if (product_id == null)
            product_id = newPack.product_id;
        if (name == null)
            name = newPack.name;
        if (price == null)
            price = newPack.price;
        if (thumb == null)
            thumb = newPack.thumb;
        if (showcase == null)
            showcase = newPack.showcase;
        if (description == null)
            description = newPack.description;
        if (items.size() == 0) {
            items = newPack.items;
            for (Item item : items) {
                item.pack = this;
            }
        }
        downloaded = newPack.downloaded;
    }

    @Override
    public String getThumbUrl() {
        return thumb;
    }

    @Override
    public boolean hasAllAssets() {
        return assetsDownloaded;
    }

    /**
     * Returns at the first item whose assets are all present. An empty item list gives false.
     */
    public boolean hasItemReady() {
        boolean hasItemReady = false;
        for (Item item : items) {
            if (item.hasAllAssets()) {
                hasItemReady = true;
                break;
            }
        }
        return hasItemReady;
    }

    @Override
    public String toString() {
        return String.format("Pack %s", name);
    }


    /**
     * Matches on product_id alone, and two packs with null ids count as equal. A null argument
     * fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pack)) {
            return false;
        }
        Pack p = (Pack)obj;
        return p.product_id == null ? this.product_id == null : p.product_id.equals(this.product_id);
    }
}
