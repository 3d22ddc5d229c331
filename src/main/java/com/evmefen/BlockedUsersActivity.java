/*
 * Shows the devices blocked on a local JioFi router. onCreate binds the views and starts
 * GetBlockUsers, which works off the main thread. That task reads the router's device model, logs
 * in with the stored username and password by one of two model-specific flows, then parses the
 * blocked MAC addresses and their descriptions into BlockUsersModel entries. onPostExecute shows
 * the list, the "no user" text, or an alert. Session cookies build up in one shared map across the
 * requests of a flow, so the requests must run in the order written.
 */
package com.evmefen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.evmefen.adapter.BlockedUsersAdapter;
import com.evmefen.models.BlockUsersModel;
import com.evmefen.utils.OkAlertDialog;
import com.evmefen.utils.SharedData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BlockedUsersActivity extends AppCompatActivity {

    RelativeLayout back;
    /**
     * Static fields, so noUser holds the view of the most recently created instance; onCreate
     * assigns it before the task can touch it.
     */
    public static TextView noUser, blockedUsers;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Null after a failed load and empty when the router lists no blocked devices; onPostExecute
     * tells these two cases apart.
     */
    ArrayList<BlockUsersModel> blockUsersArrayList;
    Element VerifyToken, element;
    String RequestVerifyToken = "";
    Document portal;
    String devicemodel;
    Connection.Response LoginResponse;
    Timer mTimer;
    String act, pwd;
    String SSID = "JioFi3_1A234B";
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    String WPA_PSK_KEY = "YOUR_WPA_PSK_KEY";
    Document document, loginDoc, loginDone;
    Context mContext = this;
    AdView adBannerView;
    /**
     * Collects cookies from each response, and later responses overwrite same-named entries, so
     * each request carries the session set up by the requests before it.
     */
    HashMap<String, String> cookies = new HashMap<>();
    SharedPreferences defaultpass = null;
    Connection.Response logindo, loginForm;
    Handler handler = new Handler();
    /**
     * Shared by both login flows, which put different keys: act/pwd/RequestVerifyToken or
     * Name/password/rand.
     */
    HashMap<String, String> loginformData = new HashMap<>();
    String modifiedkey = "1234abcd";
    SharedPreferences storage = null;
    String urlapplyconfig = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config_Apply.html";
    String urlcommon = "http://jiofi.local.html/js/common.js";
    String urlhome = "http://jiofi.local.html/";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    String urlloginquery = "http://jiofi.local.html/cgi-bin/en-jio/login_Query.html";
    String urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";
    String urlvalidate = "http://jiofi.local.html/js/validate.js";
    String urlwificonfig = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config.html";
    String urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml";
    String blockedlist = "http://jiofi.local.html/mark_network.w.xml";

    HashMap<String, String> wificonfigformData = new HashMap<>();
    Handler mHandler;
    private boolean mGameIsInProgress;
    private static final long TIMER_LENGTH_MILLISECONDS = 60000;
    private long mTimerMilliseconds;
    private InterstitialAd mInterstitialAd;
    private CountDownTimer mCountDownTimer;
    boolean isTimeRefresh = false;
    boolean isAppInBackground = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);

        //AdMob Banner

        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        back = findViewById(R.id.blockeduseractivity_imageview_back);
        recyclerView = findViewById(R.id.blockeduseractivity_recyclerview);
        noUser = findViewById(R.id.blockeduseractivity_textview_nouser);

        // The layout manager must be set before the adapter is attached, or the list is never laid
        // out.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        onBackClick();
        // The Jsoup calls do network I/O, so they run in the AsyncTask; on the main thread Android
        // would throw NetworkOnMainThreadException.
        new GetBlockUsers().execute();


    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Routes the on-screen back button through the overridden onBackPressed, so both paths open
     * the same screen.
     */
    public void onBackClick() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockedUsersActivity.this.onBackPressed();
            }
        });
    }

    private class GetBlockUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {


                // A fresh list on each run, which also clears the null left by an earlier failure.
                blockUsersArrayList = new ArrayList<>();
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();
                // If the page has no devicemodel element, element is null and val() throws, so the
                // catch block ends with the failure alert.
                if (devicemodel.equals("JMR540")) {
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    // This first GET supplies the session cookies and the RequestVerifyToken that
                    // the login POST must send back.
                    loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET).userAgent(USER_AGENT).timeout(6000).followRedirects(true).execute();
                    loginDoc = loginForm.parse();
                    cookies.putAll(loginForm.cookies());
                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", RequestVerifyToken);
                    logindo = Jsoup.connect(urllogin).cookies(cookies).data(loginformData).method(Connection.Method.POST).timeout(6000).userAgent(USER_AGENT).execute();
                    cookies.putAll(logindo.cookies());
                    loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET).cookies(cookies).userAgent(USER_AGENT).timeout(6000).execute();
                    loginDoc = loginForm.parse();

                    // Slots 1 to 16 are read from the page source. The marker ends in ` = "`, so
                    // slot 1 cannot match slot 10. Example: `address_1 = "AA:BB"; d = "Phone";`
                    // splits on quotes into ["AA:BB", "; d = ", "Phone", ...], giving address
                    // AA:BB and description Phone. If any slot's marker is missing, index [1] is
                    // out of range and the whole list becomes null.
                    String rawdata = loginDoc.toString();
                    int blockednumber = 1;
                    for (int x = 0; x < 16; x++) {
                        String[] addrss = rawdata.split("wlan_paed_acl_address_" + blockednumber + " = \"")[1].split("\"");
                        // Values of two characters or fewer are treated as empty slots and
                        // skipped.
                        if (addrss[0].length() > 2) {
                            blockUsersArrayList.add(new BlockUsersModel(addrss[2], addrss[0]));
                        }
                        blockednumber++;
                    }
                } else {
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET).userAgent(USER_AGENT).timeout(6000).followRedirects(true).execute();
                    loginDoc = loginForm.parse();
                    devicemodel = loginDoc.getElementById("devicemodel").val();
                    cookies.putAll(loginForm.cookies());
                    LoginResponse = loginForm;
                    // The csrf_token1 value from the home page is sent as the
                    // __RequestVerificationToken header of the login POST.
                    Element csrfToken = LoginResponse.parse().getElementById("csrf_token1");
                    String token = csrfToken.val();
                    LoginResponse = Jsoup.connect(urlmarklang).method(Connection.Method.GET).cookies(cookies).userAgent(USER_AGENT).followRedirects(true).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").header("Connection", "keep-alive").execute();
                    String rawdata = LoginResponse.parse().toString();
                    // The +6 skips the six characters of "<rand>". If the tag is absent, indexOf
                    // returns -1, substring throws, and the run fails into the catch block.
                    String rand = rawdata.substring(rawdata.indexOf("<rand>") + 6, rawdata.indexOf("</rand>")).trim();
                    // The password is sent as the MD5 hex of rand followed by the stored password,
                    // so the plain password is not posted.
                    String encryptedpass = EncryptData(rand + SharedData.getPassword(mContext));
                    loginformData.put("Name", SharedData.getUsername(mContext));
                    loginformData.put("password", encryptedpass);
                    loginformData.put("rand", rand);
                    LoginResponse = Jsoup.connect(urlloginm2s).cookies(cookies).data(loginformData).method(Connection.Method.POST).header("__RequestVerificationToken", token).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").header("Connection", "keep-alive").userAgent(USER_AGENT).followRedirects(true).execute();
                    cookies.putAll(LoginResponse.cookies());
                    LoginResponse = Jsoup.connect(blockedlist).cookies(cookies).method(Connection.Method.GET).userAgent(USER_AGENT).execute();
                    // Element 0 is the text before the first <mac> tag, so the loop starts at 1.
                    String[] rawdata4 = LoginResponse.parse().toString().split("<mac>");
                    for (int i = 1; i < rawdata4.length; i++)                   //Block Users
                    {
                        String[] blocked = rawdata4[i].split("</mac>");
                        // The +9 skips "<comment>"; the comment must lie in the same chunk, after
                        // this MAC and before the next <mac> tag.
                        String desc = rawdata4[i].substring(rawdata4[i].indexOf("<comment>") + 9, rawdata4[i].indexOf("</comment>")).trim();
                        if (blocked[0].trim().length() > 2) {
                            blockUsersArrayList.add(new BlockUsersModel(desc, blocked[0].trim()));
                        }

                    }
                }


            } catch (Exception e) {
                // Any failure in either flow, such as a timeout, a missing element or a parse
                // error, ends here and nulls the list.
                System.out.println("Error " + e);
                blockUsersArrayList = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Null means an error alert, a non-empty list fills the RecyclerView, and an empty
            // list shows only the noUser text.
            if (blockUsersArrayList == null) {
                OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
            } else if (blockUsersArrayList.size() > 0) {
                noUser.setVisibility(View.GONE);
                adapter = new BlockedUsersAdapter(mContext, blockUsersArrayList);
                recyclerView.setAdapter(adapter);
            } else {
                noUser.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset, as 32
     * lowercase hex characters.
     */
    public static String EncryptData(String data) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(data.getBytes());
        return ConvertByte(m.digest());
    }

    private static String ConvertByte(byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (byte bytes : data) {
            // Masking gives 0 to 255, and adding 0x100 forces three hex digits, so dropping the
            // first keeps a zero-padded pair. For example, byte 5 gives 0x105, "105", then "05";
            // byte -1 gives 0x1ff, "1ff", then "ff".
            sb.append(Integer.toString((bytes & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // Back always opens ConnectedUsersActivity, and finish removes this screen so it is not
        // left on the stack.
        Intent i = new Intent(mContext, ConnectedUsersActivity.class);
        startActivity(i);
        finish();
    }
}
