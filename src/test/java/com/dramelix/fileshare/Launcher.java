/*
 * Starts the app, optionally signs in through its two-step login form, draws the window into a
 * bitmap and saves it as a PNG. System properties choose an outside server or the in-process stub
 * server. When the stub server is used and no user is given, its default user and password are
 * used.
 */
package com.dramelix.fileshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (Robolectric) and saves a PNG of what shows:
 * mvn -q test -Dtest=Launcher [-Dserver=http://127.0.0.1:PORT] [-Duser=NAME -Dpassword=SECRET] [-Dshot=FILE].
 * Without -Dserver a stub server is started in-process; with a user the app signs in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        String url = System.getProperty("server");
        String user = System.getProperty("user");
        String password = System.getProperty("password");
        if (url == null) {
            TestApp.startServer();
            url = TestApp.url();
            if (user == null) {
                user = TestApp.USER;
                password = TestApp.PASSWORD;
            }
        }
        TestApp.reset(null);
        MainActivity a = TestApp.start();
        View root = a.getWindow().getDecorView();
        // With an outside server and no user, only the address is typed and the shot shows the
        // login form.
        TestApp.type(root, R.id.loginAccessPoint, url);
        if (user != null) {
            TestApp.type(root, R.id.loginUser, user);
            a.findViewById(R.id.Btn_Continue).performClick();
            // The password field and login button are used only once Continue has made the login
            // button visible.
            TestApp.waitFor(() -> a.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
            TestApp.type(root, R.id.loginPassword, password);
            a.findViewById(R.id.loginBtn).performClick();
            TestApp.waitFor(() -> a.findViewById(R.id.pager) != null);
            // The short sleep and idle let the signed-in pages finish loading before the shot is
            // drawn.
            Thread.sleep(500);
            TestApp.idle();
        }
        root = a.getWindow().getDecorView();
        // Native graphics mode makes draw render real pixels; the bitmap takes the window's
        // laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/launcher.png"))) {
            // PNG is lossless, so the quality value of 100 changes nothing.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (TestApp.server != null)
            TestApp.server.stop();
    }
}
