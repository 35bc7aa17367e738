/*
 * Shows the stored Twitter messages in a list, newest first, and lets the user delete them all
 * after a yes/no confirmation. onCreate sets the titles and the clear and back icons, looks up
 * LV_sms and then fills the list. The list is rebuilt by set_items_to_list, which is called from
 * onCreate, onResume and a confirmed delete. It reads every message through the database
 * controller shared with ActivityMain, sorts the messages with Message_Comparator and sets a new
 * adapter. LV_sms must be found before set_items_to_list runs, so onCreate looks it up before the
 * first fill.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityTwitterlHistory extends Activity {
    Resources res;
    //Database
    ClassDatabaseTwitter controllerTwitter = null;
    //layout
    ListView LV_sms;
    /**
     * Sorts by date in descending order, so the newest message is listed first. Equal dates return
     * 0 and keep their stored order.
     */
    public static Comparator<ClassTwitterInfo> Message_Comparator
            = new Comparator<ClassTwitterInfo>() {
        public int compare(ClassTwitterInfo m1, ClassTwitterInfo m2) {
            // Example: m1.date 5 and m2.date 9 return 1, so m1 is placed after m2 and the newer
            // message comes first.
            if (m1.date < m2.date) return 1;
            else if (m1.date > m2.date) return -1;
            else return 0;
        }

    };
    /**
     * Static, so it points at the most recently created instance of this activity.
     */
    public static Context context;
    public void deleteAllMessages(){
        // Asks only when the list has rows, so with an empty list the clear icon does nothing.
        if (LV_sms.getCount() > 0) {
            String title = getResources().getString(R.string.fragment_sms_delete_all_intro);
            new ClassSelectorYesNo(this,title,new ClassSelectorYesNo.YesNoSelectorCallbackInterface() {
                @Override
                public void onSelect(int selectedID) {
                    // Only the OK selection deletes, and any other selection leaves the stored
                    // messages untouched.
                    if(selectedID==ClassSelectorYesNo.ID_OK) {
                        controllerTwitter.deleteAllTwitterMessages();
                        // Rebuilds the list so the deleted rows disappear right away.
                        set_items_to_list();
                    }
                }
            });
        }
    }
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Applies the app's language setting again after a configuration change.
        ClassLocale.initLanguage(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reuses the email history layout, so the view ids below come from that layout.
        setContentView(R.layout.activity_email_history);
        res=getResources();
        // Reuses ActivityMain's static controller instead of opening its own database helper.
        controllerTwitter=ActivityMain.controllerTwitter;
        context=this;



        TextView TV_windowTitle=(TextView)findViewById(R.id.TV_windowTitle);
        TV_windowTitle.setText(res.getString(R.string.twitter_history_window_title));

        TextView TV_smsListTitle=(TextView)findViewById(R.id.TV_smsListTitle);
        TV_smsListTitle.setText(res.getString(R.string.twitter_history_list_title));


        ImageView IV_clear_sms=(ImageView)findViewById(R.id.IV_clear_sms);
        IV_clear_sms.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_clear_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               deleteAllMessages();
            }
        });
        //fill list with items
        LV_sms = (ListView) findViewById(R.id.LV_smsList);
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

    @Override
    public void onResume(){
        // Refreshes on each resume so messages stored while the activity was paused appear. On
        // first start this runs right after the fill in onCreate.
        set_items_to_list();
        super.onResume();
    }

    public void set_items_to_list() {
        LV_sms.setAdapter(null);
        // The -1 argument is passed through as given, and the returned list is sorted in place.
        ArrayList<ClassTwitterInfo> messages=controllerTwitter.getAllTwitterMessages(-1);
        Collections.sort(messages, Message_Comparator);
        ListAdapterTwiterMessages adapter = new ListAdapterTwiterMessages(this, messages);
        LV_sms.setAdapter(adapter);
        // The item click listener is empty, so tapping a message does nothing.
        LV_sms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {
            }
        });
    }
}
