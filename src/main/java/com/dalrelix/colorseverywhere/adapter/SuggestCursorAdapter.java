/*
 * Backs a search-suggestion list by wrapping a MatrixCursor and mixing two row kinds: text hints
 * that copy a query into the search view, and at most one video row showing a single YouTubeFile.
 * showSingleResult stores that file and marks position 0 in selectedPositions; getItemViewType
 * reads that set, newView inflates the matching layout and bindView fills it. When one file is
 * held, hint rows shift down by one, so hint text and getSuggestionItem read queries at position
 * minus one; otherwise hints come from the cursor's column 1 and getSuggestionItem reads queries
 * directly. clearResults undoes showSingleResult.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public class SuggestCursorAdapter extends CursorAdapter {
	private static final int TYPE_HINT = 0;
	private static final int TYPE_VIDEO = 1;

	private LayoutInflater inflater;
	/**
	 * Cursor positions shown as video rows; only showSingleResult adds to it, always position 0,
	 * and clearResults empties it.
	 */
	private TreeSet selectedPositions;
	private ArrayList<YouTubeFile> items;
	private NumberFormat viewCountFormat;
	/**
	 * Reported by isSingleResult; setSingleResult changes it without touching items or
	 * selectedPositions.
	 */
	private boolean singleResultMode;
	private ArrayList<String> queries = null;
	private MatrixCursor cursor;

	public SuggestCursorAdapter(Context context, MatrixCursor cursor,
			boolean flag, ArrayList<String> suggestions) {
		super(context, cursor, flag);
		// The inflater comes from the activity held by GuiManager, not from the context passed in.
		inflater = (LayoutInflater) GuiManager.getInstance().getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedPositions = new TreeSet();
		items = new ArrayList<YouTubeFile>();
		// Groups digits by thousands with up to two decimals, so a counter of 1234567 shows as
		// 1,234,567 with the default locale's separators.
		viewCountFormat = new DecimalFormat("###,###,###,###,###,###.##");
		singleResultMode = false;
		queries = suggestions;
		this.cursor = cursor;
	}

	@Override
	public int getItemViewType(int position) {
		return selectedPositions.contains(position) ? TYPE_VIDEO : TYPE_HINT;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int position = cursor.getPosition();
		if (getItemViewType(position) == TYPE_HINT) {
			String query;
			// With the single video in row 0, cursor position p maps to queries.get(p - 1); for
			// example, row 2 shows the second query.
			if (items.size() == 1) {
				query = queries.get(position - 1);
			} else
				query = cursor.getString(1);

			((TextView) view.findViewById(R.id.content)).setText(query);
			view.findViewById(R.id.auto_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing false leaves the query unsubmitted, and the trailing space lets the
					// user keep typing after the suggested words.
					GuiManager.getInstance().getSearchView().setQuery(query + " ", false);
				}
			});
		} else {
			final TextView videoTitle = view.findViewById(R.id.toptext);
			final TextView uploadDateText = view.findViewById(R.id.bottmtext);
			final TextView durationText = view.findViewById(R.id.durationtext);

			final  TextView viewCountText = view.findViewById(R.id.textViewViewCounter);
			final TextView viewText = view.findViewById(R.id.textViewView);
			final ImageView favIcon = view.findViewById(R.id.icon_fav);
			final TextView cachedLabel = view.findViewById(R.id.textViewCached);
			final ImageView infoButton = view.findViewById(R.id.info_action_button);

			// Only position 0 can be a video row, so the held file is always item 0.
			if (items != null && items.size() > 0) {
				final YouTubeFile item = items.get(0);
				videoTitle.setText(item.getTitle());
				uploadDateText.setText(item.getThumbnail());
				durationText.setText(TimeUtils.formatSeconds(item.getFilePath()));
				if (!durationText.getText().toString()
						.equalsIgnoreCase("00:00")) {
					durationText.setVisibility(View.VISIBLE);
				} else {
					durationText.setVisibility(View.INVISIBLE);
				}
				// Double.valueOf throws on a non-numeric counter, and the raw counter string is
				// shown instead.
				try {
					viewCountText.setText(viewCountFormat
							.format(Double.valueOf(item.getCounter())));
				} catch (Exception e) {
					viewCountText.setText(item.getCounter());
				}

				uploadDateText.setVisibility(View.VISIBLE);
				durationText.setVisibility(durationText.getText().toString()
						.equalsIgnoreCase("00:00") ? View.INVISIBLE : View.VISIBLE);

				if (item.getCounter() == null
                        || item.getCounter().equalsIgnoreCase(""))
					viewText.setVisibility(View.INVISIBLE);
				else
					viewText.setVisibility(View.VISIBLE);
				 // The cached label never shows in Play Store mode.
				 if(item.isChecked() && !ServerManager.isPlayStoreMode())
						cachedLabel.setVisibility(View.VISIBLE);
				 else
					 cachedLabel.setVisibility(View.GONE);	

				infoButton.setVisibility(View.GONE);
				if (AndroidUtils.isNotEmpty(item.getDescription()))
					ImageLoader.getInstance().displayImage(item.getDescription(), favIcon,
                            ImageLoaderConfig.placeholderImageOptions);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor,
                        ViewGroup viewgroup) {
		int position = cursor.getPosition();
		// Each view type gets its own layout; because getViewTypeCount returns 2, the list
		// recycles hint and video rows separately, so bindView finds the ids it expects.
		return inflater.inflate(
				getItemViewType(position) != TYPE_HINT ? R.layout.row_search_suggest
						: R.layout.cursor_adapter_layout, viewgroup, false);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public Object getSuggestionItem(int position) {
		// Mirrors bindView's mapping: with one held file, position 0 yields that YouTubeFile and
		// position 3 yields queries.get(2); with none, position 3 yields queries.get(3).
		return items.size() == 1 ? position == 0 ? items.get(0) : queries
				.get(position - 1) : queries.get(position);
	}

	public void showSingleResult(YouTubeFile item) {
		singleResultMode = true;
		// A fresh list replaces any earlier result, and position 0 then renders as the video row.
		items = new ArrayList<YouTubeFile>();
		items.add(item);
		selectedPositions.add(Integer.valueOf(0));
	}

	public void clearResults() {
		singleResultMode = false;
		if (items != null) {
			items.clear();
			selectedPositions.clear();
		}
	}

	public boolean isSingleResult() {
		return singleResultMode;
	}

	public void setSingleResult(boolean singleResultMode) {
		this.singleResultMode = singleResultMode;
	}
}
