/*
 * A single callback that hands the implementer a list of SLA stubs.
 */
package com.telraren.apprentice.interfaces;

import com.telraren.remote.stubs.SLA;

import java.util.List;

public interface OnEligibleContractsQueryListener {
   void onContractsFetch(List<SLA> contracts);
}
