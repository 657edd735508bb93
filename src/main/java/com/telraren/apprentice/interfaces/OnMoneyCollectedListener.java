/*
 * A single no-argument callback that implementers receive through onCollected.
 */
package com.telraren.apprentice.interfaces;

public interface OnMoneyCollectedListener {
   void onCollected();
}
