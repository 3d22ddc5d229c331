/*
 * Lists the devices connected to a portable router in a RecyclerView and lets the user block one
 * by adding its MAC address to the router's MAC filter through the router's local web pages,
 * fetched and posted with Jsoup. Tapping a row's block button compares that row's MAC with this
 * phone's wlan0 address, asks for confirmation, stores the target's name, MAC and row position in
 * fields, and starts GetBlockUsers. That task logs in with the saved credentials and reads the
 * router's current block list into blockUsersArrayList; on success it starts BlockUsers, which
 * writes back the old list plus the new entry and removes the row. Both tasks branch on the page's
 * devicemodel value, share the cookies map and the response fields, and mark failure by setting
 * blockUsersArrayList to null.
 */
package com.evmefen.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmefen.R;
import com.evmefen.models.BlockUsersModel;
import com.evmefen.models.ConnectedUsersModel;
import com.evmefen.utils.OkAlertDialog;
import com.evmefen.utils.SharedData;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Keeps the row data and, in fields, every value of a block operation; the two inner tasks read
 * and write these fields rather than passing values, so each task relies on what was set before it
 * started.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    Document document;
    Element element;
    String devicemodel, act, pwd;
    /**
     * Responses are reassigned step by step during a login or block sequence; only the latest one
     * matters at any point.
     */
    Connection.Response LoginResponse, logindo, blockForm;
    Document loginDoc;
    /**
     * Filled from the router page before each post that needs it, then sent back as a form field.
     */
    String RequestVerifyToken = "";
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    Connection.Response loginForm;
    /**
     * Session cookies merged from each response and sent on later requests; the login done in
     * GetBlockUsers fills this map so that BlockUsers' requests run in the same logged-in session.
     */
    HashMap<String, String> cookies = new HashMap<>();
    /**
     * Login form fields; the two model branches put different keys, and repeated runs overwrite
     * the same keys.
     */
    HashMap<String, String> loginformData = new HashMap<>();
    String urlhome = "http://jiofi.local.html/";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    String urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";
    String urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml";
    String blockedlist = "http://jiofi.local.html/mark_network.w.xml";
    /**
     * Entries already blocked on the router; null after a failed read or write, which both
     * onPostExecute methods take as the failure signal.
     */
    ArrayList<BlockUsersModel> blockUsersArrayList;
    /**
     * Name and MAC of the device to block, set by the confirmation dialog just before
     * GetBlockUsers starts.
     */
    String macAddress = "", name = "";
    ProgressDialog progressDialog;
    /**
     * Adapter position of the row to remove once the block succeeds.
     */
    int index = -1;
    ArrayList<ConnectedUsersModel> users;
    Context mContext;

    public UserAdapter(Context mContext, ArrayList<ConnectedUsersModel> users) {
        this.mContext = mContext;
        this.users = users;
        // Not cancelable: it is shown in GetBlockUsers.onPreExecute and stays up until one of the
        // tasks finishes or fails.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlayout_users, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.name.setText(users.get(position).getName());
        holder.mac.setText(users.get(position).getMac());
        holder.ip.setText(users.get(position).getIp());
        holder.time.setText(users.get(position).getLeasetime());
        holder.type.setText(users.get(position).getType());
        holder.status.setText(users.get(position).getStatus());

        //Setting usertype
        if (users.get(position).isNewUser()) {
            holder.usertype.setText("New");
        } else {
            holder.usertype.setText("Old");
        }

        holder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selfmacAddress = UserAdapter.getMacAddr();
                // Blocking is refused when the row's MAC equals this phone's wlan0 address, so the
                // user cannot cut off their own connection.
                if (!selfmacAddress.equals(users.get(position).getMac())) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mContext);
                    }
                    builder.setMessage("You really want to block this user?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // These fields carry the target to the background tasks, which
                                    // take no parameters.
                                    name = users.get(position).getName();
                                    macAddress = users.get(position).getMac();
                                    index = position;
                                    // Only the read task is started here; it starts BlockUsers
                                    // itself after the current list has been read.
                                    new GetBlockUsers().execute();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    // Same theme choice as above: the Material alert style is only passed on
                    // Lollipop and later.
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mContext);
                    }
                    builder.setMessage("Sorry! You Can't block yourself.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView name, type, status, ip, mac, time, blockButton, usertype;

        public ViewHolder(View itemView) {
            super(itemView);

            //Getting view
            name = itemView.findViewById(R.id.usersrecyclerlayout_textview_name);
            mac = itemView.findViewById(R.id.usersrecyclerlayout_textview_mac);
            ip = itemView.findViewById(R.id.usersrecyclerlayout_textview_ip);
            status = itemView.findViewById(R.id.usersrecyclerlayout_textview_status);
            type = itemView.findViewById(R.id.usersrecyclerlayout_textview_devicetype);
            time = itemView.findViewById(R.id.usersrecyclerlayout_textview_leeasetime);
            usertype = itemView.findViewById(R.id.usersrecyclerlayout_textview_usertype);
            blockButton = itemView.findViewById(R.id.usersrecyclerlayout_button_block);
        }
    }

    /**
     * Writes the block list back to the router. It expects GetBlockUsers to have filled
     * blockUsersArrayList and logged in through the cookies map.
     */
    public class BlockUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The model is read again from the home page's devicemodel field to pick the
                // request format.
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();
                if (devicemodel.equals("JMR540")) {
                    // Built as "name,mac" pairs joined by ";", e.g. existing A/m1 and B/m2 give
                    // "A,m1;B,m2" before the new entry is added.
                    String usersForBlock = "";
                    for (int i = 0; i < blockUsersArrayList.size(); i++) {
                        if (i == 0) {
                            usersForBlock += blockUsersArrayList.get(i).getName() + "," + blockUsersArrayList.get(i).getMacAddress();
                        } else {
                            usersForBlock += ";" + blockUsersArrayList.get(i).getName() + "," + blockUsersArrayList.get(i).getMacAddress();
                        }
                    }
                    // Pattern letter hh formats a 12-hour hour with no AM/PM marker.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy " + "hh:mm:ss");
                    // With existing entries the new name gets "__" plus a timestamp and the string
                    // ends with ";", e.g. "A,m1;New__<time>,m3;"; with none it is just "New,m3;".
                    if (usersForBlock.length() > 0)
                        usersForBlock += ";" + name + "__" + simpleDateFormat.format(Calendar.getInstance().getTime()) + "," + macAddress + ";";
                    else
                        usersForBlock += name + "," + macAddress + ";";

                    // The MAC settings page is fetched again to get a fresh RequestVerifyToken for
                    // the apply post.
                    loginForm = Jsoup.connect(urlMacSettings)
                            .method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .execute();
                    cookies.putAll(loginForm.cookies());
                    loginDoc = loginForm.parse();

                    // If the page has no such input, first() returns null and the attr call
                    // throws, which lands in the catch below.
                    Element VerifyToken = loginDoc.select("input[name=RequestVerifyToken]").first();
                    RequestVerifyToken = VerifyToken.attr("value");
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("RequestVerifyToken", RequestVerifyToken);
                    // The whole rule table is sent, so entries left out of usersForBlock are not
                    // part of the new table.
                    hashMap.put("MF_RULES_TABLES", usersForBlock);
                    hashMap.put("MACFILTER_ENABLE", "1");
                    hashMap.put("MACFILTER_MODE", "0");
                    blockForm = Jsoup.connect("http://jiofi.local.html/cgi-bin/en-jio/mWMAC_Apply.html")
                            .cookies(cookies)
                            .data(hashMap)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT)
                            .execute();
                    // Parsing reads the response body; the resulting string is not used.
                    blockForm.parse().toString();
                } else {
                    // The other model takes fixed slots 0–9, each with mac, sw and dsc fields,
                    // plus mode set to "1".
                    HashMap<String, String> blockUser = new HashMap<String, String>();
                    blockUser.put("mode", "1");

                    // Ten slots: existing blocked users first, then the new one, then empty entries
                    for (int i = 0; i < 10; i++) {
                        // With two blocked entries, slots 0 and 1 hold them, slot 2 the new
                        // device, and slots 3–9 are posted empty.
                        if (i < blockUsersArrayList.size()) {
                            blockUser.put("mac" + i, blockUsersArrayList.get(i).getMacAddress());
                            blockUser.put("sw" + i, "1");
                            blockUser.put("dsc" + i, blockUsersArrayList.get(i).getName());
                        } else if (i == blockUsersArrayList.size()) {
                            blockUser.put("mac" + i, macAddress);
                            blockUser.put("sw" + i, "1");
                            // Names longer than 20 characters are cut to their first 19; a name of
                            // exactly 20 is sent unchanged.
                            if (name.length() > 20) {
                                blockUser.put("dsc" + i, name.substring(0, 19));
                            } else {
                                blockUser.put("dsc" + i, name);
                            }
                        } else {
                            blockUser.put("mac" + i, "");
                            blockUser.put("sw" + i, "1");
                            blockUser.put("dsc" + i, "");
                        }
                    }

                    // The home page supplies csrf_token1, which is sent as the verification header
                    // on the next post.
                    LoginResponse = Jsoup.connect(urlhome).cookies(cookies).method(Connection.Method.GET).userAgent(USER_AGENT).execute();
                    cookies.putAll(LoginResponse.cookies());
                    String token = LoginResponse.parse().getElementById("csrf_token1").val();
                    LoginResponse = Jsoup.connect("http://jiofi.local.html/wxml/set_mac.xml")
                            .cookies(cookies)
                            .data(blockUser)
                            .method(Connection.Method.POST)
                            .header("__RequestVerificationToken", token)
                            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            .header("Connection", "keep-alive")
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .followRedirects(true)
                            .execute();

                    Log.i("STEP2", "Step post request ");
                    String response = LoginResponse.parse().toString();
                    // Offset 7 is the length of "<token>"; the token returned by the set request
                    // authorizes the apply request that follows.
                    String tok = response.substring(response.indexOf("<token>") + 7, response.indexOf("</token>")).trim();
                    // The apply call commits the slots posted above; its response is not checked.
                    blockForm = Jsoup.connect("http://jiofi.local.html/wxml/set_mac_apply.xml")
                            .header("__RequestVerificationToken", tok)
                            .header("Connection", "keep-alive")
                            .cookies(cookies)
                            .method(Connection.Method.POST)
                            .timeout(8000)
                            .followRedirects(true)
                            .execute();
                }
            } catch (Exception e) {
                // Any network or parse failure lands here and null tells onPostExecute that the
                // block was not applied.
                blockUsersArrayList = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The block wasn't applied: the user stays in the list.
            if (blockUsersArrayList == null) {
                progressDialog.dismiss();
                OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
                return;
            }
            // Removes the row by the position stored at confirmation, then redraws the whole list.
            users.remove(index);
            notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }


    /**
     * Logs in to the router and reads the MAC addresses it already blocks, then hands off to
     * BlockUsers.
     */
    public class GetBlockUsers extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog goes up before the network work and stays shown through BlockUsers as
            // well.
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A new list each run, so entries from an earlier block do not pile up.
                blockUsersArrayList = new ArrayList<>();
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();
                if (devicemodel.equals("JMR540")) {
                    // Username and password come from SharedData for the given context.
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    loginForm = Jsoup.connect(urlhome)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .followRedirects(true)
                            .execute();
                    loginDoc = loginForm.parse();
                    cookies.putAll(loginForm.cookies());
                    // The hidden token on the home page must be posted with the login form.
                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", RequestVerifyToken);
                    logindo = Jsoup.connect(urllogin)
                            .cookies(cookies)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT)
                            .execute();
                    cookies.putAll(logindo.cookies());
                    // After login the MAC settings page holds the current filter entries as script
                    // variables.
                    loginForm = Jsoup.connect(urlMacSettings)
                            .method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .execute();
                    loginDoc = loginForm.parse();
                    String rawdata = loginDoc.toString();
                    // Entries are numbered from 1, so the 16 loop passes read variables 1 to 16.
                    int blockednumber = 1;
                    for (int x = 0; x < 16; x++) {
                        // Splitting on the marker and then on quotes gives the address in [0] and
                        // the next quoted text in [2]; for `…_1 = "AA:BB"; x = "Phone"` the parts
                        // are "AA:BB", "; x = ", "Phone". A missing marker throws and fails the
                        // whole read.
                        String[] addrss = rawdata.split("wlan_paed_acl_address_" + blockednumber + " = \"")[1].split("\"");
                        // Values of two characters or fewer are taken as empty slots and skipped.
                        if (addrss[0].length() > 2) {
                            blockUsersArrayList.add(new BlockUsersModel(addrss[2], addrss[0]));
                        }
                        blockednumber++;
                    }
                } else {
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    loginForm = Jsoup.connect(urlhome)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .followRedirects(true)
                            .execute();
                    loginDoc = loginForm.parse();
                    // The model is read again here, from the home page, and overwrites the value
                    // read above.
                    devicemodel = loginDoc.getElementById("devicemodel").val();
                    cookies.putAll(loginForm.cookies());
                    LoginResponse = loginForm;
                    // The home page response is parsed again for csrf_token1, which heads the
                    // login post.
                    String token = LoginResponse.parse().getElementById("csrf_token1").val();

                    // This XML page supplies the rand value the login password hash is built from.
                    LoginResponse = Jsoup.connect(urlmarklang)
                            .method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            .header("Connection", "keep-alive")
                            .execute();

                    String data = LoginResponse.parse().toString();
                    // Offset 6 is the length of "<rand>"; the text between the tags is trimmed.
                    String rand = data.substring(data.indexOf("<rand>") + 6, data.indexOf("</rand>")).trim();
                    // The posted password is the MD5 hex of rand followed by the stored password,
                    // and rand is sent along as well.
                    String encryptedpass=EncryptData(rand+ SharedData.getPassword(mContext));
                    loginformData.put("Name", SharedData.getUsername(mContext));
                    loginformData.put("password", encryptedpass);
                    loginformData.put("rand", rand);
                    LoginResponse = Jsoup.connect(urlloginm2s)
                            .cookies(cookies)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .header("__RequestVerificationToken", token)
                            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            .header("Connection", "keep-alive")
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .execute();
                    // The login response's cookies keep the session alive for the block list
                    // request and for BlockUsers.
                    cookies.putAll(LoginResponse.cookies());
                    //End of login phase
                    LoginResponse = Jsoup.connect(blockedlist)
                            .cookies(cookies)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .execute();
                    // Piece 0 is the text before the first <mac>, so the loop starts at 1; each
                    // later piece begins with one entry's MAC.
                    String[] rawdata4 = LoginResponse.parse().toString().split("<mac>");
                    for (int i = 1; i < rawdata4.length; i++) {
                        String[] blocked = rawdata4[i].split("</mac>");
                        // Offset 9 is the length of "<comment>"; the comment text becomes the
                        // entry's name.
                        String desc = rawdata4[i].substring(rawdata4[i].indexOf("<comment>") + 9, rawdata4[i].indexOf("</comment>")).trim();
                        if (blocked[0].trim().length() > 2) {
                            // Entries whose MAC is two characters or fewer after trimming are
                            // skipped as empty.
                            blockUsersArrayList.add(new BlockUsersModel(desc,blocked[0].trim()));
                        }
                    }

                }
            } catch (Exception e) {
                System.out.println("Error " + e);
                // A block list that wasn't read whole is not written back to the device.
                blockUsersArrayList = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // BlockUsers is started only after a full read, so it always posts the list read in
            // this run.
            if (blockUsersArrayList != null) {
                new BlockUsers().execute();
            } else {
                progressDialog.dismiss();
                OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
            }
        }
    }

    /**
     * Returns the MD5 digest of the string's bytes (platform default charset) as lowercase hex, 32
     * characters.
     */
    public String EncryptData(String password) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(password.getBytes());
        byte[] passwordDigested = messageDigest.digest();
        String encryptedPassword = ConvertByte(passwordDigested);
        return encryptedPassword;
    }

    private String ConvertByte(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
            // byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }

    /**
     * Reads this device's wlan0 hardware address as colon-separated lowercase hex pairs.
     */
    public static String getMacAddr() {
        String mac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Interfaces are matched by name ignoring case; all others are skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // An interface found with no readable address yields an empty string rather
                    // than the default value.
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1) + ":");
                }
                if (res1.length() > 0) {
                    // Each pair was followed by ":", so the last one is dropped, e.g. "aa:bb:"
                    // becomes "aa:bb".
                    res1.deleteCharAt(res1.length() - 1);
                }
                mac = res1.toString();
                break;
            }
        } catch (Exception e) {
        }
        // When no wlan0 interface exists or listing interfaces throws, the fixed default string
        // set at the start is returned.
        return mac;
    }
}
