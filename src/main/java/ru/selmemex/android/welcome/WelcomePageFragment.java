/*
 * One page of a four-page welcome sequence. The page index travels in the fragment's arguments
 * bundle, is read in onCreate, and then selects which layout onCreateView inflates.
 */
package ru.selmemex.android.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.selmemex.android.R;

public class WelcomePageFragment extends Fragment {
  public static final String ARG_PAGE = "page";

  private int pageIndex;
  private final int[] layoutIds = new int[] { R.layout.welcome_page1, R.layout.welcome_page2, R.layout.welcome_page3, R.layout.welcome_page4 };

  /**
   * Storing the page in arguments, not a field, lets the index survive when the system recreates
   * the fragment. Only 0 to 3 are valid; other values fail in onCreateView.
   */
  public static WelcomePageFragment newInstance(int page) {
    WelcomePageFragment fragment = new WelcomePageFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PAGE, page);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageIndex = getArguments().getInt(ARG_PAGE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    super.onViewCreated(container, savedInstanceState);

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(layoutIds[pageIndex], container, false);
  }

}
