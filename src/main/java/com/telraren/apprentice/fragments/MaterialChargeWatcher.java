/*
 * Keeps one operation's material charge in step with its text field. On each edit it parses the
 * text as money, stores it as the operation's MaterialCharge, recalculates the sortie's VAT and
 * asks the fragment to redraw the totals.
 */
package com.telraren.apprentice.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import com.telraren.core.Utility;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Sortie;

class MaterialChargeWatcher implements TextWatcher {
    final Tab5Fragment fragment;
    final Operation operation;
    final Sortie activeSortie;

    MaterialChargeWatcher(final Tab5Fragment fragment, final Operation operation, final Sortie activeSortie) {
        this.fragment = fragment;
        this.operation = operation;
        this.activeSortie = activeSortie;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A parse failure is swallowed before anything is assigned, so unreadable text keeps the
        // previous charge and totals.
        try {
            double mc = Utility.getMoneyValue(s);
            operation.MaterialCharge = (float)mc;

            activeSortie.calculateVAT();
            fragment.renderTotal(activeSortie);

        } catch (Exception e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
