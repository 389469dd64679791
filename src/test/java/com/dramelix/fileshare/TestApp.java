package com.dramelix.fileshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gladinet.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Shared test helper: a stub server with two accounts on a free port, a fresh app start, sign-in
 * through the login screen, and waiting for background work while the main looper runs.
 */
public class TestApp {
    public static final String USER = "alice@example.com";
    public static final String PASSWORD = "secret";
    public static final String OTHER = "bob@example.com";
    public static StubServer server;
    public static File data;
    public static ActivityController<MainActivity> controller;

    /** Starts the server with the default accounts plus the given server.properties lines. */
    public static StubServer startServer(String... extra) throws Exception {
        data = Files.createTempDirectory("stubdata").toFile();
        StringBuilder props = new StringBuilder()
                .append("account.").append(USER).append(".password=").append(PASSWORD).append('\n')
                .append("account.").append(USER).append(".fullname=Alice Example\n")
                .append("account.").append(OTHER).append(".password=other\n")
                .append("account.").append(OTHER).append(".fullname=Bob Other\n")
                .append("branding.ProductName=Stub Cloud\n")
                .append("branding.CopyRight=(c) Stub Cloud Inc\n");
        for (String line : extra)
            props.append(line).append('\n');
        Files.write(new File(data, "server.properties").toPath(), props.toString().getBytes("UTF-8"));
        server = StubServer.start(0, data);
        return server;
    }

    public static String url() {
        return "http://127.0.0.1:" + server.port();
    }

    /** Clears what a previous test left in static state and sets the device's managed restrictions. */
    public static void reset(Bundle restrictions) {
        GladSettings.mTableCreated.clear();
        ReflectionHelpers.setStaticField(GladSettings.class, "m_ConfigRoot", null);
        MainActivity.mSelectedFiles.clear();
        MainActivity.secondauthtoken = "";
        MainActivity.ssolink = "";
        MainActivity.ssoname = "";
        MainActivity.cutFromFolder = null;
        MainActivity.cutComplete = false;
        RestrictionsManager rm = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(restrictions == null ? new Bundle() : restrictions);
        bindDropFolderService();
    }

    /** MainActivity binds DropFolderService: hand it a real one, as Robolectric binds none by itself. */
    public static void bindDropFolderService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        DropFolderService service = Robolectric.buildService(DropFolderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DropFolderService.class),
                new android.content.ComponentName(app, DropFolderService.class), service.onBind(null));
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = controller.get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** From the login screen: access point and user, Continue, then the password and Sign in. */
    public static void signIn(MainActivity a, String user, String password) {
        type(a.getWindow().getDecorView(), R.id.loginAccessPoint, url());
        type(a.getWindow().getDecorView(), R.id.loginUser, user);
        a.findViewById(R.id.Btn_Continue).performClick();
        waitFor(() -> a.findViewById(R.id.loginBtn) != null && a.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        type(a.getWindow().getDecorView(), R.id.loginPassword, password);
        a.findViewById(R.id.loginBtn).performClick();
    }

    /** A fresh start, signed in as the default user, with the root folder shown. */
    public static MainActivity signedIn() {
        reset(null);
        MainActivity a = start();
        signIn(a, USER, PASSWORD);
        waitFor(() -> a.findViewById(R.id.pager) != null);
        return a;
    }

    public static File userFile(String path) {
        return new File(data, "files/" + USER + "/" + path);
    }
}
