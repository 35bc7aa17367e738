/*
 * Lists the Twitter recipients stored in the local database and opens a form dialog to add a new
 * one or edit a tapped one. onCreate creates its own ClassDatabase, sets the titles and the add
 * and back icons, and fills the list. set_items_to_list sets an adapter and a click handler only
 * when at least one user exists. showDialogTwitterUser loads the user for a positive ID or starts
 * from a blank one. On OK it inserts or updates that user and reloads the list, then asks
 * ActivityMain to reload its Twitter users if that activity is the stored app context.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityTwitterlUsers extends ListActivity {
    ClassDatabase controller = null;
    Resources res;
    Context context;
    String the_idx;
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        ClassLocale.initLanguage(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_people);
        controller=new ClassDatabase(this);
        res = getResources();
        // Uses the application context, not this activity.
        context=getApplicationContext();


        TextView listText = (TextView) findViewById(R.id.TV_listTitle);
        TextView TV_windowTitle=(TextView)findViewById(R.id.TV_windowTitle);
        TV_windowTitle.setText(res.getString(R.string.people_window_title));
        // The list title uses the email recipients string resource.
        listText.setText(res.getString(R.string.email_recipients_list_title));

        ImageView IV_add=(ImageView)findViewById(R.id.imageView1);
        IV_add.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                showAddForm();}
        });
        set_items_to_list();
        ImageView IV_back=(ImageView)findViewById(R.id.IV_back);
        IV_back.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
        }
    });

    }
    public void set_items_to_list()
    {
        ListView LW =getListView();
        // Clears the old adapter first. If the query returns no users, the list is left empty with
        // no adapter.
        LW.setAdapter(null);
        ArrayList<ClassTwitterUser> Twitterusers=controller.getAllTwitterUsers(-1);
        if(Twitterusers.size()>0) {

            ListAdapterTwitter_users adapter = new ListAdapterTwitter_users(this, Twitterusers);
            if (Twitterusers.size() != 0) {
                LW.setAdapter(adapter);
                LW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                        ListView LW = getListView();
                        // The cast relies on the adapter returning ClassTwitterUser objects for
                        // each position.
                        ClassTwitterUser item = (ClassTwitterUser) LW.getItemAtPosition(position);
                        // Opens the edit form for the tapped user. An ID that is not positive
                        // would open a blank form instead.
                        showDialogTwitterUser(item.ID);
                    }
                });

            }
        }
    }
    public void showAddForm(){
        // -1 is not positive, so the dialog starts blank and OK inserts a new user.
        showDialogTwitterUser(-1);
    }
    public void showDialogTwitterUser(int ID) {
        // Blank defaults: ID -1, empty names, receive 1 and send 0, so a new user opens with
        // receive checked and send unchecked.
        ClassTwitterUser user=new ClassTwitterUser(-1,"","",1,0);
        // Only positive IDs are loaded from the database, so 0 or -1 keep the blank user.
        if(ID>0)user=controller.getOneTwitterUser(ID);
        final int the_id=ID;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_twitter_user_form);
        // A tap outside does not close the form, which closes only through the OK or back icon.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText ET_phoneNumber=(EditText)dialog.findViewById(R.id.ET_phoneNumber);
        final EditText ET_name=(EditText)dialog.findViewById(R.id.ET_name);
        final CheckBox CB_receive=(CheckBox) dialog.findViewById(R.id.CB_receive);
        final CheckBox CB_send=(CheckBox) dialog.findViewById(R.id.CB_send);
        // This field is named for a phone number but holds the user's Twitter name. Prefixing ""
        // turns the value into a String.
        ET_phoneNumber.setText("" + user.twitterName);
        ET_name.setText(user.friendlyName);
        CB_receive.setChecked(user.receive==1);

        CB_send.setChecked(user.send==1);


        ImageView IV_OK=(ImageView)dialog.findViewById(R.id.IV_OK);
        ImageView IV_back=(ImageView)dialog.findViewById(R.id.IV_back);
        IV_back.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });




        IV_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed. If it is empty, a toast is shown and the dialog stays open.
                String name=ET_phoneNumber.getText().toString().trim();
                if(name.length()==0)PublicVoids.showToast(ActivityTwitterlUsers.this,res.getString(R.string.terminal_enter_command));
                else{
                    int receive=0;int send=0;
                    if(CB_receive.isChecked())receive=1;
                    if(CB_send.isChecked())send=1;

                    // The friendly name is also trimmed, and each checkbox is stored as 1 when
                    // checked and 0 otherwise.
                    ClassTwitterUser userTwitter=new ClassTwitterUser(the_id,name,ET_name.getText().toString().trim(),receive,send);

                    // Example: from the add icon the_id is -1, so insertTwitterUser runs, while a
                    // tapped user with ID 7 is updated.
                    if(the_id>0)controller.updateTwitteruser(userTwitter);
                    else controller.insertTwitterUser(userTwitter);
                    // Reloads the list before the dialog closes so the saved user shows at once.
                    set_items_to_list();//reload panel list
                    PublicVoids.hideKeyboard(ActivityTwitterlUsers.this,ET_phoneNumber);

                    dialog.dismiss();
                    // Notifies ActivityMain only when the static appContext is actually an
                    // ActivityMain instance.
                    if(ActivityMain.appContext instanceof ActivityMain)((ActivityMain)ActivityMain.appContext).reloadUsersTwitter();
                }
            }
        });
        dialog.show();
    }
}
