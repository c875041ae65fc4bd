/*
 * Puts the active order type into the shared preferences, then lets the parent list fragment run
 * its own activity-created step.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.os.Bundle;

// Active Properties: WOListFragment's list of the crew's started orders
public class ActiveFragment extends WOListFragment {

    /**
     * Stores the section number in the arguments bundle, so the fragment framework restores it if
     * it rebuilds this fragment.
     */
    public static ActiveFragment newInstance(int sectionNumber) {
        ActiveFragment fragment = new ActiveFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Written before the call to super, so the value is already in the preferences when the
        // parent's onActivityCreated runs. apply() updates the in-memory preferences at once and
        // saves to disk later.
        getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("orderType", "GetActivePropertiesByCrewID").apply();
        super.onActivityCreated(savedInstanceState);
    }

    public interface OnFragmentInteractionListener {
    }
}
