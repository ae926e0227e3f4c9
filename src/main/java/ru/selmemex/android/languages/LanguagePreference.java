package ru.selmemex.android.languages;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import unnamed.LanguageNames;

public class LanguagePreference extends ListPreference {

	public LanguagePreference(Context context) {
		super(context);
		initEntries();
	}
	
	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEntries();
	}
	
	/**
	 * Names and codes are paired by index, so both lists must share one order. The "%s" summary
	 * shows the entry name of the selected value.
	 */
	protected void initEntries() {
		// Initialize the list preference with entries and values
		
		setEntries(LanguageNames.getLocalizedNames());
		
		// also set the language codes as values
		setEntryValues(LanguageNames.getLanguageCodes());
		
		setDefaultValue("");
		
		// Define how the summary will be shown (mapped from the values on setValue)
		setSummary("%s");
	}

    /**
     * Below API level 19 listeners are notified explicitly when the value changes.
     */
    @Override
    public void setValue(String newValue)
    {
        // From API 19 the base class notifies listeners itself. Below that, notifyChanged runs
        // only when the value differs, so setting the same value again triggers no refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(newValue);
        } else {
            String oldValue = getValue();
            super.setValue(newValue);

            // newValue must not be null here, though oldValue may be.
            if( !newValue.equals(oldValue) ) {
                notifyChanged();
            }
        }
    }
}
