/*
 * Lists the devices blocked on a local device's web admin pages and unblocks one when the user
 * asks. Each row shows a label split on "__" and a MAC. Confirming an unblock saves the row's
 * label, MAC and position in fields, then starts GetBlockUsers, which logs in with the stored
 * credentials and reads the current block list from the device. If that read succeeds, its
 * onPostExecute starts BlockUsers, which writes the list back without the chosen MAC and then
 * removes the row. Both tasks share the cookie map, the list that was read and the progress
 * dialog, and each picks one of two page formats from a model string on the device's home page.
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

import com.evmefen.BlockedUsersActivity;
import com.evmefen.R;
import com.evmefen.models.BlockUsersModel;
import com.evmefen.utils.OkAlertDialog;
import com.evmefen.utils.SharedData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Request state lives in fields rather than locals, so a BlockUsers run depends on the cookies,
 * list and chosen MAC left by the GetBlockUsers run before it.
 */
public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.ViewHolder> {
    Context mContext;
    ArrayList<BlockUsersModel> arrayList;
    ProgressDialog progressDialog;
    Document loginDoc, document;
    Connection.Response logindo, LoginResponse, blockForm, loginForm;
    String RequestVerifyToken = "";
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    /**
     * Cookies from every response are merged here and sent on later requests. The map lasts as
     * long as the adapter, so repeated unblocks keep adding to it.
     */
    HashMap<String, String> cookies = new HashMap<String, String>();
    /**
     * Form fields for the login POST. Each run overwrites the entries that have the same keys.
     */
    HashMap<String, String> loginformData = new HashMap<String, String>();
    String urlhome = "http://jiofi.local.html/";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    String urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";
    String act, pwd;
    String devicemodel;
    String urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml";
    String blockedlist = "http://jiofi.local.html/mark_network.w.xml";
    /**
     * Block list read back from the device. Any failure sets it to null, and both onPostExecute
     * methods treat null as the failure signal.
     */
    ArrayList<BlockUsersModel> blockUsersArrayList;

    Element element;
    /**
     * MAC and label of the row the user confirmed. BlockUsers leaves out every entry whose MAC
     * equals macAddress.
     */
    String macAddress = "", name = "";
    /**
     * Adapter position to remove after a successful write. It is -1 until a row is confirmed.
     */
    int index = -1;

    public BlockedUsersAdapter(Context mContext, ArrayList<BlockUsersModel> arrayList) {
        this.mContext = mContext;
        this.arrayList = arrayList;

        // A single non-cancelable dialog serves both tasks. It is shown before the read and
        // dismissed only after the write, or after either task fails.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, add, buttonUnblock, time;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.blockuserrecyclerlayout_textview_name);
            add = itemView.findViewById(R.id.blockuserrecyclerlayout_textview_address);
            buttonUnblock = itemView.findViewById(R.id.blockusersrecyclerlayout_button_unblock);
            time = itemView.findViewById(R.id.blockuserrecyclerlayout_textview_timr);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlayout_blockedusers, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // A label like "Phone__10:30" gives name "Phone" and time "10:30". With no "__", or with
        // more than one, only the first piece is shown.
        String name[] = arrayList.get(position).getName().split("__");
        if (name.length == 2) {
            holder.name.setText(name[0]);
            holder.time.setText(name[1]);
        } else {
            holder.name.setText(name[0]);
        }
        holder.add.setText(arrayList.get(position).getMacAddress());
        holder.buttonUnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;
                // Lollipop and later get the Material alert theme; older versions use the default
                // dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }
                builder.setMessage("You really want to unblock this user?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The outer class is named here because the local array called
                                // name shadows the field.
                                BlockedUsersAdapter.this.name = arrayList.get(position).getName();
                                macAddress = arrayList.get(position).getMacAddress();
                                index = position;
                                // The selection is stored in fields before the task starts because
                                // both tasks read it from there.
                                new GetBlockUsers().execute();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class GetBlockUsers extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A new list each run keeps entries from an earlier read out of the write.
                blockUsersArrayList = new ArrayList<>();
                // The home page is fetched first only to read the model string, which picks one of
                // two login and list formats.
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();

                if (devicemodel.equals("JMR540")) {
                    act = SharedData.getUsername(mContext);
                    pwd = SharedData.getPassword(mContext);
                    loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .followRedirects(true)
                            .execute();
                    loginDoc = loginForm.parse();
                    cookies.putAll(loginForm.cookies());
                    // The page's verify token goes into the login form together with the stored
                    // username and password.
                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", RequestVerifyToken);

                    /*NOW LOGIN*/
                    logindo = Jsoup.connect(urllogin).cookies(cookies).data(loginformData)
                            .method(Connection.Method.POST)
                            .timeout(6000).userAgent(USER_AGENT)
                            .execute();
                    // The session cookies from the login reply are what let the following MAC
                    // settings request through.
                    cookies.putAll(logindo.cookies());

                    loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .execute();
                    loginDoc = loginForm.parse();

                    // The list is read from the page source as plain text, not through the DOM.
                    String pag = loginDoc.toString();
                    int blockednumber = 1;
                    // Sixteen numbered slots, 1 to 16, are read. For each slot, the text after its
                    // opening quote is split on quotes: piece 0 is the address and piece 2 is the
                    // next quoted value, which becomes the name. If a slot marker is missing, the
                    // [1] index throws and the catch ends the read.
                    for (int x = 0; x < 16; x++) {
                        String[] addrss = pag.split("wlan_paed_acl_address_" + blockednumber + " = \"")[1].split("\"");
                        // Slots of two characters or fewer count as empty.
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
                    devicemodel = loginDoc.getElementById("devicemodel").val();
                    cookies.putAll(loginForm.cookies());
                    LoginResponse = loginForm;
                    // This token from the login page is sent as a request header on the login
                    // POST.
                    String token = LoginResponse.parse().getElementById("csrf_token1").val();
                    LoginResponse = Jsoup.connect(urlmarklang).method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            .header("Connection", "keep-alive")
                            .execute();
                    // This response carries a random value between rand tags, which is combined
                    // with the password.
                    String response = LoginResponse.parse().toString();

                    // 6 is the length of "<rand>", so the substring starts just after the opening
                    // tag. If either tag is missing, the substring call throws and the catch ends
                    // the read.
                    String rand = response.substring(response.indexOf("<rand>") + 6, response.indexOf("</rand>")).trim();
                    // The password is not posted as it is: rand is put in front, the result is
                    // hashed by EncryptData, and rand is posted alongside.
                    String encryptedpass = EncryptData(rand + SharedData.getPassword(mContext));
                    loginformData.put("Name", SharedData.getUsername(mContext));
                    loginformData.put("password", encryptedpass);
                    loginformData.put("rand", rand);
                    LoginResponse = Jsoup.connect(urlloginm2s).cookies(cookies)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .header("__RequestVerificationToken", token)
                            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            .header("Connection", "keep-alive")
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .execute();
                    cookies.putAll(LoginResponse.cookies());

                    LoginResponse = Jsoup.connect(blockedlist).cookies(cookies)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .execute();
                    String rawdata = LoginResponse.parse().toString();
                    // Piece 0 is the text before the first mac tag, so the loop starts at 1. Each
                    // later piece holds one entry's MAC up to its closing tag, and its comment
                    // further on.
                    String[] rawdata4 = rawdata.split("<mac>");
                    for (int i = 1; i < rawdata4.length; i++) {
                        String blocked[] = rawdata4[i].split("</mac>");
                        // 9 is the length of "<comment>". The trimmed comment becomes the entry's
                        // name; a missing comment tag throws into the catch.
                        String desc = rawdata4[i].substring(rawdata4[i].indexOf("<comment>") + 9, rawdata4[i].indexOf("</comment>")).trim();
                        if (blocked[0].trim().length() > 2) {
                            blockUsersArrayList.add(new BlockUsersModel(desc, blocked[0].trim()));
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
        protected void onPostExecute(Void result) {
            // A null list means the read failed, so nothing is written and the row stays.
            if (blockUsersArrayList != null) {
                // The write starts only after the read has finished, because it rebuilds the
                // device's list from blockUsersArrayList.
                new BlockUsers().execute();
            } else {
                progressDialog.dismiss();
                OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
            }
        }
    }

    public class BlockUsers extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // No dialog call is needed here: the dialog shown by GetBlockUsers is still up.
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The model is read again so the write uses the same format as the read.
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();
                if (devicemodel.equals("JMR540")) {
                    // Kept entries are joined as name,mac pairs ending in ";", for example
                    // "Phone,M1;Tablet,M2;". Skipping the entry that matches macAddress is what
                    // unblocks it.
                    String blockUsers = "";
                    for (int i = 0; i < blockUsersArrayList.size(); i++) {
                        if (!blockUsersArrayList.get(i).getMacAddress().equals(macAddress)) {
                            blockUsers = blockUsers + blockUsersArrayList.get(i).getName() + "," + blockUsersArrayList.get(i).getMacAddress() + ";";
                        }
                    }
                    // The settings page is fetched again for a new verify token, reusing the
                    // session cookies from the read.
                    loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .execute();
                    cookies.putAll(loginForm.cookies());
                    loginDoc = loginForm.parse();
                    Element verifyToken = loginDoc.select("input[name=RequestVerifyToken]").first();
                    RequestVerifyToken = verifyToken.attr("value");

                    HashMap<String, String> data1 = new HashMap<String, String>();
                    data1.put("RequestVerifyToken", RequestVerifyToken);
                    // The whole rule table is sent in this one field, so the device's list becomes
                    // exactly the kept entries.
                    data1.put("MF_RULES_TABLES", blockUsers);
                    data1.put("MACFILTER_ENABLE", "1");
                    data1.put("MACFILTER_MODE", "0");
                    blockForm = Jsoup.connect("http://jiofi.local.html/cgi-bin/en-jio/mWMAC_Apply.html")
                            .cookies(cookies)
                            .data(data1)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT)
                            .execute();
                    blockForm.parse().toString();
                } else {
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Ten slots, mac0 to mac9, are built. Slots past the end of the list are sent
                    // blank, with sw set to 1.
                    for (int i = 0; i < 10; i++) {
                        if (i == 0) {
                            // mode is set from the list size before the removal: 1 when the read
                            // found more than one entry, 0 otherwise.
                            if (blockUsersArrayList.size() > 1)
                                data.put("mode", "1");
                            else
                                data.put("mode", "0");
                        }
                        if (i < blockUsersArrayList.size()) {
                            // The slot that holds the chosen MAC gets no keys at all, so it is
                            // left out of the posted form.
                            if (!blockUsersArrayList.get(i).getMacAddress().equals(macAddress)) {
                                data.put("mac" + i, blockUsersArrayList.get(i).getMacAddress());
                                data.put("sw" + i, "1");
                                data.put("dsc" + i, blockUsersArrayList.get(i).getName());
                            }
                        } else {
                            data.put("mac" + i, "");
                            data.put("sw" + i, "1");
                            data.put("dsc" + i, "");
                        }
                    }
                    // The home page is fetched again for a current csrf_token1, which is sent as
                    // the header on the save request.
                    LoginResponse = Jsoup.connect(urlhome).cookies(cookies).method(Connection.Method.GET).userAgent(USER_AGENT).execute();
                    cookies.putAll(LoginResponse.cookies());
                    String token = LoginResponse.parse().getElementById("csrf_token1").val();

                    LoginResponse = Jsoup.connect("http://jiofi.local.html/wxml/set_mac.xml").cookies(cookies).data(data).method(Connection.Method.POST).header("__RequestVerificationToken", token).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").header("Connection", "keep-alive").userAgent(USER_AGENT).timeout(6000).followRedirects(true).execute();
                    Log.i("STEP2", "Step post request ");
                    String response = LoginResponse.parse().toString();
                    // 7 is the length of "<token>". The token in the save reply is needed as the
                    // header on the apply request that follows.
                    String tok = response.substring(response.indexOf("<token>") + 7, response.indexOf("</token>")).trim();

                    // This second POST applies what set_mac saved. Its reply is not read.
                    LoginResponse = Jsoup.connect("http://jiofi.local.html/wxml/set_mac_apply.xml").header("__RequestVerificationToken", tok).header("Connection", "keep-alive").cookies(cookies).method(Connection.Method.POST).timeout(8000).followRedirects(true).execute();
                }
            } catch (Exception e) {
                // Setting the list to null tells onPostExecute that the write did not go through.
                blockUsersArrayList = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The unblock wasn't applied: the device stays in the list.
            if (blockUsersArrayList == null) {
                progressDialog.dismiss();
                OkAlertDialog.showAlertDialog(mContext, "Might be you miss something. Try Again!");
                return;
            }
            // The row at the position stored on confirmation is removed only after the write
            // finished without an exception.
            arrayList.remove(index);
            notifyDataSetChanged();
            progressDialog.dismiss();
            // The activity's static empty-list view is shown once the last row is gone.
            if (arrayList.size() > 0) {
                BlockedUsersActivity.noUser.setVisibility(View.GONE);
            } else {
                BlockedUsersActivity.noUser.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the MD5 of the string's bytes, using the platform default charset, as 32 lowercase
     * hex characters.
     */
    public String EncryptData(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes());
        byte[] digest = md.digest();
        return ConvertByte(digest);
    }

    private String ConvertByte(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte aData : data)
            hexString.append(Integer.toString((aData & 0xff) + 0x100, 16).substring(1));
        return hexString.toString();
    }

}
