package com.telraren.apprentice.interfaces;

import java.util.Date;

public interface OnFollowUpSortieListener {
   void onFollowUpSortie(String productID, Date completionPromiseDate, String followUpRemarks, String switchStatus);
}
