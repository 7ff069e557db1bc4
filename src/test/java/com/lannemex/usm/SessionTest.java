package com.lannemex.usm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;
import com.lannemex.usm.modules.MainActivity;

import org.junit.Test;

public class SessionTest extends AppTest {

    @Test
    public void logInOpensTheActiveModule() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Welcome Jane!", text(nav.getHeaderView(0), R.id.nav_header_welcome_tv));
        waitFor(() -> main.findViewById(R.id.fragment_module_tv_module_title) != null);
        assertEquals("4. Focus", text(main.getWindow().getDecorView(), R.id.fragment_module_tv_module_title));
        waitFor(() -> server.member("101").has("push_token"));
    }
}
