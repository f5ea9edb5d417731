/*
 * Extends the support SearchView with live suggestions. On each text change, when the text is
 * non-empty and the network is up, it shows a progress indicator and asks SuggestionsFetcher for
 * suggestions; the callback then hides the indicator and rebuilds the suggestion adapter from the
 * returned list. Submitted text and clicked suggestions go to an optional SuggestionListener, and
 * losing focus clears the query, collapses the view and reports onCleared.
 */
package com.dalrelix.colorseverywhere.model;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.SuggestCursorAdapter;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

import java.util.ArrayList;

public class TrendingSearchView extends SearchView {
	
	public interface SuggestionListener {
		public void onQuerySubmitted(String query);

		public void onCleared();
	}

	private SuggestionListener listener;
	
	public TrendingSearchView (Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
		
	public TrendingSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TrendingSearchView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(final Context context){
		AutoCompleteTextView searchText = findViewById(R.id.search_src_text);
		// Shows the suggestion dropdown as soon as a single character is typed.
		searchText.setThreshold(1);
		setQueryHint(context.getString(R.string.trending_search_view_hint));
		setOnQueryTextListener(new OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String query) {
				if(!query.equals("") && listener != null){
					listener.onQuerySubmitted(query);
				}
				// Returning false leaves the SearchView's default submit handling in place after
				// the listener has run.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if(!newText.equals("") && AndroidUtils.isNetworkAvailable(context))
				{
					GuiManager.getInstance().showProgress();
					new SuggestionsFetcher(new SuggestionsFetcher.SuggestionCallback()
					{
						@Override
						public void onSuggestions(ArrayList<String> suggestions) {
							GuiManager.getInstance().hideProgress();
							setSuggestions(suggestions);
						}
					}).fetchSuggestions(newText);
				}
				else{					
					// Empty text or no network clears the dropdown instead of fetching.
					setSuggestions(new ArrayList<String>());
				}
				
				return false;
			}
			
		});
		
		setOnQueryTextFocusChangeListener(new OnFocusChangeListener(){


			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					setQuery("",false);
					TrendingSearchView.this.setIconified(true);
					if (listener != null)
						listener.onCleared();
				}
				
			}
			
		});
	}
	
	public void reset(){
		setQuery("",false);
		setSuggestions(new ArrayList<String>());
	}
	
	/**
	 * Each call builds a fresh cursor, adapter and suggestion listener, replacing the previous
	 * ones. Row ids are 0, 1, 2 and so on in list order, and the _id column is present because
	 * cursor adapters require it.
	 */
	private void setSuggestions(ArrayList<String> inputSuggestions) {

		String[] types = inputSuggestions.toArray(new String[inputSuggestions.size()]);
		
		MatrixCursor matrixCursor = new MatrixCursor(
				new String[] { BaseColumns._ID, "text" });
		int i = 0;
		ArrayList<String> suggestions = new ArrayList<String>();
		for (String type : types) {
			matrixCursor.addRow(new String[] { Integer.toString(i), type });
			suggestions.add(type);
			i++;
		}
		final SuggestCursorAdapter adapter = new SuggestCursorAdapter(GuiManager.getInstance().getActivity(), matrixCursor, false, suggestions);
		setSuggestionsAdapter(adapter);
		setOnSuggestionListener(new OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				// Returning true marks the event handled, so the SearchView does not rewrite the
				// query text while a suggestion is highlighted.
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Object query = adapter.getSuggestionItem(position);
				if (query != null && query instanceof String) {
					if (listener != null)
						listener.onQuerySubmitted((String) query);
				}
				// True stops the SearchView from running its own click handling, so only the
				// listener reacts to the chosen suggestion.
				return true;
			}
		});

	}
	
	public void setListener(SuggestionListener listener) {
		this.listener = listener;
	}
}
