/*
 * Binds a TabLayout and a ViewPager to one list of tabs so each drives the other: the constructor
 * installs this adapter on the pager and registers it as listener on both widgets. addTab records
 * a fragment class per tab, and the pager creates that fragment on demand through getItem.
 * Selecting a tab moves the pager and notifies the TabSelectListener. Each page change first runs
 * updateTabContent for the tab being left, which refreshes search suggestions or leaves edit mode
 * in history or local playlists, and only then records the new current tab.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.SuggestionsHandlerFetcher;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener

{
    private final Context context;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    /**
     * One TabInfo per tab in add order; its index is both the tab position and the pager page.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    /**
     * Position last reported by onPageSelected; starts at the first tab.
     */
    private int currentTab = 0;

    private TabSelectListener selectListener;

    private static final class TabInfo {
        final Class<?> fragmentClass;

        TabInfo(Class<?> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    public interface TabSelectListener {
        void onTabChanged(int tabPosition);
    }

    public TabPagerAdapter(MainActivity activity, ViewPager viewPager,
                           TabLayout tabLayout, TabSelectListener selectListener) {
        super(activity.getSupportFragmentManager());
        context = activity;
        this.tabLayout = tabLayout;
        this.tabLayout.addOnTabSelectedListener(this);
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps up to four pages on each side of the current one alive, so with five tabs or fewer
        // no tab fragment is torn down while switching.
        this.viewPager.setOffscreenPageLimit(4);
        this.selectListener = selectListener;
    }

    public void addTab(TabLayout.Tab tabSpec, Class<?> fragmentClass) {
        TabInfo info = new TabInfo(fragmentClass);
        // The TabInfo is also stored as the tab's tag.
        tabSpec.setTag(info);
        tabs.add(info);
        tabLayout.addTab(tabSpec);
        // Tells the pager the page count grew; without it the new tab would have no page.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tab = tabs.get(position);
        // Builds a new fragment by class name; FragmentPagerAdapter calls this only when it holds
        // no fragment for the position.
        return Fragment.instantiate(context, tab.fragmentClass.getName());
    }

    @Override
    public void onPageScrolled(int position, float freeWidthRatio,
			int xOfset) {
	}

    // page selected
    @Override
    public void onPageSelected(int position) {
        // Runs before currentTab changes, so cleanup applies to the page being left, not the one
        // arriving.
        updateTabContent();
        currentTab = position;
    }

    private void updateTabContent() {
        if (currentTab == GuiManager.SEARCH_TAB) {
            new SuggestionsHandlerFetcher(SearchManager3.handler).fetchSuggestions("");
        }
        if (currentTab == GuiManager.TRENDING_TAB) {
            GuiManager.getInstance().getDeleteLayout().getVisibility();
        }

        if(currentTab == GuiManager.HISTORY_TAB){
        // A visible delete layout means edit mode is on, so leaving the history tab exits it.
        if(GuiManager.getInstance().getDeleteLayout().getVisibility() == View.VISIBLE)
        	HistoryFragment.getInstance().exitEditMode();
        }

        if (currentTab == GuiManager.PLAYLISTS_TAB) {
            // Only a local playlist view in edit mode is exited when leaving the playlists tab.
            if ((PlaylistManager2.getInstance().getPlaylistType()
                    == PlaylistManager2.PlaylistType.PlaylistTypeLocal) &&  GuiManager.getInstance().getDeleteLayout().getVisibility() == View.VISIBLE)
                PlaylistManager2.getInstance().getLocalFragment().exitEditMode();
        }
    }

    // page scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // tab selected
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position);
        // Whether to pause depends on currentTab, which onPageSelected maintains.
        if(currentTab == GuiManager.PLAYLISTS_TAB)
        	PlaylistManager2.getInstance().pauseActive();

        if (selectListener != null) {
            selectListener.onTabChanged(position);
        }
    }

    // tab unselected
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    // tab reselected
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    public ArrayList<TabInfo> getTabs() {
        return tabs;
    }

	public Fragment getInstantiatedFragment(int position) {
		// instantiateItem returns the fragment already attached for this position, or creates one
		// through getItem.
		return (Fragment) instantiateItem(viewPager, position);
	}
}
