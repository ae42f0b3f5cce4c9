/*
 * Binds a list of CustomItem entries to a spinner-style view, showing each item's image and name.
 * getView fills the selected view from one layout, and getDropDownView fills each open-list row
 * from another. Both reuse a recycled view when one is given and inflate only when it is null.
 */
package ge.androidgames.nfcpassportreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<CustomItem> {

    public CustomAdapter(@NonNull Context context, ArrayList<CustomItem> arrayList) {
        // The 0 resource id is never used for inflation, since both view methods are overridden
        // and inflate their own layouts; the list backs getItem and the item count.
        super(context, 0, arrayList);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Inflate only when no recycled view is passed in; attachToRoot is false because the
        // adapter view attaches the returned row itself.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(R.layout.custom_spinner_layout, parent, false);
        }

        CustomItem currentItem = getItem(position);

        ImageView imageView = convertView.findViewById(R.id.ivSpinnerLayout);
        TextView textView = convertView.findViewById(R.id.tvSpinnerLayot);

        // A null item leaves whatever image and text a recycled view already held.
        if (currentItem != null) {

            imageView.setImageResource(currentItem.getSpinnerItemImage());
            textView.setText(currentItem.getSpinnerItemName());

        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, ViewGroup parent) {

        // Same recycling pattern as getView, but with the drop-down layout and its own view ids.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(R.layout.custom_dropdown_layout, parent, false);
        }

        CustomItem currentItem = getItem(position);

        ImageView imageView = convertView.findViewById(R.id.ivDropDownLayout);
        TextView textView = convertView.findViewById(R.id.tvDropDownLayot);

        if (currentItem != null) {
            imageView.setImageResource(currentItem.getSpinnerItemImage());
            textView.setText(currentItem.getSpinnerItemName());
        }
        return convertView;
    }
}
