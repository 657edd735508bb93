/*
 * Tracks the service contracts being sold for the active sortie's appliance. The list mixes Valid
 * contracts, which are already sold and fixed, with a basket of the rest. add, update and remove
 * rebuild the basket as a list of SLA ids and send it to evaluateContractSales, and the server's
 * answer replaces the whole list. One helper per sortie code is cached, up to five, so state
 * survives between screens of the same sortie. Totals, payment lines and sold-status updates are
 * then read from the current list.
 */
package com.telraren.data;

import android.util.Log;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnContractSalesListener;
import com.telraren.apprentice.interfaces.OnEligibleContractsQueryListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Contract;
import com.telraren.remote.stubs.ContractPay;
import com.telraren.remote.stubs.ContractStatus;
import com.telraren.remote.stubs.SLA;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ContractSalesHelper
{
    OnContractSalesListener _salesListener;
    Appliance _appliance;
    ArrayList<Contract> _contracts;

    /**
     * Shows a progress indicator, asks the server for any max-warranty warning for this appliance,
     * and shows it when the returned value is non-null.
     */
    public void tryShowMaxWarrantyWarning()
    {
        MessageFactory.showProgress(R.string.progress_processing);
        XSoap soap = new XSoap();
        soap.getMaxWarrantyWarning(_appliance.ID, new XSoap.XSoapFeedPrimitive()
        {
            public void Succeeded(Object res)
            {
                MessageFactory.hideProgress();

                if (res != null)
                    MessageFactory.showWarning(res.toString());
            }

            public void Failed(Exception e)
            {
                MessageFactory.showException(e);
            }
        });
    }

    public void setListener(final OnContractSalesListener listener)
    {
        _salesListener = listener;
    }

    /**
     * this() reads the active sortie, so one must be set in SharedData before either constructor
     * runs.
     */
    public ContractSalesHelper(OnContractSalesListener listener)
    {
        this();
        _salesListener = listener;
    }

    /**
     * Cache keyed by sortie code. removeEldestEntry drops the oldest inserted helper once a sixth
     * is added, and lookups do not refresh an entry's age.
     */
    private static LinkedHashMap<String, ContractSalesHelper> helpersByCode;
    public static ContractSalesHelper getInstance()
    {
        if (helpersByCode == null)
        {
            helpersByCode = new LinkedHashMap<String, ContractSalesHelper>(5)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ContractSalesHelper> eldest)
                {
                    return size() > 5;
                }
            };
        }

        // A cached helper keeps the listener it was last given, so callers should call setListener
        // before add, update or remove, which rely on _salesListener through evaluate.
        Sortie sortie = SharedData.getCurrent().getActiveSortie();
        if(sortie == null)
        {
            Log.e("ContractSalesHelper", "Code should not hit here never!");
        }

        if(!helpersByCode.containsKey(sortie.Code))
        {
            ContractSalesHelper newOne = new ContractSalesHelper();

            // A new helper starts with the sortie's existing agreement, if any, so that agreement
            // appears in the list before any evaluation.
            if (sortie.Agreement != null)
            {
                newOne.addContract(sortie.Agreement);
            }
            helpersByCode.put(sortie.Code, newOne);
        }

        return helpersByCode.get(sortie.Code);
    }

    ContractSalesHelper()
    {
        _appliance = SharedData.getCurrent().getActiveSortie().Instance;
        _contracts = new ArrayList<Contract>();
    }

    /**
     * Requests the SLAs this appliance qualifies for and converts each child of the returned
     * object into an SLA. A null result yields an empty list. Delivery goes through
     * ActivityBroker.runOnUiThread so the listener can update views; a null listener is ignored.
     */
    public void getEligibleContractTypes(final OnEligibleContractsQueryListener listener)
    {
        XSoap.XSoapFeedRaw feed = new XSoap.XSoapFeedRaw()
        {
            public void Succeeded(SoapObject obj)
            {
                final List<SLA> slas = new ArrayList<SLA>();
                if (obj != null)
                {
                    for (int i = 0; i < obj.getPropertyCount(); i++)
                    {
                        slas.add(new SLA((SoapObject) obj.getProperty(i)));
                    }
                }

                ActivityBroker.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(listener != null)
                        {
                            listener.onContractsFetch(slas);
                        }
                    }
                });
            }
        };

        XSoap soap = new XSoap();
        soap.getEligibleContracts(_appliance.ID, 0, feed);
    }

    void addContract(Contract contract)
    {
        _contracts.add(contract);
    }

    /**
     * Rebuilds the basket from the non-Valid contracts, appends the new SLA and re-evaluates,
     * keeping the first already-opened contract id.
     */
    public void add(SLA contractType)
    {
        List<String> types = new ArrayList<String>();
        String oldContract = populateBasket(types);

        types.add(contractType.ID);
        evaluate(types, oldContract);
    }

    /**
     * index is a position in the full contract list. The loop below converts it to a basket
     * position by subtracting the number of Valid contracts before it. For example, with [Valid,
     * Pending, Pending] and index 2, one Valid precedes it, so basket entry 1 is replaced.
     */
    public void update(int index, SLA contractType)
    {
        List<String> types = new ArrayList<String>();
        String oldContract = populateBasket(types);

        // the basket leaves out the valid contracts before the index
        for (int i = index - 1; i >= 0; i--)
            if (_contracts.get(i).Status == ContractStatus.Valid)
                index--;
        types.set(index, contractType.ID);
        evaluate(types, oldContract);
    }

    /**
     * Only contracts that are neither Valid nor opened on the server can be removed, and the same
     * index translation as in update is applied.
     */
    public void remove(int index)
    {
        if (!isRemovable(index))
            return;

        List<String> types = new ArrayList<String>();
        String oldContract = populateBasket(types);

        for (int i = index - 1; i >= 0; i--)
            if (_contracts.get(i).Status == ContractStatus.Valid)
                index--;
        types.remove(index);
        evaluate(types, oldContract);
    }

    /**
     * An empty basket clears the list locally and notifies the listener without calling the
     * server. Otherwise the server's answer replaces the whole list, including Valid entries, and
     * a returned error is shown instead of changing anything.
     */
    void evaluate(List<String> contractTypes, final String oldContractID)
    {
        if (contractTypes.size() > 0)
        {
            XSoap soap = new XSoap();

            MessageFactory.showProgress(R.string.progress_processing);

            soap.evaluateContractSales(_appliance.ID,
                    contractTypes.toArray(new String[contractTypes.size()]),
                    oldContractID, new XSoap.XSoapFeed()
                    {
                        public void Succeeded(WebMethodResult res)
                        {
                            MessageFactory.hideProgress();

                            if (!res.HasErrors)
                            {
                                final Contract[] contracts = (Contract[]) res.ReturnValue;
                                _contracts.clear();
                                for (Contract contract : contracts)
                                {
                                    _contracts.add(contract);
                                }

                                // The first returned contract takes over the id of the first
                                // already-opened contract, so the server-side contract is reused
                                // rather than replaced.
                                if (oldContractID != null)
                                    _contracts.get(0).ID = oldContractID;

                                _salesListener.onEvaluateContract(_contracts);
                            }
                            else
                            {
                                MessageFactory.show(res);
                            }
                        }
                    });
        }
        else
        {
            _contracts.clear();
            _salesListener.onEvaluateContract(_contracts);
        }
    }

    /**
     * Fills the given empty list with the SLA ids of every non-Valid contract in list order, and
     * returns the id of the first of them that already has an id, or null.
     */
    String populateBasket(List<String> types)
    {
        if (types == null ||
                types.size() > 0)
            MessageFactory.showError("contractTypes must be initialize as empty list");

        String oldContractID = null;

        for (int i = 0; i < _contracts.size(); i++)
        {
            final Contract contract = _contracts.get(i);

            if (contract.Status == ContractStatus.Valid)
                continue;

            types.add(contract.SLA.ID);

            // Keep the first already-opened contract
            if (contract.ID != null && oldContractID == null)
                oldContractID = contract.ID;
        }

        return oldContractID;
    }

    public Contract get(int index)
    {
        return _contracts.get(index);
    }

    public Contract[] getAll()
    {
        Contract[] allContracts = new Contract[_contracts.size()];
        _contracts.toArray(allContracts);
        return allContracts;
    }

    /**
     * Removable means not yet sold (not Valid) and not yet created on the server (no ID).
     * Out-of-range indexes, including -1, give false.
     */
    public boolean isRemovable(int index)
    {
        if (index != -1 && index < _contracts.size())
        {
            final Contract contract = _contracts.get(index);

            return (contract.Status != ContractStatus.Valid
                    && contract.ID == null);
        }
        else
            return false;
    }

    public boolean isImmutable(int index)
    {
        if (index != -1 && index < _contracts.size())
        {
            final Contract contract = _contracts.get(index);
            return contract.Status == ContractStatus.Valid;
        }
        else
            return false;
    }


    /**
     * Depends only on the last contract in the list.
     */
    public boolean isAutoRenewalAvailable()
    {
        if (_contracts.size() > 0)
        {
            final Contract current = _contracts.get(_contracts.size() - 1);
            return current.SLA.AutoRenewal;
        }

        return false;
    }

    /**
     * Sums Price over contracts still to be paid, skipping Valid ones. For example, a Valid
     * contract at 50 and a pending one at 30 give 30.0.
     */
    public double getTotalToCollect()
    {
        double total = 0.0;
        for(final Contract contract : _contracts)
        {
            total += (contract.Status == ContractStatus.Valid) ?
                    0.0 : contract.Price;
        }

        return total;
    }

    /**
     * Same sum, but uses CCPrice when the tender is exactly "CC" and Price for any other tender.
     * The tender must be non-null.
     */
    public double getTotalToCollect(String contractTender)
    {
        double total = 0.0;
        for(final Contract contract : _contracts)
        {
            total += (contract.Status == ContractStatus.Valid) ?
                    0.0 : contractTender.equals("CC") ? contract.CCPrice : contract.Price;
        }

        return total;
    }

    /**
     * Builds one payment line, with SLA id, discount and contract id, for each contract not yet
     * Valid, in list order.
     */
    public ContractPay[] getContractPays()
    {
        final List<ContractPay> result = new ArrayList<ContractPay>();
        for(final Contract contract : _contracts)
        {
            if(contract.Status == ContractStatus.Valid)
                continue;

            final ContractPay pay = new ContractPay();
            pay.SlaId = contract.SLA.ID;
            pay.Discount = contract.Discount;
            pay.Id = contract.ID;

            result.add(pay);
        }

        return result.toArray(new ContractPay[result.size()]);
    }

    /**
     * Applies the sold contract's status and id to the first contract that is not yet Valid and
     * returns its index. It returns -1 when every contract is Valid. The paid amount is copied
     * only when the sale made that contract Valid.
     */
    public int onContractSold(final Contract soldContract)
    {
        for (int i = 0; i < _contracts.size(); i++)
        {
            final Contract contract = _contracts.get(i);
            if(contract.Status == ContractStatus.Valid)
                continue;

            contract.Status = soldContract.Status;
            contract.ID = soldContract.ID;

            if (soldContract.Status == ContractStatus.Valid)
            {
                contract.PaidAmount = soldContract.PaidAmount;
            }

            return i;
        }

        return -1;
    }
}
