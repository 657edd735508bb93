/*
 * A single callback passing a device ID, a date, a type string and remarks.
 */
package com.telraren.apprentice.interfaces;

import java.util.Date;

public interface OnFollowUpSortieListener {
   void onFollowUpSortie(String deviceID, Date date, String type, String remarks);
}
