/*
 * Makes the calendar fragment build each month grid with the custom day-cell adapter, passing on
 * its calendar data and extra data.
 */
package com.lannemex.usm.coaching;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CaldroidSampleCustomFragment extends CaldroidFragment {

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {

        return new CaldroidSampleCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }
}
