/*
 * Supplies case-insensitive substring suggestions to an auto-complete view. The constructor copies
 * the items into allItems and filteredItems. The Filter matches the typed text against allItems,
 * and publishResults swaps in the result list. The notifyDataSetChanged override then syncs
 * visibleCount, which getCount reports. visibleCount starts at 0 and changes only in
 * notifyDataSetChanged, so no rows show until a filter pass or another change notification has
 * run.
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
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<String> {

    /**
     * The row count shown to the list, kept apart from filteredItems' size so the visible list
     * changes only on notification.
     */
    private int visibleCount = 0;

    private ArrayList<String> filteredItems;
    private ArrayList<String> allItems;

    public SuggestionAdapter(Context context, int resId, String[] items, ArrayList<ReservationPetRow> seldPets) {
        super(context, R.layout.cu_sugestion_list_item, items);

        this.filteredItems = new ArrayList<String>();
        this.allItems = new ArrayList<String>();
        for (int i = 0; i < items.length; i++) {
            this.filteredItems.add(items[i]);
            this.allItems.add(items[i]);
        }
    }

    /**
     * Returns "" when filteredItems is empty, so getView shows a blank row instead of failing. An
     * out-of-range position on a non-empty list still throws.
     */
    public String getItem(int position) {
        if(!this.filteredItems.isEmpty())
            return this.filteredItems.get(position);
        else
            return "";
    }

    @Override
    public int getCount() {
        return this.visibleCount;
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                return ((String) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results empty, with null values and a count of 0.
                if (constraint != null) {
                    @SuppressWarnings("unchecked")
					ArrayList<String> _allItemsClone = (ArrayList<String>) allItems.clone();
                    List<String> foundCustomers = new ArrayList<String>();

                    String pattern = constraint.toString().toLowerCase();

                    if(pattern != "")
                        pattern = ".*" + pattern.toLowerCase() + ".*";
                    else
                        pattern = ".*";

                    pattern = pattern.toLowerCase();

                    for (int i = 0; i < _allItemsClone.size(); i++) {

                        // Plain substring test on lower-cased text, e.g. "ell" matches "Bella"; an
                        // empty constraint matches every item.
                        if (_allItemsClone.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            foundCustomers.add(_allItemsClone.get(i));
                        }
                    }

                    filterResults.values = foundCustomers;
                    filterResults.count = foundCustomers.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // filteredItems is replaced only when values is non-null, so a null constraint
                // keeps the previous list.
                if (results != null && results.values != null) {
                    filteredItems = (ArrayList<String>) results.values;
                }
                // A zero count with a non-null, empty list still calls notifyDataSetChanged first,
                // which sets visibleCount to 0 before the data set is invalidated.
                if (results != null && results.count > 0) {
                    SuggestionAdapter.this.notifyDataSetChanged();
                } else {
                    if (results != null && results.values != null) {
                        SuggestionAdapter.this.notifyDataSetChanged();
                    }
                    SuggestionAdapter.this.notifyDataSetInvalidated();
                }
            }
        };
        return myFilter;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        String currentItem = getItem(position);

        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.cu_sugestion_list_item,
                    parent, false);
        }

        TextView name = (TextView) v.findViewById(R.id.cu_name_tv);

        if (name != null) {
            name.setText(currentItem);
        }

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Updates the count before calling super, so views refreshed by the notification see the
        // new size.
        this.visibleCount = this.filteredItems.size();
        super.notifyDataSetChanged();
    }
}
