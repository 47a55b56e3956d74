/*
 * Declares one no-argument callback, pickSuccess, for implementers to receive.
 */
package com.talnevio.pickphotoview.util;

public interface PickPhotoListener {
    void pickSuccess();
}
