/*
 * A pair of no-argument notification callbacks; each implementer decides what both do.
 */
package com.telraren.apprentice.interfaces;

public interface OnCustomerUpdateListener {
   void onLoadActualData();
   void onCustomerUpdate();
}
