/*
 * One callback takes a next-sortie string and a flag; another takes nothing.
 */
package com.telraren.apprentice.interfaces;

public interface OnSortieStartOffListener {
   void onStartOff(String nextSortie, boolean requireNextSortie);
   void enableCompletion();
}
