// Stand-in for the Play in-app billing (v3) helper's IabException, thrown by a failed inventory query.
package com.valdedex.effects_sdk.playstoreutil;

public class IabException extends Exception {
    public IabException(String message) {
        super(message);
    }
}
