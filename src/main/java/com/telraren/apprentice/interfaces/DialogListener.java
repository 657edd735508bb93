package com.telraren.apprentice.interfaces;

/*
 * structure for generic callback from DialogFragment to parent 
 */
public interface DialogListener {
    
   void onNegative();
   /**
    * The payload is an untyped Object, so sender and receiver must agree on its runtime type.
    */
   void onPositive(Object data);
    
}
