/*
 * Hosts the profile screen: a ProfileFragment in the container with callingFromLoginActivity set,
 * under a "My Profile" action bar showing no back arrow, home icon or logo.
 */
package com.lannemex.usm.more;

import android.os.Bundle;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;

public class ProfileActivity extends BaseBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Added only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment itself.
        if (savedInstanceState == null) {
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.callingFromLoginActivity = true;
            getSupportFragmentManager().beginTransaction().add(R.id.container, profileFragment).commit();
        }

        getSupportActionBar().setTitle("My Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);//อันนี้จะไม่ให้ ปุ่มย้อนกลับแสดง
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }
}
