/*
 * Hosts the notification list and detail screens in one frame layout. On a fresh start it places
 * the list fragment. When it is launched from an alert carrying a notificationId extra, it then
 * replaces the list with the detail for that id and puts the swap on the back stack. The up button
 * pops that back stack before it finishes the activity, so from a detail view it returns to the
 * list.
 */
package com.dornevia.jchavez17.smarttrack.Notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dornevia.jchavez17.smarttrack.Fragments.NotificationDetailFragment;
import com.dornevia.jchavez17.smarttrack.Fragments.NotificationsListFragment;
import com.dornevia.jchavez17.smarttrack.Notification;
import com.dornevia.jchavez17.smarttrack.R;

public class NotificationsActivity extends AppCompatActivity implements NotificationsListFragment.OnFragmentInteractionListener, NotificationDetailFragment.OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its list, detail and back stack back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }

        // The list must be committed before the detail, so that popping the detail's back stack
        // entry brings the list back.
        attachNotificationListFragment();

        // Checar si llego con la notificacion de un detalle abierto
        Intent intent = getIntent();
        if (intent.hasExtra("notificationId"))
        {
            String notificationId = intent.getStringExtra("notificationId");
            // The alert supplies only the id, so the notification is built from the id alone
            // before its id and title go to the detail fragment.
            Notification notification = new Notification(notificationId);

            showNotificationDetailFragment(notification);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A count above zero means a detail is showing over the list.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getSupportFragmentManager().popBackStack();
                }
                else
                {
                    finish();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public void attachNotificationListFragment()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        NotificationsListFragment fragment = new NotificationsListFragment();

        fragmentTransaction.replace(R.id.notifications_frame_layout, fragment);
        // The list is not added to the back stack, so popping never removes it and never leaves an
        // empty frame.
        fragmentTransaction.commit();
    }

    public void showNotificationDetailFragment(Notification notification)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        NotificationDetailFragment fragment = NotificationDetailFragment.newInstance(notification.getId(), notification.getTitle());

        fragmentTransaction.replace(R.id.notifications_frame_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
