/*
 * Hosts the four main pages in a non-swiping pager driven by a row of tab views. A tab tap sets
 * the pager's page, the pager's page-change callback runs showTab, and showTab dims the other tabs
 * and updates the host activity's toolbar. The page order in the adapter, the order of TITLES and
 * the order of the tab row's children must all agree, since one index is used for all three.
 */
package com.belnefen.earstudio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnefen.earstudio.R;
import com.belnefen.earstudio.activity.MainActivity;
import com.belnefen.earstudio.device.AmbientFragment;
import com.belnefen.earstudio.device.DeviceFragment;
import com.belnefen.earstudio.device.EqualizerFragment;
import com.belnefen.earstudio.device.SoundControlFragment;
import com.belnefen.earstudio.view.Custom_ViewPager;

/**
 * The main screen's content: the device home, equalizer, sound-control and ambient pages as tabs
 * of a Custom_ViewPager (swiping stays off), switched by the tab row above it. The toolbar title
 * follows the page, and the toolbar's EQ preset button, which opens the equalizer page's preset
 * list, shows on that page only.
 */
public class DeviceDetailFragment extends Fragment implements View.OnClickListener {

    private static final int[] TITLES = {R.string.tab_device, R.string.tab_equalizer,
            R.string.tab_soundcontrol, R.string.tab_ambient};

    private Custom_ViewPager pager;
    private ViewGroup tabRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicedetail, container, false);
        pager = (Custom_ViewPager) view.findViewById(R.id.devicedetail_pager);
        // Every page stays created, so each keeps its broadcast receivers while another is shown.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        // Positions here must follow TITLES, because showTab looks up the toolbar title by the
        // same position.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0, and any position not listed, gives the device home page.
                switch (position) {
                    case 1: return new EqualizerFragment();
                    case 2: return new SoundControlFragment();
                    case 3: return new AmbientFragment();
                    default: return new DeviceFragment();
                }
            }
        });
        // Every page change, whether from a tab tap or setCurrentItem, goes through showTab, so
        // the tab highlight and the toolbar always follow the pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        tabRow = (ViewGroup) view.findViewById(R.id.devicedetail_tabs);
        // Each tab's tag is its child index, which onClick uses as the page number, so the row
        // should hold one child per page.
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            tabRow.getChildAt(i).setTag(i);
            tabRow.getChildAt(i).setOnClickListener(this);
        }
        // The pager does not report its first page as selected, so the starting tab state is set
        // by hand.
        showTab(0);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Switches without animation, and onPageSelected then runs showTab. Tapping the tab of the
        // page already shown fires no page change.
        pager.setCurrentItem((Integer) view.getTag(), false);
    }

    private void showTab(int position) {
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            tabRow.getChildAt(i).setAlpha(i == position ? 1.0F : 0.5F);
        }
        // The host must be MainActivity, whose toolbar views are set directly.
        MainActivity main = (MainActivity) getActivity();
        main.toolbarTitle.setText(TITLES[position]);
        // The preset button and its touch view are always shown and hidden together, only on the
        // equalizer page (position 1).
        int eqPresetVisibility = position == 1 ? View.VISIBLE : View.GONE;
        main.eqPresetButton.setVisibility(eqPresetVisibility);
        main.eqPresetTouch.setVisibility(eqPresetVisibility);
    }
}
