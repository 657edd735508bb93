/*
 * A single no-argument callback that implementers receive through onConfirming.
 */
package com.telraren.apprentice.interfaces;

public interface OnInvoiceConfirmListener {
   void onConfirming();
}
