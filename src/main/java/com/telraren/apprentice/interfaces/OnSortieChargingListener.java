/*
 * A single callback that hands the implementer one Sortie stub object.
 */
package com.telraren.apprentice.interfaces;

import com.telraren.remote.stubs.Sortie;

public interface OnSortieChargingListener {
   void onCharging(Sortie sortie);
}
