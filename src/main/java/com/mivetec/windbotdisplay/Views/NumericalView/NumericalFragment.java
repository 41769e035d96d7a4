/*
 * Hosts the numerical pages in a VerticalViewPager driven by up and down buttons, since that pager
 * ignores touch. The page count comes from NumericalSettings: updateFragments grows or trims a
 * SparseArray of NumericalViewFragment pages to match, on view creation and again on every resume,
 * and the adapter serves pages from that array. updateControls then hides the side bar for a
 * single page, hides the arrow at either end and shows the 1-based page number. openDrawer
 * forwards to the page on screen.
 */
package com.mivetec.windbotdisplay.Views.NumericalView;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.drawer.DrawerAttachable;

/**
 * A multi-view container for numerical views
 *
 * Maintains a set of NumericalViewFragments and displays them in a vertically scrolling pager
 *
 */
public class NumericalFragment extends Fragment implements DrawerAttachable {

    /**
     * Pages keyed by index 0 to count-1; the adapter's count is this array's size.
     */
    private SparseArray<Fragment> fragments;
    private NumericalPagerAdapter adapter;

    private VerticalViewPager pager;
    private View upButton, downButton, sideBar;
    private AutoResizeTextView pageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multi_numerical, container, false);

        // Runs before the adapter exists, so it only fills the array; later calls also notify the
        // adapter.
        updateFragments();

        adapter = new NumericalPagerAdapter(getChildFragmentManager());

        pager = (VerticalViewPager) rootView.findViewById(R.id.container_vertical);

        upButton = rootView.findViewById(R.id.up_button);
        downButton = rootView.findViewById(R.id.down_button);
        sideBar = rootView.findViewById(R.id.side_bar);
        pageNumber = (AutoResizeTextView) rootView.findViewById(R.id.page_number);

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPage();
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });

        if (adapter.getCount() <= 1) {
            sideBar.setVisibility(View.GONE);
        }else{
            sideBar.setVisibility(View.VISIBLE);
        }

        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // Keeps up to four pages on each side of the current one attached.
        pager.setOffscreenPageLimit(4);


        return rootView;
    }

    private void updateFragments(){
        // First time running, create the fragments
        if (fragments == null) {
            fragments = new SparseArray<>();
        }

        final int count = NumericalSettings.getInstance().getPageCount();
        // If the current page would no longer exist, pending transactions are flushed and a move
        // to the last remaining page is posted, so it runs after the adapter is notified below;
        // with 5 pages, on index 4, and a new count of 3, it lands on index 2.
        if (pager != null && pager.getCurrentItem() >= count) {
            getChildFragmentManager().executePendingTransactions();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(count - 1);
                    updateControls();
                }
            });
        }

        // Updating the layout mid-usage, change visible pages
        if (count < fragments.size()){
            // Remove the surplus fragments
            for (int i = fragments.size() - 1; i >= count; i--){
                // Removal runs from the top index down, so for size 5 and count 3, keys 4 and 3
                // go.
                fragments.remove(i);
            }
        }
        else if (count > fragments.size()){
            // Create the missing fragments
            for (int i = fragments.size(); i < count; i++) {
                // New pages take the next indices, so keys stay contiguous and match adapter
                // positions.
                fragments.put(i, createFragment(i));
            }
        }

        if (adapter != null){
            getChildFragmentManager().executePendingTransactions();
            adapter.notifyDataSetChanged();

            updateControls();
        }
    }

    // Creates a numerical view fragment for the given panel
    private Fragment createFragment(int num) {
        Fragment fragment = new NumericalViewFragment();
        Bundle args = new Bundle();
        // The page reads its index from the num argument.
        args.putInt("num", num);
        fragment.setArguments(args);

        return fragment;
    }

    private void nextPage(){
        if (pager.getCurrentItem() < adapter.getCount() - 1){
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        updateControls();
    }

    private void previousPage(){
        if (pager.getCurrentItem() > 0){
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
        updateControls();
    }

    private void updateControls() {
        if (adapter.getCount() <= 1) {
            sideBar.setVisibility(View.GONE);
        }else{
            sideBar.setVisibility(View.VISIBLE);
        }

        if (pager.getCurrentItem() == 0){
            // INVISIBLE rather than GONE keeps the arrows' space, so the layout does not shift at
            // either end.
            upButton.setVisibility(View.INVISIBLE);
        }else{
            upButton.setVisibility(View.VISIBLE);
        }

        if (pager.getCurrentItem() == adapter.getCount() - 1) {
            downButton.setVisibility(View.INVISIBLE);
        }else{
            downButton.setVisibility(View.VISIBLE);
        }

        // Shown 1-based.
        pageNumber.setText(String.valueOf(pager.getCurrentItem() + 1));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateFragments();
    }

    private class NumericalPagerAdapter extends FragmentPagerAdapter {
        NumericalPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager has no fragment for
            // the position, so a retained page is reused instead.
            return fragments.get(position);
        }

        @Override public int getCount() {
            return fragments.size();
        }

        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // After the page count shrank and grew again, the pager still shows the page it held
            // before, so the page it shows is the one kept here for the drawer.
            fragments.put(position, (Fragment) object);
        }
    }

    /**
     * Every page must implement DrawerAttachable; the page at the pager's current item receives
     * the drawer.
     */
    @Override
    public void openDrawer(DrawerLayout drawerLayout, LinearLayout drawerView) {
        ((DrawerAttachable) fragments.get(pager.getCurrentItem())).openDrawer(drawerLayout, drawerView);
    }
}
