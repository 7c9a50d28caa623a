package net.mitatia.andcad_demo;

import android.preference.Preference;

// This class listens for when the selected precision type is changed.
// It automatically changes the included list of values to use the
// proper list for the precision mode.
final class PrecisionListener implements Preference.OnPreferenceChangeListener {
	final Prefs prefs;
	
	PrecisionListener(Prefs origin) { prefs = origin; }
	
	// Upon receiving a change event, set the entries of the precision list
	@Override
	public final boolean onPreferenceChange(Preference prefIn, Object newVal)
	{
		final int precision = Integer.parseInt((String)newVal);
		
		if(precision == 0) // Decimal
			prefs.precisionPreference.setEntries(R.array.Precision_Decimal);
		else // fractional
			prefs.precisionPreference.setEntries(R.array.Precision_Fractional);
        
		return true;
	}
}
