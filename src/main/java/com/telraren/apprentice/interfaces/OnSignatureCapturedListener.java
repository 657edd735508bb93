package com.telraren.apprentice.interfaces;

import android.graphics.Bitmap;

/**
 * structure for signature capture using in-app signature capture
 * dialog 
 */
public interface OnSignatureCapturedListener {
   /**
    * The Bitmap holds pixel memory, and the receiver decides whether to keep or recycle it.
    */
   void onCapture(Bitmap signature);
}
