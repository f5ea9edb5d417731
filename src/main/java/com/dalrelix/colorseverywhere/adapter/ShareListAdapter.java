/*
 * Builds the rows of a share dialog from a list of ShareItem targets. It reuses the platform's
 * dialog row layout and puts each target's icon to the left of its name.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.model.ShareItem;

import java.util.ArrayList;

/**
 * Rows of the share dialog: each shows the target's icon left of its name.
 */
public class ShareListAdapter extends ArrayAdapter<ShareItem> {

    public ShareListAdapter(Activity activity, ArrayList<ShareItem> items) {
        // The platform row layout and its text1 id let ArrayAdapter inflate and recycle rows
        // itself.
        super(activity, android.R.layout.select_dialog_item, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills text1 from the item's toString.
        // The next lines replace that text with the name.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        ShareItem item = getItem(position);
        textView.setText(item.getName());
        // The zeros leave the top, right and bottom drawables empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        // A 10 dp gap between icon and text, which is 30 px at density 3.0.
        textView.setCompoundDrawablePadding((int) (10 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
