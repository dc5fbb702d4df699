/*
 * Shows Befund entries as rows with name, form name and date, and narrows them by a name search.
 * Two lists are kept: items holds the full list given to the constructor, and listData is what is
 * shown. The filter always searches items and publishResults swaps listData, so getCount, getItem
 * and getView all work on the filtered list and positions refer to it. Each row looks up its form
 * name in FormRepo from the entry's form version, id and language.
 */
package at.evlaza.mobba.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.util.Format;

import java.util.ArrayList;

/**
 * Adapter listing Befund entries, filterable by name
 */
public class BefundListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater layoutInflater;
    private ArrayList<Befund> listData;
    /**
     * Full unfiltered list; every filter pass starts from it, so a longer query never searches an
     * already narrowed result.
     */
    private ArrayList<Befund> items;
    private Filter filter;

    public BefundListAdapter(Context context, ArrayList<Befund> listData) {
        this.listData = listData;
        items = listData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the currently shown list, so it changes after filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its three text views; they are kept in the tag so a
        // recycled row skips findViewById.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.befund_list_item, null);
            holder = new ViewHolder();
            holder.bezeichnungView = (TextView) view.findViewById(R.id.befund_list_item_name);
            holder.typView = (TextView) view.findViewById(R.id.befund_list_item_typ);
            holder.reportedDateView = (TextView) view.findViewById(R.id.befund_list_item_date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Befund b = listData.get(i);
        Form form = FormRepo.getInstance().GetForm(b.getFormVersion(), b.getFormId(), b.getFormLang());

        // When no matching form exists the type stays empty, so a recycled row keeps nothing of
        // an earlier entry.
        if (b != null) {
            holder.bezeichnungView.setText(b.getName());
            holder.typView.setText(form != null ? form.getName() : "");
            holder.reportedDateView.setText(Format.DateToString(b.getDatum()));
        }
        return view;

    }

    static class ViewHolder {
        TextView bezeichnungView;
        TextView typView;
        TextView reportedDateView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for all later searches.
        if (filter == null) {
            filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only listData is replaced; items stays untouched, so clearing the search
                    // brings back every entry.
                    listData = (ArrayList<Befund>) results.values; // has the
                    // filtered
                    // values
                    notifyDataSetChanged(); // notifies the data with new
                    // filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults(); // Holds the
                    // results of a
                    // filtering
                    // operation in
                    // values
                    ArrayList<Befund> filteredItems = new ArrayList<Befund>();

                    /********
                     * If the constraint is shorter than three characters
                     * all items are returned, else the filtered items
                     ********/

                    if (constraint.length() > 2) {

                        /********
                         * Adds every Befund whose lower-cased name
                         * contains the lower-cased constraint to the filtered list.
                         ********/
                        for (Befund b : items) {
                            // Case-insensitive substring match: for example, the query ABC finds a
                            // Befund named xabcx.
                            if (b.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredItems.add(b);
                            }
                        }
                    } else {
                        // The full list itself is published, not a copy, so listData and items
                        // refer to the same list again.
                        filteredItems = items;
                    }

                    // publishResults reads only values; count is filled for the Filter contract.
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                    return results;
                }
            };
        }
        return filter;
    }

}
