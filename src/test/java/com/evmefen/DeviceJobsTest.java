/*
 * Drives the app's screens through Robolectric against a DeviceStandIn that Hotspot serves from a
 * data file. It checks login, the connected-device list, blocking, the blocked-device list and
 * unblocking for both model values. Each test writes the device data with startDevice, clicks
 * through MainActivity and the dialogs, and calls settle so queued AsyncTasks and main-looper work
 * finish before asserting. confirm can redirect the HTTP proxy for one chosen background step, so
 * that step's requests don't reach the device; this checks that a half-done block or unblock
 * leaves the list and the device's block list unchanged.
 */
package com.evmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmefen.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in, connected devices, block, blocked devices and unblock, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The model value the activity checks for, followed by one other, so each looped test covers
     * both the cookie-login branch and the XML branch.
     */
    static final String[] FAMILIES = {"JMR540", "M2S"};
    /**
     * Clients as name, MAC, IP and time, separated by semicolons. Three are named, and the third's
     * MAC is the one in BLOCKED.
     */
    static final String CLIENTS = "HOME-PC,AA:BB:CC:00:00:02,192.168.1.3,01:30:00;"
            + "android-phone,AA:BB:CC:00:00:01,192.168.1.2,00:02:00;OLD-TABLET,AA:BB:CC:00:00:03,192.168.1.4,00:10:00";
    /**
     * One block-list entry: the name and block time joined by a double underscore, then a comma
     * and the MAC. Further entries follow after semicolons.
     */
    static final String BLOCKED = "OLD-TABLET__01-12-2026 10:00:00,AA:BB:CC:00:00:03";
    Hotspot hotspot;
    ConnectedUsersActivity screen;

    /**
     * Runs after each test, stopping the background executor and the device so no port or task
     * carries over.
     */
    @After
    public void stopDevice() {
        hotspot.stop();
    }

    /**
     * Looped tests start a device per model, so the previous one is stopped before it is replaced.
     */
    void startDevice(String model, String clients, String blocked) throws Exception {
        if (hotspot != null) hotspot.stop();
        hotspot = new Hotspot(model, "57%", "Charging", clients, blocked);
    }

    /** From MainActivity to the Connected users screen, and through its login dialog. */
    RecyclerView logIn(String password) {
        // Goes through MainActivity's button so the connected-users screen is built from the
        // intent that screen actually started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainactivity_button_connectedusers).performClick();
        screen = Robolectric.buildActivity(ConnectedUsersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.logindialog_edittext_username)).setText("admin");
        ((EditText) login.findViewById(R.id.logindialog_edittext_password)).setText(password);
        login.findViewById(R.id.logindialog_button_login).performClick();
        // Runs the LoginUsers task and its onPostExecute to the end.
        hotspot.settle();
        // Hotspot writes secret as the device password. The login dialog is expected closed after
        // a right password and still open after a wrong one.
        assertEquals(password.equals("secret"), !login.isShowing());
        return screen.findViewById(R.id.connectedusersactivity_recyclerview);
    }

    /** Logged in, on to the Blocked users screen, which logs in again with the saved credentials. */
    RecyclerView openBlockedUsers() {
        logIn("secret");
        // The blocked-users screen logs in again on its own, so another settle is needed before
        // its list is read.
        screen.findViewById(R.id.connectedusersactivity_button_blockedusers).performClick();
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        hotspot.settle();
        return blocked.findViewById(R.id.blockeduseractivity_recyclerview);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a row's button, then answers the confirmation with its positive button. The device
     * doesn't answer the background step numbered down (0 reads the block list, 1 writes it; -1 none).
     */
    void confirm(View row, int button, int down) {
        row.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int step = 0; step <= down; step++) {
            // Lets the click's main-thread work queue the next background task before one task is
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (step == down) System.setProperty("http.proxyPort", "1");
            hotspot.tasks.runNext();
        }
        System.setProperty("http.proxyPort", String.valueOf(hotspot.device.port()));
        hotspot.settle();
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The MACs in the order the device holds its block list, so tests can check both membership
     * and order.
     */
    List<String> blockedMacs() throws Exception {
        List<String> macs = new ArrayList<>();
        for (String[] entry : hotspot.device.blocked()) macs.add(entry[1]);
        return macs;
    }

    @Test
    public void loginListsTheConnectedDevicesByName() throws Exception {
        for (String model : FAMILIES) {
            startDevice(model, CLIENTS, BLOCKED);
            RecyclerView list = logIn("secret");
            assertFalse(model, screen.getSharedPreferences("", 0).contains("password"));
            assertEquals(model, 2, list.getAdapter().getItemCount());
            View phone = Hotspot.row(list, 0);
            assertEquals("android-phone", text(phone, R.id.usersrecyclerlayout_textview_name));
            assertEquals("AA:BB:CC:00:00:01", text(phone, R.id.usersrecyclerlayout_textview_mac));
            assertEquals("192.168.1.2", text(phone, R.id.usersrecyclerlayout_textview_ip));
            assertEquals(model, "00:02:00", text(phone, R.id.usersrecyclerlayout_textview_leeasetime));
            assertEquals("Mobile/Tab", text(phone, R.id.usersrecyclerlayout_textview_devicetype));
            assertEquals("Connected", text(phone, R.id.usersrecyclerlayout_textview_status));
            assertEquals("New", text(phone, R.id.usersrecyclerlayout_textview_usertype));
            View pc = Hotspot.row(list, 1);
            assertEquals(model, "01:30:00", text(pc, R.id.usersrecyclerlayout_textview_leeasetime));
            assertEquals("Desktop", text(pc, R.id.usersrecyclerlayout_textview_devicetype));
            assertEquals("Old", text(pc, R.id.usersrecyclerlayout_textview_usertype));
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() throws Exception {
        startDevice("JMR540", CLIENTS, BLOCKED);
        RecyclerView list = logIn("wrong");
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Might be you miss something. Try Again!", message(error));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void blockingADeviceDropsItsRowAndAddsItToTheBlockList() throws Exception {
        for (String model : FAMILIES) {
            startDevice(model, CLIENTS, BLOCKED);
            RecyclerView list = logIn("secret");
            confirm(Hotspot.row(list, 1), R.id.usersrecyclerlayout_button_block, -1);
            assertEquals(model, 1, list.getAdapter().getItemCount());
            assertEquals(model, "[AA:BB:CC:00:00:03, AA:BB:CC:00:00:02]", blockedMacs().toString());
        }
    }

    @Test
    public void blockingThisPhoneIsRefused() throws Exception {
        startDevice("JMR540", "SELF," + UserAdapter.getMacAddr() + ",192.168.1.9,00:30:00", "");
        RecyclerView list = logIn("secret");
        Hotspot.row(list, 0).findViewById(R.id.usersrecyclerlayout_button_block).performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("Sorry! You Can't block yourself.", message(refusal));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(blockedMacs().isEmpty());
    }

    @Test
    public void blockedDevicesScreenListsNameMacAndBlockTime() throws Exception {
        for (String model : FAMILIES) {
            startDevice(model, CLIENTS, BLOCKED);
            RecyclerView list = openBlockedUsers();
            assertEquals(model, 1, list.getAdapter().getItemCount());
            View row = Hotspot.row(list, 0);
            assertEquals("OLD-TABLET", text(row, R.id.blockuserrecyclerlayout_textview_name));
            assertEquals("AA:BB:CC:00:00:03", text(row, R.id.blockuserrecyclerlayout_textview_address));
            assertEquals("01-12-2026 10:00:00", text(row, R.id.blockuserrecyclerlayout_textview_timr));
            assertEquals(View.GONE, BlockedUsersActivity.noUser.getVisibility());
        }
        // noUser is static and belongs to the last BlockedUsersActivity built, so its context is
        // that screen.
        BlockedUsersActivity screen = (BlockedUsersActivity) BlockedUsersActivity.noUser.getContext();
        screen.findViewById(R.id.blockeduseractivity_imageview_back).performClick();
        assertEquals(ConnectedUsersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyBlockListShowsNoUser() throws Exception {
        startDevice("M2S", CLIENTS, "");
        RecyclerView list = openBlockedUsers();
        assertEquals(null, list.getAdapter());
        assertEquals(View.VISIBLE, BlockedUsersActivity.noUser.getVisibility());
    }

    @Test
    public void unblockingOneDeviceKeepsTheOthers() throws Exception {
        for (String model : FAMILIES) {
            startDevice(model, CLIENTS, BLOCKED + ";HOME-PC,AA:BB:CC:00:00:02");
            RecyclerView list = openBlockedUsers();
            confirm(Hotspot.row(list, 0), R.id.blockusersrecyclerlayout_button_unblock, -1);
            assertEquals(model, 1, list.getAdapter().getItemCount());
            assertEquals(model, "[AA:BB:CC:00:00:02]", blockedMacs().toString());
            confirm(Hotspot.row(list, 0), R.id.blockusersrecyclerlayout_button_unblock, -1);
            assertTrue(model, blockedMacs().isEmpty());
            assertEquals(model, View.VISIBLE, BlockedUsersActivity.noUser.getVisibility());
        }
    }

    @Test
    public void aBlockOrUnblockThatFailsOnTheWayChangesNothing() throws Exception {
        for (String model : FAMILIES) {
            for (int down = 0; down < 2; down++) {
                // One device blocked first, so that the app holds a session when the next step fails.
                startDevice(model, CLIENTS, BLOCKED);
                RecyclerView list = logIn("secret");
                // The first block succeeds, so the second click happens in a session that is
                // already logged in.
                confirm(Hotspot.row(list, 1), R.id.usersrecyclerlayout_button_block, -1);
                confirm(Hotspot.row(list, 0), R.id.usersrecyclerlayout_button_block, down);
                assertEquals(model + down, "Might be you miss something. Try Again!", message(ShadowDialog.getLatestDialog()));
                assertEquals(model + down, 1, list.getAdapter().getItemCount());
                assertEquals(model + down, "[AA:BB:CC:00:00:03, AA:BB:CC:00:00:02]", blockedMacs().toString());

                // Three entries: one unblock succeeds and the next fails, so two rows and two MACs
                // are expected to remain.
                startDevice(model, CLIENTS, BLOCKED + ";HOME-PC,AA:BB:CC:00:00:02;GONE-PHONE,AA:BB:CC:00:00:09");
                list = openBlockedUsers();
                confirm(Hotspot.row(list, 0), R.id.blockusersrecyclerlayout_button_unblock, -1);
                confirm(Hotspot.row(list, 0), R.id.blockusersrecyclerlayout_button_unblock, down);
                assertEquals(model + down, "Might be you miss something. Try Again!", message(ShadowDialog.getLatestDialog()));
                assertEquals(model + down, 2, list.getAdapter().getItemCount());
                assertEquals(model + down, "[AA:BB:CC:00:00:02, AA:BB:CC:00:00:09]", blockedMacs().toString());
            }
        }
    }
}
