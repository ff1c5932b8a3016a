package com.elvalio.itelmobiledialer.dialer;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.elvalio.itelmobiledialer.data.MessageStore;
import com.elvalio.itelmobiledialer.data.PushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored push messages.
 */
public class NotificationActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> items = new ArrayList<>();
        // Reads the whole table on every create, in MessageStore's newest-first order.
        for (PushMessage msg : MessageStore.getInstance(this).getMessages()) {
            // Title and text go on two lines; a null field shows as the text null.
            items.add(msg.title + "\n" + msg.message);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
