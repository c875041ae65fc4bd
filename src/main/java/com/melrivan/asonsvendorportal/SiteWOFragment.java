/*
 * Declares only an empty listener interface. The class has no fields or methods.
 */
package com.melrivan.asonsvendorportal;

public class SiteWOFragment {

    public interface OnFragmentInteractionListener {
    }
}
