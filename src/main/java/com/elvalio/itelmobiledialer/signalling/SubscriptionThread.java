/*
 * Keeps SIP presence subscriptions in line with the contact store. Once DialerService.contactStore
 * exists, the first run queues every contact address in batched add entries, or a single "*" entry
 * when there are none. Later runs queue only the changes against DialerService.subscribedContacts,
 * together with a "*" entry. Entries wait in a sorted map keyed by an increasing id and are sent
 * again every ~3 s until removeSubscription drops their id. When the map is empty,
 * subscribedContacts is reset from the contact store and saved through SIPProvider.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SubscriptionThread extends Thread {


    /**
     * Type 0 is queued for batches of added contacts and for "*". Type 1 is queued for each
     * contact address that has been removed.
     */
    private final class SubscriptionEntry {
        int type;
        String payload;

        public SubscriptionEntry(int type, String payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private SIPProvider sipProvider;
    /**
     * The counter only increases, so the TreeMap sends entries in the order they were queued. Each
     * id is passed to sendSubscribe so that the matching removeSubscription call can find the
     * entry.
     */
    private int subscriptionCounter;
    /**
     * The map is wrapped as synchronized because add and remove are called from other threads
     * while the run loop reads it.
     */
    private SortedMap<Integer, SubscriptionEntry> pendingSubscriptions  = Collections.synchronizedSortedMap(new TreeMap<Integer, SubscriptionEntry>());
    private volatile boolean running = false;

    public SubscriptionThread(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }
    final void removeSubscription(int id) {
        pendingSubscriptions.remove(id);
        Log.i("morgan","morgan: removing sub " + id);
    }

    final void addSubscription(int type, String payload) {
        // The interrupt cuts short the loop's current sleep, so the new entry is sent on the next
        // pass instead of after up to 3 s.
        pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(type, payload));
        if(running) {
            this.interrupt();
        }
    }

    @Override
    public final void run() {
        running = true;

        // wait until DialerService has been created
        while(DialerService.contactStore ==null){
            try{
                synchronized (DialerService.serviceLock) {
                    DialerService.serviceLock.wait(100);
                }
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        // A missing or empty saved list is treated as the first subscription, so every current
        // contact is queued.
        if(DialerService.subscribedContacts==null ||DialerService.subscribedContacts.size()==0){
            DialerService.subscribedContacts = new ArrayList<>(DialerService.contactStore.getContactAddresses());
            queueBatchedSubscriptions(DialerService.contactStore.getContactAddresses());
            if (pendingSubscriptions.size() == 0) {
                pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(0,"*"));
            }
        }else{
            queueContactUpdates();
        }
        sendPendingSubscriptions();
    }

    private void queueContactUpdates(){
        pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(0,"*"));

        ArrayList<String> newList = new ArrayList<>(DialerService.contactStore.getContactAddresses());
        ArrayList<String> dialerServiceContactsClone= new ArrayList<>(DialerService.subscribedContacts);
        // Example: with subscribed [a, b] and current [b, c], c is queued as type 0, a as type 1
        // and is dropped from presenceStore, and subscribedContacts ends as [b, c].
        newList.removeAll(DialerService.subscribedContacts);
        queueBatchedSubscriptions(new HashSet<>(newList));
        DialerService.subscribedContacts.addAll(newList);

        dialerServiceContactsClone.removeAll(DialerService.contactStore.getContactAddresses());
        DialerService.subscribedContacts.removeAll(dialerServiceContactsClone);

        for(int i=0; i<dialerServiceContactsClone.size();i++) {
            pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(1, dialerServiceContactsClone.get(i)));
            if(sipProvider.presenceStore.contains(dialerServiceContactsClone.get(i))) {
                sipProvider.presenceStore.remove(dialerServiceContactsClone.get(i));
            }
        }
    }

    private void queueBatchedSubscriptions(Set<String> allContacts){
        StringBuilder sb = new StringBuilder();
        for (String contactAddress : allContacts) {
            List<String> contactNames =  DialerService.contactStore.getContactNames(contactAddress);
            StringBuilder newSb = formatContactList(contactAddress, contactNames);
            // A batch grows while its total length stays under 375 characters, and then it is
            // flushed. If the first entry alone reaches 375, an empty batch is queued. The send
            // loop skips that because its payload is empty.
            if (sb.length() + newSb.length() < 375) {
                sb.append(newSb);
                sb.append(";");
            } else {
                pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(0,sb.toString()));
                sb.setLength(0);
                sb.append(newSb);
                sb.append(";");
            }
        }
        if (sb.length() != 0) {
            pendingSubscriptions.put(++subscriptionCounter, new SubscriptionEntry(0,sb.toString()));
        }
    }

    /**
     * Example: the address x with the names A and B gives "A","B"<x>. With no names it gives <x>.
     */
    private static StringBuilder formatContactList(String contactAddress, List<String> contactNames) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String contact : contactNames) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append("\"");
                sb.append(contact);
                sb.append("\"");
            }
            sb.append("<");
            sb.append(contactAddress);
            sb.append(">");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Loops for the thread's whole life. It holds no monitor, so the synchronized stopThread can
     * end it.
     */
    private void sendPendingSubscriptions() {
        while(running) {
            try {
                // While the client is unregistered, each pass waits one extra second, but the
                // entries are still sent afterward.
                if (!SIPProvider.registrationFlag) {
                    sleep(1000);
                }

                // The loop iterates over this snapshot, so entries added or removed during sending
                // do not disturb the iteration. They show up on the next pass.
                SortedMap<Integer, SubscriptionEntry> copy = new TreeMap<>(pendingSubscriptions);
                if(copy.size() ==0){
                    // nothing pending: sync the subscribed contact list
                    DialerService.subscribedContacts.clear();
                    DialerService.subscribedContacts.addAll(DialerService.contactStore.getContactAddresses());
                    sipProvider.storeSubscribedContacts();
                }
                for (Map.Entry<Integer, SubscriptionEntry> entry : copy.entrySet()) {
                    if(!running) {
                        break;
                    }
                    Integer id = entry.getKey();
                    SubscriptionEntry subscription = entry.getValue();
                    if (subscription.payload.length() != 0) {
                        sipProvider.sendSubscribe(subscription.payload, subscription.type, id);
                        Log.i("morgan", "morgan testing sending subscription" + subscription.payload + " and type " + subscription.type);
                        // There is a 30 ms pause between sends, so a long queue goes out in a
                        // paced burst.
                        sleep(30);
                        Log.i("morgan","morgan: sending sub " + id);
                    }
                }

                // An interrupt from addSubscription or stopThread throws here. The catch lets the
                // loop check running and start the next pass at once.
                sleep(3000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This returns only after run has left its loop. If the thread never started, running is false
     * and nothing happens.
     */
    public final synchronized void stopThread() {
        if(running) {
            running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("MobileDialer",getName() + " exited successully.");
            } catch (InterruptedException e) {
                Log.e("morgan", e.getMessage());
            }
        }
    }
}
