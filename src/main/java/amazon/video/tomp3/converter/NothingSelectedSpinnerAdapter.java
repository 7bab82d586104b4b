/*
 * Presents a placeholder row in front of another adapter's rows by shifting every position by one,
 * so a spinner can show a prompt text before the user has chosen anything. Row 0 is inflated from
 * one of two layouts, one for the closed spinner and one for its dropdown, and is disabled so it
 * can't be picked from the list.
 */
package amazon.video.tomp3.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import mp.format.mp.convert.R;

// Wraps a SpinnerAdapter with a row 0 that shows a text while nothing is selected;
// rows 1..n are the wrapped adapter's rows 0..n-1.
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

    private SpinnerAdapter adapter;
    private int nothingSelectedLayout;
    private int nothingSelectedDropdownLayout;
    private String text;
    private LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, int nothingSelectedDropdownLayout, String text, Context context) {
        this.adapter = adapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
        this.text = text;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter still yields one row, the placeholder.
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 has no item of its own, so it reports null above and id -1 here.
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) return nothingSelected(nothingSelectedLayout, parent);
        // Passing null instead of convertView keeps a recycled placeholder view, built from
        // another layout, from reaching the wrapped adapter.
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) return nothingSelected(nothingSelectedDropdownLayout, parent);
        return adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    private View nothingSelected(int layout, ViewGroup parent) {
        View v = layoutInflater.inflate(layout, parent, false);
        ((TextView) v.findViewById(R.id.ntextView1)).setText(text);
        return v;
    }
}
