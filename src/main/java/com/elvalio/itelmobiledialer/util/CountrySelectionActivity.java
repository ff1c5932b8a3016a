package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the countries; the one picked is returned as KEY_COUNTRY in the form "+<dialing code>".
 */
public class CountrySelectionActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] items = new String[CountryIndex.names.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = CountryIndex.names[i] + " (+" + CountryIndex.dialingCodes[i] + ")";
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra("KEY_COUNTRY", "+" + CountryIndex.dialingCodes[position]);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
