package net.mitatia.andcad_demo;

import android.preference.Preference;

// This class listens for when the selected units are changed.
// It automatically changes the included list of values to use the
// proper list for the precision mode.
final class PrecisionListener implements Preference.OnPreferenceChangeListener {
	final Prefs prefs;
	
	PrecisionListener(Prefs origin) { prefs = origin; }
	
	// Upon receiving a change event, set the entries of the precision list
	@Override
	public final boolean onPreferenceChange(Preference prefIn, Object newVal)
	{
		final int units = Integer.parseInt((String)newVal);
		
		if(units == 0) // Decimal
			prefs.precisionPreference.setEntries(R.array.Precision_Decimal);
		else // fractional
			prefs.precisionPreference.setEntries(R.array.Precision_Fractional);
        
		return true;
	}
}
