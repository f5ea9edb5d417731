/*
 * Backs the subscriptions ListView with a list of channel rows. Each row shows the channel title
 * and a thumbnail loaded from the URL held in the channel's description. Items are added one by
 * one or cleared all at once, and every change notifies the list. Rows are recycled through a
 * holder kept in the view's tag.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;

class SubscriptionsAdapter extends BaseAdapter{
    private ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
    private LayoutInflater inflater;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
    RowHolder holder;
    
    public SubscriptionsAdapter(){
    	inflater = (LayoutInflater)GuiManager.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Notifies once per item, so filling the list with N channels causes N notifications.
     */
    public void addItem(ChannelItem item){
    	items.add(item);
        notifyDataSetChanged();
    }
    
    public void clearItems(){
    	items.clear();
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		try {
			// A null list counts as zero rows.
			return items != null ? items.size() : 0;
		} catch(Exception e){
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * There is one row type, so getViewTypeCount returns 1 and any recycled row can be used at any
	 * position.
	 */
	@Override
	public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
        RowHolder holder;
        // A new row is inflated with no parent, and its two child views are cached in the holder
        // so later reuse skips findViewById.
        if(convertView == null){
            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.subscriptions_row, null);
            holder.title = convertView.findViewById(R.id.subscriptions_text);
            holder.thumbnail = convertView.findViewById(R.id.subscriptions_img);
            convertView.setTag(holder);
        }else{
            holder = (RowHolder)convertView.getTag();
        }
        
        // The thumbnail is only loaded when the description is non-empty. Otherwise it is cleared
        // so a recycled view does not keep showing another channel's image.
        ChannelItem channel = items.get(position);
        
        holder.title.setText(channel.getTitle());
        if(AndroidUtils.isNotEmpty(channel.getDescription())){
        	ImageLoader.getInstance().displayImage(channel.getDescription(), holder.thumbnail, ImageLoaderConfig.placeholderImageOptions);
        }else{
        	ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
        	holder.thumbnail.setImageDrawable(null);
        }
        
        return convertView;
	}
	/**
	 * Returns the live list rather than a copy; changes made through it do not notify the list
	 * view.
	 */
	public ArrayList<ChannelItem> getItems(){
		return items;
	}
	
    static class RowHolder{
        TextView title;
        ImageView thumbnail;
    }
}
