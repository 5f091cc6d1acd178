/*
 * Runs the app once against a fresh stub server and prints its screens; it signs in and walks the
 * tabs only when an account is given.
 */
package com.obteria.macyandlarry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: the server replacement, the app from its manifest, LauncherActivity and the screens it opens,
 * printed as they show. With -Daccount and -Dpassword it signs in as a user does (-Darea "省/市/区", -Drole the
 * role shown for the account, e.g. 家长) and prints the main screen and its tabs. Not one of the tests
 * (its name doesn't end in Test): run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServer server = TestServer.start();
        try {
            System.out.println("server replacement at " + server.server.base());
            AppUser user = AppUser.launch(System.out);
            // An absent or empty account property skips sign-in, so a run with no properties
            // prints only the launch screens.
            String account = System.getProperty("account", "");
            if (!account.isEmpty()) {
                user.signIn(System.getProperty("area", AppUser.AREA), account, System.getProperty("password", ""),
                        System.getProperty("role", "")).throughGuide().visitTabs();
            }
            user.quit();
        } finally {
            server.stop();
        }
    }
}
