/*
 * Shows three failure spinners, phenomenon, parts and detail, each filled from the failure-info
 * XML file by its type value "0", "1" or "2". The getters return the ID of each spinner's selected
 * entry, or null when nothing is selected. makeReadonly must be called before the view is created
 * for the spinners to be disabled.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.core.Spinner;
import com.telraren.core.XMLHelper;
import com.telraren.data.ParameterManager;

import java.util.ArrayList;
import java.util.List;

public class Tab3Fragment extends Fragment {

    private View view;
    private boolean readOnly = false;

    /**
     * Required host interface, set in onAttach.
     */
    private SortieContainer sortieContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container no view is built, and the getters have no spinners to read.
        if (container == null) {

            return null;
        }
        view = (LinearLayout)inflater.inflate(R.layout.tab_frag3_layout, container, false);
        populate(view);
        return view;
    }


    public void populate(View v) {

        Spinner failurePhenomenon = (Spinner) view.findViewById(R.id.failure_phenomenon);
        Spinner failureParts = (Spinner) view.findViewById(R.id.failure_parts);
        Spinner failureDetail = (Spinner) view.findViewById(R.id.failure_detail);

        populateFailureInfo(failurePhenomenon, "0");
        populateFailureInfo(failureParts, "1");
        populateFailureInfo(failureDetail, "2");

        if (readOnly) {
            failurePhenomenon.setEnabled(false);
            failureParts.setEnabled(false);
            failureDetail.setEnabled(false);
        }
    }

    /**
     * Selects the rows whose Type equals type and reads their ID and Name. The loop advances i
     * twice per pass, so [a, x, b, y] gives the pairs (a, x) and (b, y).
     */
    void populateFailureInfo(Spinner spinner, String type) {
        String path = ParameterManager.getFileName(ParameterManager.PFailureInfo);

        // result holds ID/Name pairs one after the other
        Object[] array = XMLHelper.selectDataFromXML(path, "Type", type, "ID", "Name");
        List<FailureInfo> spinnerData = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            spinnerData.add(new FailureInfo(array[i++].toString(), array[i].toString()));
        }

        ArrayAdapter<FailureInfo> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, spinnerData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // The list goes straight to the custom Spinner through setList.
        spinner.setList(spinnerData);
    }

    /**
     * A host that does not implement SortieContainer fails here with a descriptive
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try  {
            sortieContainer = (SortieContainer)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SortieContainer");
        }
    }

    /**
     * Requires the view to exist. Returns the ID, not the display name, of the chosen entry.
     */
    public String getFailurePhenomenon() {
        FailureInfo sel = (FailureInfo)((Spinner)view.findViewById(R.id.failure_phenomenon)).getSelected();
        return sel != null ? sel.getId() : null;
    }

    public String getFailureParts() {
        FailureInfo sel = (FailureInfo)((Spinner)view.findViewById(R.id.failure_parts)).getSelected();
        return sel != null ? sel.getId() : null;
    }

    public String getFailureDetail() {
        FailureInfo sel = (FailureInfo)((Spinner)view.findViewById(R.id.failure_detail)).getSelected();
        return sel != null ? sel.getId() : null;
    }

    /**
     * Only sets the flag, which populate reads when the view is created.
     */
    public void makeReadonly() {
        readOnly = true;
    }
}
