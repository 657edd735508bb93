/*
 * Runs the login screen and the app's startup work. onCreate shows the version in the title and
 * queues four permissions. assurePermissionsGranted pops them one at a time, requests any that is
 * missing and resumes after the user answers, registering a location subscriber once fine location
 * is granted. doLogon sends the credentials with the device id and splits the returned value into
 * a token and technician name. It then starts the periodic background tasks and revives drafts.
 * Finally it checks the supervisor role before opening the menu activity. The background tasks
 * share one scheduler thread to poll receivings, messages and replaced parts and to purge old
 * signature files.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.BinaryFileHelper;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.LocationProvider;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.core.XSoapEngine;
import com.telraren.data.DataChangeNotifier;
import com.telraren.data.MessageListener;
import com.telraren.data.ParameterManager;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.CommonApprovalStatus;
import com.telraren.remote.stubs.ReplacedPart;
import com.telraren.remote.stubs.StockTransfer;
import com.telraren.remote.stubs.WebMethodResult;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapObject;

public class MainActivity extends FragmentActivityBase {

    /**
     * Matched in onRequestPermissionsResult to recognise this screen's own requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    LocationProvider locationProvider;
    /**
     * Pushed onto a stack in this order, so CAMERA is checked first and fine location last.
     */
    String[] requiredPermissions = { 
       android.Manifest.permission.ACCESS_FINE_LOCATION,
       android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
       android.Manifest.permission.READ_PHONE_STATE,
       android.Manifest.permission.CAMERA
    };

    /**
     * Holds the permissions still to be checked. Each step of assurePermissionsGranted removes
     * one, and the result callbacks resume the walk.
     */
    Stack<String> perms = new Stack<String>();
    /**
     * A single thread, so the four scheduled tasks never run at the same time as one another.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts this activity again while its task already has other
        // activities, it closes at once so the existing task stays in front.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) { 
            finish(); return;
        }

        setContentView(R.layout.activity_main);

        EditText txt = (EditText) findViewById(R.id.username);
        
        // In the dev environment the credential fields are filled in advance.
        if (Settings.CURR_ENV.isDev()) {
            EditText pass = (EditText) findViewById(R.id.password);
            txt.setText("devuser");
            pass.setText("PASSWORD_PLACEHOLDER");
        }

        // Stays empty if the package lookup fails, leaving the title ending in "v".
        String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        
        // Only production titles include the environment name.
        if (Settings.CURR_ENV.isProduction())
            setTitle(getResources().getString(R.string.app_name) + " < " + Settings.CURRENT_ENV_NAME + "  v" + version + " >");
        else
            setTitle(getResources().getString(R.string.app_name) + "  v" + version);
        
        locationProvider = LocationProvider.instance();

        for (String perm : requiredPermissions)
            perms.push(perm);
        
        assurePermissionsGranted();
    }
    
    
    /**
     * Granted permissions are consumed recursively. The first missing one triggers a request and
     * stops the walk, which later resumes from onRequestPermissionsResult or from the rationale
     * dialog's cancel button. An empty stack ends it.
     */
    void assurePermissionsGranted() {
        
        if (perms.size() == 0)
            return;
        
        String perm = perms.pop();
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            requestSpecificPermission(perm); return;
        }
        else {
            // When fine location is already granted, the subscriber is registered straight away.
            if (perm.equals(android.Manifest.permission.ACCESS_FINE_LOCATION))
                setUpLocationProvider();
        }
        
        assurePermissionsGranted();
    }

    
    private void requestSpecificPermission(final String perm) {

        // When the system asks for a rationale, a dialog explains it first. OK makes the request,
        // and cancel moves on to the next permission without requesting this one.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, perm)) {
            new AlertDialog.Builder(MainActivity.this)
             .setTitle(R.string.permission_required)
             .setMessage(R.string.permission_required_info)
             .setPositiveButton(R.string.action_OK, new DialogInterface.OnClickListener() {
             public void onClick(final DialogInterface dialog, final int which) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] { perm }, 
                    PERMISSION_REQUEST_CODE);
             }
             })
             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                 public void onClick(final DialogInterface dialog, final int which) {
                     dialog.dismiss();
                     assurePermissionsGranted();
                 }
             }).create().show();
         } 
         else {
            ActivityCompat.requestPermissions(this, new String[] { perm }, PERMISSION_REQUEST_CODE);
         }
    }

    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
        final int[] grantResults) {

        // Each request carries one permission, so index 0 is the one asked for. A denial shows an
        // error but still continues, so the remaining permissions are checked either way.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               
                if (permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION))
                    setUpLocationProvider();
                
                ActivityBroker.runOnUiThread(new Runnable() {
                    public void run() {
                        assurePermissionsGranted();
                    }
                });
            } 
            else {
                MessageFactory.showError("Permission denied : " + permissions[0]);
                assurePermissionsGranted();
            }
        }
    }
    
    
    private void setUpLocationProvider() {

        // Registers, on the UI thread, a subscriber that logs each location change.
        ActivityBroker.runOnUiThread(new Runnable() {
            public void run() {
                locationProvider.addSubscriber(new LocationProvider.LocationSubscriber() {

                    public void onChange(final Location location) {
                        Log.i("Location Changed", location.toString());
                    }
                });
            }
        });
    }

    
    void _setUpLocationProvider() {
        
        // This variant opens the system location settings with request code 12 when tracking is
        // unavailable; otherwise it subscribes directly.
        LocationProvider locationProvider = LocationProvider.instance();
        
        if (!locationProvider.canTrackLocation()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 12);
        } else {
            locationProvider.addSubscriber(new LocationProvider.LocationSubscriber() {

                public void onChange(final Location location) {
                    Log.i("Location Changed", location.toString());
                }
            });
        }
    }
    
    
    public void doLogon(final View view) {

        MessageFactory.showProgress(R.string.progress_checking_credentials);

        EditText txt = (EditText) findViewById(R.id.username);
        EditText pass = (EditText) findViewById(R.id.password);
        // The username is captured as final for use inside the callback below.
        final String uname = txt.getText().toString().concat("");
        String pwd = pass.getText().toString();
        
        XSoap client = new XSoap();
     
        final MainActivity self = this;
        
        XSoap.XSoapFeed feed = new XSoap.XSoapFeed() {

            public void Succeeded(final WebMethodResult result) {
                if (result.HasErrors) {
                    runOnUiThread(new Runnable() { public void run() {
                        MessageFactory.showToast(result); }});
                }
                else {
                                    
                    String v = result.ReturnValue.toString();
                    String[] vals = v.split(Character.toString((char)5));
                    XSoapEngine.instance().setToken(vals[0].concat(""));
                    SharedData.getCurrent().setTechName(vals[1]);
                    SharedData.getCurrent().setUserName(uname);
                    
                    // Called only after the token is set, since the tasks call the remote
                    // services.
                    startScheduledTasks();
                    
                    // read draft
                    SortieManager.reviveDrafts();
                    
                    // go to Actions Activity
                    final Intent intent = new Intent(self, ShowAppMenuActivity.class);
                    // The menu activity starts, and the progress indicator closes, only after the
                    // supervisor reply arrives. Only the string "true" grants the supervisor flag.
                    client.isSupervisor(new XSoap.XSoapFeed() { public void Succeeded(WebMethodResult r) {
                        if ("true".equals(String.valueOf(r.ReturnValue))) SharedData.getCurrent().setSupervisor();
                    startActivity(intent);
                    MessageFactory.hideProgress();
                    }});
                }
            }
        };
        client.logon(uname, pwd, Utility.getDeviceId(), feed);
    }

    
    void startScheduledTasks() {
        // Each transfer pending approval is added to the receiving notifier, and a transfer with
        // any other status is removed from it.
        Runnable receivingsTask = new Runnable () {

            public void run() {
                Log.v("kdroit:getInventoryReceivings", "runs");
                try {
                    new XSoap().getNewReceivings(new XSoap.XSoapFeedRaw() {
                        
                        public void Succeeded(SoapObject soapObject) {
                            if (soapObject != null) {
                                for (int i = 0; i < soapObject.getPropertyCount(); ++i) {
                                    StockTransfer st = new StockTransfer((SoapObject) soapObject.getProperty(i));
                                    if (st.Status == CommonApprovalStatus.PendingApproval) {
                                        DataChangeNotifier.receivingNotifier().add(st);
                                    }
                                    else {
                                        DataChangeNotifier.receivingNotifier().remove(st);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e("?kdroit:getInventoryReceivings", String.valueOf(ex));
                }
            }
        };
        
        Runnable replacedPartsTask = new Runnable () {

            public void run() {
                Log.v("kdroit:getPendingReplacedParts", "runs");
                try {
                    // Cleared before each query so the notifier holds only the parts from the
                    // latest response.
                    DataChangeNotifier.replacedPartNotifier().clear();
                    new XSoap().queryPendingReplacedParts(new XSoap.XSoapFeedRaw() {
                        
                        public void Succeeded(SoapObject soapObject) {

                            if (soapObject != null) {
                                
                                int num = soapObject.getPropertyCount();

                                for (int i = 0; i < num; ++i) {
                                    ReplacedPart rp = new ReplacedPart(
                                        (SoapObject) soapObject.getProperty(i));
                                    DataChangeNotifier.replacedPartNotifier().add(rp);
                                }
                                
                                // The warning fires only when parts exist and the current hour
                                // equals the configured hour. With hourly polling it usually
                                // appears at most about once in that hour.
                                int hour = ParameterManager.getAppSettingInt("HourOfDayToRemindReturnOrder");
                                if (num > 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hour) {
                                    MessageFactory.showWarning(R.string.you_have_pending_replaced_parts);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e("?kdroit:getPendingReplacedParts", String.valueOf(ex));
                }
            }
        };
        
        // Deletes files in the app files directory whose lower-cased name starts with "_cs" and
        // that were last modified more than seven days ago.
        Runnable signatureCleanupTask = new Runnable () {


            public void run() {
                Log.v("kdroit:deleteOldCustomerSignatures", "runs");
                try {
                    // remove customer signatures older than a week
                    final Calendar cal = Calendar.getInstance();
                    // The cutoff is computed once per run. A run at noon on day 10 removes
                    // matching files modified before noon on day 3.
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    FileFilter flt = new FileFilter() {
                        
                        public boolean accept(File pathname) {
                            if (pathname.isFile() && pathname.getName().toLowerCase(Locale.ENGLISH).startsWith("_cs")) {
                                Date fd = new Date(pathname.lastModified());
                                if (fd.before(cal.getTime())) { return true; }
                            }
                            return false;
                        }
                    };
                    
                    File[] files = ActivityBroker.getInstance().current().getFilesDir().listFiles(flt);
                    
                    for (File file : files) {
                        // Deletion goes through BinaryFileHelper by file name only.
                        BinaryFileHelper.delete(file.getName());
                    }
                } catch (Exception ex) {
                    Log.e("?kdroit:deleteOldCustomerSignatures", String.valueOf(ex));
                }
            }
        };

        // Receivings start after 10 s and repeat every 2 min. Messages start after 10 s and repeat
        // every 60 s. Replaced parts start after 5 s and cleanup after 60 s, both hourly. Each
        // delay is measured from the end of the previous run.
        scheduler.scheduleWithFixedDelay(receivingsTask, 10, 120, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(MessageListener.instance(), 10, 60, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(replacedPartsTask, 5, 3600, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(signatureCleanupTask, 60, 3600, TimeUnit.SECONDS);
    }
    

    public void doLogonY(final View view) {
    }

    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without adding any items.
        return true;
    }


}
