/*
 * Two no-argument callbacks, and any implementer must provide both of them.
 */
package com.telraren.apprentice.interfaces;

public interface OnSortieCompletingListener {
   void onCompleting();
   
   void assureProduct();
}
