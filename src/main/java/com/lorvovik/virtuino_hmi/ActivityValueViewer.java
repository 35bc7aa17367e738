package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The values of a recorded file (a ClassDatabaseStat file in ActivityMain.charts_folder), newest
 * first. Extras: FILENAME, the file to show; ENABLE_LOAD_FILE = 1, the user may open another file
 * or replace the shown file's values by a Ubidots variable's history.
 */
public class ActivityValueViewer extends Activity {
    final ArrayList<ClassStatUnit> values = new ArrayList<>();
    ListAdapterValueViewer adapter;
    TextView TV_filename;
    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_value_viewer);
        TV_filename = findViewById(R.id.TV_filename);
        adapter = new ListAdapterValueViewer(this, values);
        ((ListView) findViewById(R.id.LV_values)).setAdapter(adapter);
        View load = findViewById(R.id.BT_load);
        load.setVisibility(getIntent().getIntExtra("ENABLE_LOAD_FILE", 0) == 1 ? View.VISIBLE : View.GONE);
        load.setOnClickListener(v -> selectFile());
        View download = findViewById(R.id.BT_download);
        download.setVisibility(load.getVisibility());
        download.setOnClickListener(v -> selectVariable());
        String name = getIntent().getStringExtra("FILENAME");
        if (name != null) loadFile(name);
    }

    ClassDatabaseStat openFile(String filename) {
        return new ClassDatabaseStat(this, new File(ActivityMain.charts_folder, filename).getAbsolutePath());
    }

    /** Shows every value of the file, newest first. */
    void loadFile(String filename) {
        this.filename = filename;
        TV_filename.setText(filename);
        ClassDatabaseStat db = openFile(filename);
        values.clear();
        values.addAll(db.getPartOfStatsWithFilter(0, Long.MAX_VALUE, 0, 0, 0));
        db.close();
        adapter.notifyDataSetChanged();
    }

    /** Lists the files of the charts folder (not SQLite's side files); a tap opens one. */
    void selectFile() {
        String[] files = new File(ActivityMain.charts_folder).list((dir, name) -> !name.matches(".*-(journal|wal|shm)"));
        if (files == null) files = new String[0];
        String[] names = files;
        new AlertDialog.Builder(this).setTitle(R.string.value_viewer_load_file)
                .setItems(names, (d, which) -> loadFile(names[which])).show();
    }

    /** Lists the variables of the Ubidots servers; the chosen one's whole history replaces the shown file's values. */
    void selectVariable() {
        if (filename == null) return;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<ClassMqttTopic> variables = new ArrayList<>();
        ArrayList<ClassServerUbidots> servers = new ArrayList<>();
        for (ClassServer s : ActivityMain.serversList)
            if (s instanceof ClassServerUbidots)
                for (ClassMqttTopic t : s.mqttTopicsList) {
                    names.add(s.name + ": " + t.topic);
                    variables.add(t);
                    servers.add((ClassServerUbidots) s);
                }
        new AlertDialog.Builder(this).setTitle(R.string.value_viewer_download).setItems(names.toArray(new String[0]), (d, which) -> {
            ClassServerUbidots server = servers.get(which);
            server.getServerData(variables.get(which).pin, 0, openFile(filename), server.ID, () -> loadFile(filename));
        }).show();
    }
}
