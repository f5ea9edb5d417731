/*
 * Adds per-tab badges to a Material TabLayout, so a tab can show an icon and a small counter in a
 * custom view. getBadgeForTab creates a Badge the first time a tab position is asked for and
 * caches it by that position, so later calls return the same object. A Badge starts by copying the
 * visibility, count and icon already showing in its view. Its setters change only those stored
 * values, and the screen is unchanged until apply() writes them into the views and installs the
 * view on the tab.
 */
package com.dalrelix.colorseverywhere.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class BadgeTabLayout extends TabLayout {


    /**
     * Keyed by tab position rather than by Tab object, so a badge is found again only while its
     * tab keeps the same index.
     */
    private final SparseArray<Badge> badges = new SparseArray<>();

    public BadgeTabLayout(Context context) {
        super(context);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * getTabAt returns null for an index out of range, which getBadgeForTab turns into an
     * IllegalArgumentException.
     */
    public Badge getBadge(int position){
        final Tab tab = getTabAt(position);
        return getBadgeForTab(tab);
    }
    public Badge getBadgeForTab(Tab tab) {
        if (tab == null) {
            throw new IllegalArgumentException("Tab must not be null");
        }
        Badge badge = badges.get(tab.getPosition());
        if (badge == null) {
            badge = new Badge(this, tab);
            badges.put(tab.getPosition(), badge);
        }
        return badge;
    }

    /**
     * Below API 21 the theme-less overload is used; from 21 the drawable is resolved against the
     * context's theme. A NullPointerException is logged and null is returned, which leaves the
     * icon view untouched in apply().
     */
    private static Drawable loadDrawable(Context context, int id) {
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT < 21) {
            try{
                drawable = context.getResources().getDrawable(id);
            } catch (NullPointerException ex) {
                ErrorLogger.logException(ex);
             }
        } else {
            try{
                drawable = context.getResources().getDrawable(id, context.getTheme());
            } catch (NullPointerException ex) {
                ErrorLogger.logException(ex);
            }
        }
        return drawable;
    }

    /**
     * Negative counts, including INVALID_NUMBER, show "0". Counts from 0 to 10 show as they are,
     * and anything larger shows "10+", so 11 becomes "10+".
     */
    private static String badgeText(int count) {
        if (count < 0) {
            return "0";
        }
        if (count <= 10) {
            return Integer.toString(count);
        }
        return "10+";
    }




    public static final class Badge {
        /**
         * Marks a count that is not yet known; badgeText shows it as "0".
         */
        private static final int INVALID_NUMBER = Integer.MIN_VALUE;

        final Context context;
        final Tab tab;
        @Nullable final View customView;
        @Nullable ImageView iconView;
        @Nullable TextView badgeView;

        boolean visible = false;
        Drawable icon;
        int count = INVALID_NUMBER;
        Integer tintColor;

        /**
         * Reuses the tab's existing custom view if it has one; otherwise it inflates
         * tab_badge_layout without attaching it, and the view reaches the tab only in apply().
         * Badge text that is not an integer is logged and leaves count at INVALID_NUMBER.
         */
        private Badge(TabLayout tabs, @NonNull Tab tab) {
            this.context = tabs.getContext();
            this.tab = tab;
            final View customView;
            if (tab.getCustomView() != null) {
                customView = tab.getCustomView();
            } else {
                customView = LayoutInflater.from(tabs.getContext()).inflate(R.layout.tab_badge_layout, tabs, false);
            }
            this.customView = customView;
            if (this.customView != null) {
                this.iconView = customView.findViewById(R.id.tab_icon);
                badgeView = customView.findViewById(R.id.tab_badge);
            }

            if (badgeView != null) {
                visible = badgeView.getVisibility() == View.VISIBLE;
                try {
                    count = Integer.parseInt(badgeView.getText().toString());
                } catch (NumberFormatException ex) {
                    ErrorLogger.logException(ex);
                    count = INVALID_NUMBER;
                }
            }
            if (iconView != null) {
                icon = iconView.getDrawable();
            }
        }

        public Badge show() {
            visible = true;
            return this;
        }

        public Badge hide() {
            visible = false;
            return this;
        }

        public Badge setVisible(boolean show) {
            visible = show;
            return this;
        }

        public Badge setIcon(int res) {
            icon = loadDrawable(context, res);
            return this;
        }

        public Badge setIcon(Drawable drawable) {
            icon = drawable;
            return this;
        }

        public Badge setTintColor(Integer color) {
            tintColor = color;
            return this;
        }

        public Badge increment() {
            // Counts from the text currently shown, or from count when that text is not a number.
            // The new value appears only after apply().
            count = badgeView == null ? INVALID_NUMBER : shownCount() + 1;
            return this;
        }

        public Badge decrement() {
            count = badgeView == null ? INVALID_NUMBER : shownCount() - 1;
            return this;
        }

        /**
         * Reads the number now displayed, not the pending count, so two increment() calls before
         * one apply() raise a shown "3" only to 4. Text such as "10+" is not an integer, so count
         * is used instead, floored at 0.
         */
        private int shownCount() {
            try {
                return Integer.parseInt(badgeView.getText().toString());
            } catch (NumberFormatException ex) {
                return count < 0 ? 0 : count;
            }
        }

        public Badge setCount(int count) {
            this.count = count;
            return this;
        }

        /**
         * Does nothing without a custom view. The badge is made INVISIBLE rather than GONE, so it
         * keeps its layout space. The icon is mutated before display so the MULTIPLY colour filter
         * is not shared with other users of the same drawable resource; a null tintColor leaves
         * any earlier filter in place.
         */
        public void apply() {
            if (customView == null) {
                return;
            }

            if (badgeView != null) {
                badgeView.setText(badgeText(count));
                if (visible) {
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.INVISIBLE);
                }
            }

            if (iconView != null && icon != null) {
                iconView.setImageDrawable(icon.mutate());

                if (tintColor != null) {
                    icon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                }
            }

            // Setting the custom view last is what attaches a freshly inflated view to the tab.
            tab.setCustomView(customView);
        }



    }
}
