/*
 * Asks for the hotspot's admin credentials in a dialog, then reads the device's client list in the
 * background and shows it sorted by name. Each connected client becomes a ConnectedUsersModel with
 * its remaining lease time, device type and new-user flag. onCreate opens the dialog, and its
 * login button saves the credentials through SharedData and starts a LoginUsers task. That task's
 * doInBackground fills the activity's fields and userArrayList, and its onPostExecute, on the main
 * thread, closes the dialog when clients were found and installs a UserAdapter. The page is probed
 * for a model value first: one model needs a cookie-and-token login, and any other exposes an XML
 * client list without one.
 */
package com.evmefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evmefen.adapter.UserAdapter;
import com.evmefen.models.ConnectedUsersModel;
import com.evmefen.utils.OkAlertDialog;
import com.evmefen.utils.SharedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Logs in to the hotspot through the login dialog and lists the connected devices. The client
 * notices and BlockedUsersActivity's back lead here.
 */
public class ConnectedUsersActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Rebuilt at the start of every LoginUsers run, filled on the background thread and read in
     * onPostExecute once doInBackground has returned.
     */
    ArrayList<ConnectedUsersModel> userArrayList;
    /**
     * Scratch buffer of field values for the client being parsed; in the cookie-login branch it is
     * reallocated after each completed client.
     */
    String[] userdetails;
    Element element;
    String RequestVerifyToken = "";
    String devicemodel;
    Connection.Response LoginResponse;
    String act, pwd;
    /**
     * Browser-style user agent sent with the login, client-list and XML requests; the first model
     * probe is sent without it.
     */
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    Document document, loginDoc;
    Context mContext = this;
    Activity activity = this;
    /**
     * Cookies from the home page and the login response, merged by name with putAll and sent with
     * the login POST and the client-list GET. The map lives as long as the activity, so a second
     * attempt adds to the first attempt's cookies.
     */
    HashMap<String, String> cookies = new HashMap<>();
    Dialog loginDialog;
    Connection.Response logindo, loginForm;
    /**
     * Form fields for the login POST; put replaces the act, pwd and token values on each attempt.
     */
    HashMap<String, String> loginformData = new HashMap<>();
    String urlhome = "http://jiofi.local.html/";
    String urllan = "http://jiofi.local.html/st_lan.w.xml";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    String urluserconnected = "http://jiofi.local.html/cgi-bin/en-jio/mConnected_Devices.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_users);
        recyclerView = findViewById(R.id.connectedusersactivity_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        findViewById(R.id.connectedusersactivity_button_blockedusers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, BlockedUsersActivity.class));
            }
        });
        // The dialog opens on every creation, and the list has no adapter until a login task
        // finishes.
        loginDialog();
    }

    public void loginDialog() {
        loginDialog = new Dialog(mContext);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setCancelable(true);
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText username = loginDialog.findViewById(R.id.logindialog_edittext_username);
        final EditText password = loginDialog.findViewById(R.id.logindialog_edittext_password);
        final Button login = loginDialog.findViewById(R.id.logindialog_button_login);
        Button cancel = loginDialog.findViewById(R.id.logindialog_button_cancel);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials go to SharedData before the task starts because doInBackground reads
                // them back from there, not from the text fields.
                SharedData.setUsername(username.getText().toString(), mContext);
                SharedData.setPassword(password.getText().toString(), mContext);
                // A new task is made per click because an AsyncTask instance can be executed only
                // once; repeated clicks can run several tasks over the same fields.
                new LoginUsers().execute();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only closes the dialog; no task runs, so the list stays empty.
                loginDialog.dismiss();


            }
        });

        loginDialog.show();
    }

    public void errorDialog() {
        OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
    }

    /**
     * Fetches and parses the client list off the main thread. Its results travel through the
     * activity's fields, since the task's result type is Void.
     */
    private class LoginUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Created first so that onPostExecute has a list to check, sort and show even when
                // a request below throws.
                userArrayList = new ArrayList<>();
                // The value of the element with id devicemodel decides which protocol follows. If
                // the element is missing, element is null, the next call throws, and the catch
                // shows the error dialog.
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();
                if (devicemodel.equals("JMR540")) {
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    // Login takes three requests. A GET of the home page supplies its cookies and
                    // the hidden RequestVerifyToken value. A POST then sends act, pwd and that
                    // token with those cookies, and a final GET fetches the connected-devices page
                    // with the merged cookies.
                    loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET).userAgent(USER_AGENT).timeout(6000).followRedirects(true).execute();
                    loginDoc = loginForm.parse();
                    cookies.putAll(loginForm.cookies());
                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", RequestVerifyToken);
                    logindo = Jsoup.connect(urllogin).cookies(cookies).data(loginformData).method(Connection.Method.POST).timeout(6000).userAgent(USER_AGENT).execute();
                    cookies.putAll(logindo.cookies());
                    loginForm = Jsoup.connect(urluserconnected).method(Connection.Method.GET).cookies(cookies).userAgent(USER_AGENT).timeout(6000).execute();
                    loginDoc = loginForm.parse();

                    // The client data is read as plain text: everything after the first occurrence
                    // of Array up to the next semicolon, split on commas. A page without Array
                    // makes index 1 out of bounds, and the catch turns that into the error dialog.
                    String[] data = loginDoc.toString().split("Array")[1].split(";")[0].split(",");
                    userdetails = new String[data.length];
                    int k = 0;

                    // Each comma piece yields one value: the fourth part when split on double
                    // quotes, which is the text between its second pair of quotes. Values collect
                    // in userdetails from index k until one equals Connected. That value closes a
                    // client whose name, MAC, IP, elapsed time and status sit in slots 0 to 4.
                    for (int i = 0; i < data.length; i++) {

                        userdetails[k] = data[i].split("\"")[3];
                        k = k + 1;


                        if (data[i].split("\"")[3].equals("Connected")) {
                            ConnectedUsersModel userModel = new ConnectedUsersModel();
                            userModel.setName(userdetails[0]);
                            userModel.setMac(userdetails[1]);
                            userModel.setIp(userdetails[2]);


                            // Remaining lease is 12 hours minus the elapsed HH:MM:SS in slot 3,
                            // split back into hours, minutes and seconds. Example: 01:30:00 is
                            // 5400 s, and 43200 - 5400 = 37800; then ss = 0, 37800 / 60 = 630, mm
                            // = 30, hh = 10, shown as 10:30:00. Slot 3 needs two-digit fields at
                            // positions 0, 3 and 6, or substring or parseInt throws into the
                            // catch.
                            int hour = Integer.parseInt(userdetails[3].substring(0, 2)) * 60 * 60;
                            int min = Integer.parseInt(userdetails[3].substring(3, 5)) * 60;
                            int secs = Integer.parseInt(userdetails[3].substring(6, 8));
                            int timer = (12 * 60 * 60) - (hour + min + secs);
                            int ss = timer % 60;
                            timer = timer / 60;
                            int mm = timer % 60;
                            int hh = timer / 60;

                            // Each part gets a leading zero below 10 so the string keeps the
                            // HH:MM:SS shape.
                            String seconds = "", minutes = "", hours = "";
                            if (hh < 10) {
                                hours = "0" + hh;
                            } else {
                                hours = hh + "";
                            }

                            if (mm < 10) {
                                minutes = "0" + mm;
                            } else {
                                minutes = mm + "";
                            }
                            if (ss < 10) {
                                seconds = "0" + ss;
                            } else {
                                seconds = ss + "";
                            }
                            userModel.setLeasetime(hours + ":" + minutes + ":" + seconds);


                            userModel.setStatus(userdetails[4]);

                            // A name containing -PC counts as a desktop; any other name is
                            // Mobile/Tab.
                            if (userdetails[0].contains("-PC")) {
                                userModel.setType("Desktop");
                            } else {
                                userModel.setType("Mobile/Tab");
                            }
                            // A client is flagged new only when the remaining lease is under four
                            // minutes (hh 0, mm 0 to 3). For example, 00:02:00 is new, while
                            // 00:04:00 and 01:00:00 are not.
                            if (hh == 0) {
                                if (mm <= 3) {
                                    userModel.setNewUser(true);
                                } else {
                                    userModel.setNewUser(false);
                                }
                            } else {
                                userModel.setNewUser(false);
                            }

                            // After a closed client the buffer is replaced and k restarts at 0, so
                            // the next client's values start again at slot 0.
                            userArrayList.add(userModel);
                            userdetails = new String[data.length];
                            k = 0;

                        }


                    }
                } else {
                    // Any other model: one GET of the LAN XML, with no cookies and no login.
                    LoginResponse = Jsoup.connect(urllan).method(Connection.Method.GET).userAgent(USER_AGENT).execute();
                    // Splitting the serialized document on <user> leaves the text before the first
                    // user at index 0. Clients are therefore indices 1 to length - 1, and the
                    // buffer holds five slots per client.
                    String[] rawdata1 = LoginResponse.parse().toString().split("<user>");
                    userdetails = new String[(rawdata1.length - 1) * 5];
                    for (int i = 1; i < rawdata1.length; i++) {

                        // Each field is the trimmed text between the first occurrence of its
                        // opening tag, advanced by the offset shown, and its closing tag within
                        // this user's piece. A missing closing tag gives index -1, and the
                        // resulting substring exception ends the whole parse in the catch.
                        String name = rawdata1[i].substring(rawdata1[i].indexOf("<name>") + 6, rawdata1[i].indexOf("</name>")).trim();
                        String ip = rawdata1[i].substring(rawdata1[i].indexOf("<ip>") + 5, rawdata1[i].indexOf("</ip>")).trim();
                        String mac = rawdata1[i].substring(rawdata1[i].indexOf("<mac>") + 6, rawdata1[i].indexOf("</mac>")).trim();
                        String time = rawdata1[i].substring(rawdata1[i].indexOf("time>") + 6, rawdata1[i].indexOf("</leased_time>")).trim();
                        String status = rawdata1[i].substring(rawdata1[i].indexOf("<status>") + 9, rawdata1[i].indexOf("</status>")).trim();
                        userdetails[(i - 1) * 5] = name.trim();
                        userdetails[(i - 1) * 5 + 1] = mac.trim();
                        userdetails[(i - 1) * 5 + 2] = ip.trim();
                        userdetails[(i - 1) * 5 + 3] = time.trim();
                        userdetails[(i - 1) * 5 + 4] = status.trim();
                        ConnectedUsersModel userModel = new ConnectedUsersModel();
                        userModel.setName(name);
                        userModel.setMac(mac);
                        userModel.setIp(ip);


                        // Same arithmetic as the other branch, but against 8 hours. Example:
                        // elapsed 00:10:00 is 600 s, 28800 - 600 = 28200, ss = 0, mm = 50, hh = 7,
                        // shown as 07:50:00.
                        int hour = Integer.parseInt(time.substring(0, 2)) * 60 * 60;
                        int min = Integer.parseInt(time.substring(3, 5)) * 60;
                        int secs = Integer.parseInt(time.substring(6, 8));
                        int timer = (8 * 60 * 60) - (hour + min + secs);
                        int ss = timer % 60;
                        timer = timer / 60;
                        int mm = timer % 60;
                        int hh = timer / 60;

                        String seconds = "", minutes = "";
                        if (mm < 10) {
                            minutes = "0" + mm;
                        } else {
                            minutes = mm + "";
                        }
                        if (ss < 10) {
                            seconds = "0" + ss;
                        } else {
                            seconds = ss + "";
                        }
                        // Hours print as a 0 followed by hh, which stays two digits while hh is 0
                        // to 9; with 8 hours as the total, a non-negative remainder keeps hh at
                        // most 8.
                        userModel.setLeasetime("0" + hh + ":" + minutes + ":" + seconds);
                        userModel.setStatus(status);

                        if (name.contains("-PC")) {
                            userModel.setType("Desktop");
                        } else {
                            userModel.setType("Mobile/Tab");
                        }
                        if (hh == 0) {
                            if (mm <= 3) {
                                userModel.setNewUser(true);
                            } else {
                                userModel.setNewUser(false);
                            }
                        } else {
                            userModel.setNewUser(false);
                        }
                        // Unlike the other branch, every user element becomes a row whatever its
                        // status.
                        userArrayList.add(userModel);
                    }
                }


            } catch (Exception e) {

                // Any failure in either branch, whether network, a missing element or parsing,
                // ends the run here. The dialog is posted to the main thread because
                // doInBackground runs off it. Clients added before the failure stay in the list.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog();
                    }
                });
                System.out.println("Error " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The login dialog closes only when at least one client was parsed; after a failure or
            // an empty result it stays open for another try.
            if (userArrayList.size() > 0) {
                loginDialog.dismiss();
            }
            // Sorting happens on the main thread, after all background writes to the list are
            // done.
            Collections.sort(userArrayList, ConnectedUsersModel.ConnectedUsersComparator);
            adapter = new UserAdapter(mContext, userArrayList);
            recyclerView.setAdapter(adapter);
        }
    }
}
