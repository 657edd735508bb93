/*
 * A single no-argument callback that implementers receive through onAssignSortie.
 */
package com.telraren.apprentice.interfaces;

public interface OnAssignSortieListener {
   void onAssignSortie();
}
