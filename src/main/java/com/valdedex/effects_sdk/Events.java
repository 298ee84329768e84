/*
 * Plain event types for the event bus; each carries at most a single final field, and receivers
 * subscribe by type, as the render loop does for the shutdown event.
 */
package com.valdedex.effects_sdk;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;

class Events {
    /** Events Event Bus*/
    public static class IabHelperReady {
        /**
         * Helper carried to any subscriber once it is ready.
         */
        public final IabHelper helper;
        public IabHelperReady(IabHelper helper) {
            this.helper = helper;
        }
    }


    public static class PackBeginDownload {
        /**
         * Identifies the pack whose download is starting.
         */
        final public String packId;
        public PackBeginDownload(String packId) {
            this.packId = packId;
        }
    }
    public static class PackDownloaded {
        /**
         * Identifies the pack whose download has finished.
         */
        final public String packId;
        public PackDownloaded(String packId){
            this.packId = packId;
        }
    }

    public static class PackListReady {

    }

    public static class EffectsShutDown {
    }
}
