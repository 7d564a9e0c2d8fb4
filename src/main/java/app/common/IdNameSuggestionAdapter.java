/*
 * Feeds a dropdown of name suggestions. It filters a fixed list by case-insensitive substring, and
 * when a chosen suggestion is turned into text it finds the matching id in the id-name map and
 * passes that id to setLimit. publishResults replaces filteredItems, and the overridden
 * notifyDataSetChanged copies its size into itemCount, which getCount reports. getItem and getView
 * read from filteredItems, so until a filter result is published itemCount stays 0 and the
 * dropdown shows no rows.
 */
package app.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class IdNameSuggestionAdapter extends ArrayAdapter<String> {

	/**
	 * Map searched by convertResultToString; the constructor stores the caller's object itself, so
	 * setLimit acts on that shared map.
	 */
	ValueMap<Long, String> idNameMap;

	/**
	 * Current matches; publishResults replaces this list with a new one rather than editing it.
	 */
	private ArrayList<String> filteredItems;
	/**
	 * Full list that every filter pass searches; nothing here changes it after construction.
	 */
	private ArrayList<String> allItems;
	/**
	 * Starts at 0 although filteredItems begins full, because only notifyDataSetChanged updates
	 * it.
	 */
	private int itemCount = 0;


	/**
	 * The layout is always cu_sugestion_list_item, whatever resourceId is passed. Both lists start
	 * with every item, in array order.
	 */
	public IdNameSuggestionAdapter(Context context, int resourceId, String[] items, ValueMap<Long, String> idNames) {
		super(context, R.layout.cu_sugestion_list_item, items);
		idNameMap = idNames;
		filteredItems = new ArrayList<String>();
		allItems = new ArrayList<String>();
		
		for (int i=0; i<items.length; i++) {
			filteredItems.add(items[i]);
			allItems.add(items[i]);
		}
	}
	
	@Override
	public int getCount() {  return itemCount; }

    @Override
    public String getItem(int position) {
        // Positions past the end give an empty string instead of throwing, for example when a view
        // asks for a row after the list has shrunk.
        if (filteredItems.isEmpty() || position>=filteredItems.size()) return "";
        else return filteredItems.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter nameFilter = new Filter() {

            // Uses the first key, in keySet order, whose trimmed name equals the trimmed chosen
            // text, so duplicate names resolve to whichever key comes first; with no match
            // setLimit is not called. The text is returned unchanged.
            @Override
            public String convertResultToString(Object resultValue) {
                Set<Long> keys = idNameMap.keySet();

                Iterator<Long> kiter = keys.iterator();
                while (kiter.hasNext()) {
                    Long nkey = kiter.next();
                    if (idNameMap.get(nkey).trim().equals(resultValue.toString().trim())) {
                        idNameMap.setLimit(nkey);
                        break;
                    }
                }

                return (String)resultValue;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields empty results (values null, count 0), which leaves
                // filteredItems as it was.
                if (constraint != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> all = (ArrayList<String>)allItems.clone();
                    @SuppressWarnings("unchecked")
                    ArrayList<String> allResults = (ArrayList<String>)filteredItems.clone();
                    allResults.clear();

                    String regexTxt = constraint.toString().toLowerCase();
                    if (!regexTxt.isEmpty()) {
                        regexTxt = ".*" + regexTxt.toLowerCase() + ".*";
                    } else {
                        regexTxt = ".*";
                    }
                    regexTxt = regexTxt.toLowerCase();

                    // iterate and get the filtered results
                    for (int i=0; i<all.size(); i++) {
                        // Example: the constraint "an" keeps "Anna" and "Dan" but not "Bob".
                        if (all.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            allResults.add(all.get(i));
                        }
                    }
                    filterResults.values = allResults;
                    filterResults.count = allResults.size();
                }

                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    filteredItems = (ArrayList<String>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // With no matches, calling notifyDataSetChanged first sets itemCount to 0
                    // before the data set is invalidated.
                    if ((filteredItems != null) && (filteredItems.size() == 0)) {
                        notifyDataSetChanged();
                    }
                    notifyDataSetInvalidated();
                }
            }
        };
        return nameFilter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cu_sugestion_list_item, parent, false);
        }
        TextView userTv = (TextView) convertView.findViewById(R.id.cu_name_tv);
        if (userTv != null) userTv.setText(item);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // itemCount has to follow filteredItems before observers are told, since getCount returns
        // it.
        itemCount = filteredItems.size();
        super.notifyDataSetChanged();
    }
}
