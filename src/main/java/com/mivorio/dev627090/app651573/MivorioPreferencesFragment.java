/*
 * Extends the support-library preference fragment with an empty onCreatePreferences, so this class
 * itself inflates no preference XML and adds no preferences to its screen.
 */
package com.mivorio.dev627090.app651573;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}

//********************************************************************************
// end of file
//********************************************************************************
