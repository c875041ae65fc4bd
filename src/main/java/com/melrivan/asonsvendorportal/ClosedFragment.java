/*
 * Sets the inherited woStatus to "closed", and stores the closed order type under "orderType" in
 * the shared preferences before the parent list fragment's activity-created step runs.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.os.Bundle;

// Closed Properties: WOListFragment's list of the crew's completed orders, opened as closed
public class ClosedFragment extends WOListFragment {

    /**
     * The framework rebuilds fragments through this no-argument constructor, so woStatus is set
     * even on recreation, before any lifecycle method runs.
     */
    public ClosedFragment() {
        woStatus = "closed";
    }

    public static ClosedFragment newInstance(int sectionNumber) {
        ClosedFragment fragment = new ClosedFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must come before the call to super, so the preference already holds the closed type when
        // the parent's onActivityCreated runs.
        getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("orderType", "GetClosedPropertiesByCrewID").apply();
        super.onActivityCreated(savedInstanceState);
    }

    public interface OnFragmentInteractionListener {
    }
}
