package com.telraren.apprentice.interfaces;

import com.telraren.remote.stubs.Sortie;

/**
 * attach required behaviour of sortie container fragments
 */
public interface SortieContainer {
   /**
    * Callers can reach the sortie and printing through any container fragment, whatever its
    * concrete class.
    */
   Sortie getSortie();
   void printSortie();
}
