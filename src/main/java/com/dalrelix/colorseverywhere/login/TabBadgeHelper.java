package com.dalrelix.colorseverywhere.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.dalrelix.colorseverywhere.R;

/**
 * Helper methods for working with tabs that have badges.
 */
class TabBadgeHelper {
    /**
     * Inflates a tab view with an icon, an icon background and a count badge.
     */
    public static View createTabView(Context context, int iconId, int backgroundId, int badgeNumber) {
        // Inflated without a parent, so the XML root's layout params are dropped and are set by
        // hand below.
        FrameLayout root = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.tab_badge_layout, null);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);
        ImageView icon = root.findViewById(R.id.tab_icon);
        icon.setImageResource(iconId);
        // The background goes on the icon view itself, not on the root.
        root.findViewById(R.id.tab_icon).setBackgroundResource(backgroundId);
        TextView text = root.findViewById(R.id.tab_badge);
        setBadgeCount(text, badgeNumber);
        return root;
    }






    /**
     * Helper method set the count badge for the given tab.
     */
    public static void setTabBadge(ActionBar.Tab tab, int count) {
        // The tab must carry a view built by createTabView, or no badge view is found.
        View tabView = tab.getCustomView();
        setBadgeCount(tabView.findViewById(R.id.tab_badge), count);
    }

    /**
     * Helper method to set visibility and contents of a badge icon.
     */
    private static void setBadgeCount(TextView badge, int count) {
        // Zero or negative hides the badge with GONE, so it takes no space.
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(Integer.toString(count));
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
