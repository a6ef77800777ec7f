package com.mivorio.dev627090.app651573;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose single override is an empty body, so it adds no behaviour of its own.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void a() {}
}

//********************************************************************************
// end of file
//********************************************************************************
