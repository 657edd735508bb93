/*
 * A two-method callback: one receives a list of Contract stubs, the other a list of SLA stubs.
 */
package com.telraren.apprentice.interfaces;

import com.telraren.remote.stubs.Contract;
import com.telraren.remote.stubs.SLA;

import java.util.List;

public interface OnContractSalesListener {
   void onEvaluateContract(List<Contract> contracts);
   void onContractsFetch(List<SLA> contracts);
}
