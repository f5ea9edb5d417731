package com.dalrelix.colorseverywhere.model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

/**
 * The search tab's box. Typed text fetches suggestions into SearchManager3's handler. A submitted
 * query goes to the searchable activity as an ACTION_SEARCH intent.
 */
public class MySearchView extends SearchView {

    /**
     * Set just before the code writes a query into the box (a history pick or a tapped suggestion).
     * The text change that follows clears the flag and fetches no suggestions.
     */
    public static boolean programmaticQueryChange = false;
    public static boolean suggestionClicked = false;

    public MySearchView(Context context) {
        super(context);
        init(context);
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false lets SearchView send the query to the searchable activity.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (programmaticQueryChange || suggestionClicked) {
                    programmaticQueryChange = false;
                    suggestionClicked = false;
                    return false;
                }
                if (!newText.equals("") && AndroidUtils.isNetworkAvailable(context)) {
                    GuiManager.getInstance().showProgress();
                    new SuggestionsHandlerFetcher(SearchManager3.handler).fetchSuggestions(newText);
                }
                return false;
            }
        });
    }
}
