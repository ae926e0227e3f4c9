/*
 * Supplies four welcome pages to a pager, each a WelcomePageFragment built from its position.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ru.selmemex.android.welcome.WelcomePageFragment;

public class WelcomePagerAdapter extends FragmentStatePagerAdapter {
    public WelcomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return WelcomePageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // The pager asks getItem for positions 0 through 3.
        return 4;
    }
}
