/*
 * Shows the member list in this screen's container, under an action bar titled New Message with an
 * up arrow.
 */
package com.lannemex.usm.notification;

import android.os.Bundle;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.more.MemberFragment;

/**
 * Picks the member a new message goes to: the member list, whose rows open MessageSendActivity.
 */
public class ContactListActivity extends BaseBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        // A recreated activity gets its fragment back from the saved state, so adding one only on
        // a fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            MemberFragment memberFragment = new MemberFragment();
            memberFragment.isMemberDataNeed = false;
            getSupportFragmentManager().beginTransaction().add(R.id.container, memberFragment).commit();
        }

        getSupportActionBar().setTitle("New Message");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
