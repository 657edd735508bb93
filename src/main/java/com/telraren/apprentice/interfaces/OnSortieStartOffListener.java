package com.telraren.apprentice.interfaces;

public interface OnSortieStartOffListener {
   void onStartOff(String agentId, boolean isDriver);
   void enableCompletion();
}
