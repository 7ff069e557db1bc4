/*
 * Lists the course modules fetched from the server, grouped by level, and turns a tap on a row
 * into the next screen. The activity hosts a PlaceholderFragment, keeps a reference to it across
 * recreation and routes the refresh item to its loadModules; any other item, including Up, closes
 * the screen. loadModules builds a flat list: an optional Getting Started row, then for levels "1"
 * to "4" a header row followed by that level's entries, and hands it to a ModuleAdapter. Tapping
 * an unlocked regular module broadcasts it back to ModuleFragment and finishes; congrats and
 * getting started rows open their own screens unless the static showingFromForum flag is set.
 */
package com.lannemex.usm.modules;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.ModuleSelectionService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.congrats.CongratsActivity;
import com.lannemex.usm.modules.gettingstarted.GettingStartedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleSelectionActivity extends BaseBarActivity {

    /**
     * Static flag that callers set before starting this screen. When true, the Getting Started row
     * is left out, taps on congrats and getting started rows do nothing, and the adapter also gets
     * the flag. It is shared by the whole process, so each caller must set it before each start.
     */
    public static boolean showingFromForum = false;
    /**
     * The fragment that owns the list, kept so the refresh item can reach loadModules.
     */
    private PlaceholderFragment pf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection);
        // Adds the fragment only on first creation, so a restored activity does not stack a second
        // one on top of the one the manager brings back.
        if (savedInstanceState == null) {
            pf = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, pf)
                    .commit();
        } else {
            // the fragment was restored by the fragment manager
            pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        getSupportActionBar().setTitle("Select Module");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.module_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the whole list from the server and keeps the screen open.
        if (item.getItemId() == R.id.action_refresh_module_selection) {
            this.pf.loadModules();
            return true;
        }
        // Every other item, the Up arrow among them, closes the screen without a selection.
        this.finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {
        private ListView lv = null;
        /**
         * Rows in adapter order, so a click position indexes it directly; it is replaced only
         * together with the adapter.
         */
        private List<Module> moduleList;
        /**
         * The server's module_numbering value, passed to the adapter; it stays empty until a
         * successful reply sets it and keeps its last value afterwards.
         */
        private String currentModuleNumber = "";

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_module_selection, container, false);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The list view belongs to the layout inflated in onCreateView, which is attached to
            // the activity by now.
            this.lv = (ListView) getActivity().findViewById(R.id.fragment_module_selection_list_view);
            this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // The list has no adapter, and so no rows, before the first successful reply,
                    // so moduleList is set whenever a click arrives.
                    Module selectedModule = moduleList.get(position);

                    if (selectedModule != null) {
                        // we are showing a regular module...
                        if (!selectedModule.isCongrats && !selectedModule.isGettingStarted && !selectedModule.isLevel) {
                            // Type "3" marks a locked module: such a row shows the unlock message
                            // and the screen stays open, while any other type is sent back.
                            if (!selectedModule.type.equals("3")) {
                                // If any module selected, send it back to module selection
                                // class via broadcast...

                                Intent intent = new Intent("selected_module_object");
                                // The action name and the extra key match what ModuleFragment
                                // registers for and reads.
                                intent.putExtra("selected_module_object", selectedModule);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                // Closes the list so the module page that received the broadcast
                                // is visible again.
                                getActivity().finish();
                            } else {
                                showMessage("Please Complete Previous Lessons to Unlock This Module.");
                            }
                        }
                        // we are showing the congrats module...
                        else if (selectedModule.isCongrats && !selectedModule.isGettingStarted && !selectedModule.isLevel) {
                            // When opened from the forum, congrats rows are listed but not opened.
                            if (!showingFromForum) {
                                // congratsId and fromMainFeedBackActivity are static fields, so they
                                // must be assigned before CongratsActivity starts.
                                CongratsActivity.congratsId = 0;

                                // clicked on the congrats_id item
                                CongratsActivity.congratsId = selectedModule.congratsId;
                                // Marks this start as coming from the module list rather than the
                                // main feedback screen.
                                CongratsActivity.fromMainFeedBackActivity = false;

                                // launch click on modules view...
                                Intent i = new Intent(getActivity(), CongratsActivity.class);
                                startActivity(i);
                            }
                        }
                        // we are showing getting started module... we might do something here
                        else if (selectedModule.isGettingStarted && !selectedModule.isCongrats && !selectedModule.isLevel) {

                            // Like congrats rows, the getting started screen opens only outside
                            // the forum.
                            if (!showingFromForum) {
                                // clicked on the getting started module...
                                Intent i = new Intent(getActivity(), GettingStartedActivity.class);
                                startActivity(i);
                            }

                        }
                        // we are showing level header... we might do something here
                        else if (selectedModule.isLevel && !selectedModule.isGettingStarted && !selectedModule.isCongrats) {
                            // do nothing for now
                        }
                    }
                }
            });
            // Loads only after the click listener is in place.
            this.loadModules();

        }


        /**
         * Fetches the module list and, when a well-formed reply arrives, replaces the shown rows.
         * A progress dialog stays up until the reply or the failure callback. It is called from
         * onActivityCreated and from the refresh item.
         */
        public void loadModules() {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.show();

            ModuleSelectionService mss = new ModuleSelectionService();
            // The shared cookie store sends the logged-in session with the request.
            mss.execute(AppModelLocator.getInstance().persistentCookieStore);
            mss.onResultHandler(new JSONProvider() {
                @Override
                public void onReceiveJSONData(JSONObject json) {
                    // The window is gone if the screen was left before the answer came.
                    try {
                        pd.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    JSONObject levels = null;

                    try {
                        // A value of 408 leads to logOut with no list built and the shown rows
                        // left as they were; any other value is parsed as a list.
                        int success = json.getInt("success");
                        if (success == 408) {
                            // invalid access
                            logOut();
                        } else {
                            // load module list...
                            // Built apart and handed to the field with its adapter, so a reply that
                            // fails half way leaves the shown rows and the field in step.
                            List<Module> moduleList = new ArrayList<Module>();
                            // The Getting Started row always comes first when shown; its empty
                            // moduleId and type keep it apart from server rows.
                            if (!showingFromForum) {
                                // add the getting started module first before we process the module item.
                                Module gettingStartedModule = new Module();
                                gettingStartedModule.moduleId = "";
                                gettingStartedModule.name = "Getting Started";
                                gettingStartedModule.type = "";
                                gettingStartedModule.isCongrats = false;
                                gettingStartedModule.isGettingStarted = true;
                                gettingStartedModule.isLevel = false;
                                moduleList.add(gettingStartedModule);
                            }


                            // getString throws JSONException on a missing key, so a reply without
                            // module_numbering ends the parse in the catch.
                            if (json.getString("module_numbering") != null) {
                                currentModuleNumber = json.getString("module_numbering");
                            }

                            // Levels come as an object keyed "1" to "4"; each key must hold an
                            // array, or parsing stops in the catch with the old list still shown.
                            levels = json.getJSONObject("levels");

                            // Header rows carry isLevel and an empty moduleId, and taps on them do
                            // nothing. With two entries in each level outside the forum, the list
                            // holds 1 + 4 × (1 + 2) = 13 rows.
                            Module levelHeader = new Module();
                            levelHeader.moduleId = "";
                            levelHeader.name = " Level 1:";
                            levelHeader.type = "";
                            levelHeader.isCongrats = false;
                            levelHeader.isGettingStarted = false;
                            levelHeader.isLevel = true;
                            moduleList.add(levelHeader);

                            JSONArray levelS = levels.getJSONArray("1");
                            int len = levelS.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject ll = levelS.getJSONObject(i);
                                Module module = new Module();
                                // is_congrats equal to 1 makes a congrats row, which reads only
                                // name and congrats_id and gets an empty type; any other value
                                // makes a regular module.
                                module.isCongrats = ll.getInt("is_congrats") == 1;
                                module.isGettingStarted = false;
                                module.isLevel = false;
                                module.name = ll.getString("name");
                                if (module.isCongrats) {
                                    module.congratsId = ll.getInt("congrats_id");
                                    module.type = "";
                                } else {
                                    // Every key here is required, since getString throws when one
                                    // is missing, so one incomplete module discards the whole
                                    // reply.
                                    module.moduleId = ll.getString("mid");
                                    module.type = ll.getString("type");
                                    module.audioURL = ll.getString("audio");
                                    module.videoURL = ll.getString("videoAndroid");
                                    module.videoPlaceHolderImage = ll.getString("videoImage");
                                    module.workSheet = ll.getString("pdf");
                                    module.eBook = ll.getString("workbook");
                                    module.moduleNumber = ll.getString("module_numbering");
                                }
                                // Rows keep the server's order within each level.
                                moduleList.add(module);
                            }


                            // Level 2 repeats the level 1 steps with key "2".
                            levelHeader = new Module();
                            levelHeader.moduleId = "";
                            levelHeader.name = " Level 2:";
                            levelHeader.type = "";
                            levelHeader.isCongrats = false;
                            levelHeader.isGettingStarted = false;
                            levelHeader.isLevel = true;
                            moduleList.add(levelHeader);

                            levelS = levels.getJSONArray("2");
                            len = levelS.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject ll = levelS.getJSONObject(i);
                                Module module = new Module();
                                module.isCongrats = ll.getInt("is_congrats") == 1;
                                module.isGettingStarted = false;
                                module.isLevel = false;
                                module.name = ll.getString("name");
                                if (module.isCongrats) {
                                    module.congratsId = ll.getInt("congrats_id");
                                    module.type = "";
                                } else {
                                    module.moduleId = ll.getString("mid");
                                    module.type = ll.getString("type");
                                    module.audioURL = ll.getString("audio");
                                    module.videoURL = ll.getString("videoAndroid");
                                    module.videoPlaceHolderImage = ll.getString("videoImage");
                                    module.workSheet = ll.getString("pdf");
                                    module.eBook = ll.getString("workbook");
                                    module.moduleNumber = ll.getString("module_numbering");
                                }
                                moduleList.add(module);
                            }

                            // Level 3 follows the same steps with key "3".
                            levelHeader = new Module();
                            levelHeader.moduleId = "";
                            levelHeader.name = " Level 3:";
                            levelHeader.type = "";
                            levelHeader.isCongrats = false;
                            levelHeader.isGettingStarted = false;
                            levelHeader.isLevel = true;
                            moduleList.add(levelHeader);

                            levelS = levels.getJSONArray("3");
                            len = levelS.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject ll = levelS.getJSONObject(i);
                                Module module = new Module();
                                module.isCongrats = ll.getInt("is_congrats") == 1;
                                module.isGettingStarted = false;
                                module.isLevel = false;
                                module.name = ll.getString("name");
                                if (module.isCongrats) {
                                    module.congratsId = ll.getInt("congrats_id");
                                    module.type = "";
                                } else {
                                    module.moduleId = ll.getString("mid");
                                    module.type = ll.getString("type");
                                    module.audioURL = ll.getString("audio");
                                    module.videoURL = ll.getString("videoAndroid");
                                    module.videoPlaceHolderImage = ll.getString("videoImage");
                                    module.workSheet = ll.getString("pdf");
                                    module.eBook = ll.getString("workbook");
                                    module.moduleNumber = ll.getString("module_numbering");
                                }
                                moduleList.add(module);
                            }

                            // Level 4 follows the same steps with key "4" and closes the list.
                            levelHeader = new Module();
                            levelHeader.moduleId = "";
                            levelHeader.name = " Level 4:";
                            levelHeader.type = "";
                            levelHeader.isCongrats = false;
                            levelHeader.isGettingStarted = false;
                            levelHeader.isLevel = true;
                            moduleList.add(levelHeader);

                            levelS = levels.getJSONArray("4");
                            len = levelS.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject ll = levelS.getJSONObject(i);
                                Module module = new Module();
                                module.isCongrats = ll.getInt("is_congrats") == 1;
                                module.isGettingStarted = false;
                                module.isLevel = false;
                                module.name = ll.getString("name");
                                if (module.isCongrats) {
                                    module.congratsId = ll.getInt("congrats_id");
                                    module.type = "";
                                } else {
                                    module.moduleId = ll.getString("mid");
                                    module.type = ll.getString("type");
                                    module.audioURL = ll.getString("audio");
                                    module.videoURL = ll.getString("videoAndroid");
                                    module.videoPlaceHolderImage = ll.getString("videoImage");
                                    module.workSheet = ll.getString("pdf");
                                    module.eBook = ll.getString("workbook");
                                    module.moduleNumber = ll.getString("module_numbering");
                                }
                                moduleList.add(module);
                            }

                            // Passing currentModuleNumber lets the adapter mark rows against the
                            // server's current module. A fragment that left its activity shows nothing.
                            if (getActivity() != null) {
                                PlaceholderFragment.this.moduleList = moduleList;
                                // The adapter gets the same list instance as the field, which
                                // keeps click positions and rows matched.
                                lv.setAdapter(
                                        new ModuleAdapter(
                                                getActivity(),
                                                R.layout.module_selection_item,
                                                moduleList,
                                                currentModuleNumber,
                                                showingFromForum
                                        )
                                );
                            }
                        }

                    } catch (JSONException e) {
                        // Any missing key or wrong type in the reply ends here; the dialog is
                        // already gone and the earlier rows stay.
                        Log.e("json exception :", e.toString());
                        showMessage("We could not load your Module list, please try refresh icon.");
                    }
                }

                @Override
                public void onFailJSONData(String json) {
                    // Dismisses the dialog and points the user to the refresh item; the shown rows
                    // stay as they were.
                    pd.dismiss();
                    showMessage("We could not load your Module list, please try refresh icon.");
                }
            });


        }
    }

}
