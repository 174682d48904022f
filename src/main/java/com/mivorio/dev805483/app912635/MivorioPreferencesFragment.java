package com.mivorio.dev805483.app912635;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference setup is delegated to PreferenceSetup, which receives this fragment.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        PreferenceSetup.apply(this);
    }
}
