/*
 * A preferences screen fragment that leaves all of its preference setup to PreferenceSetup.apply,
 * passing itself.
 */
package com.mivorio.dev805483.app912635;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceSetup.apply(this);
    }
}
