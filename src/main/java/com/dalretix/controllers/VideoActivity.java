/*
 * Launch screen that plays a bundled video while asking the server whether this build may keep
 * running. onCreate makes sure a persistent random installation ID exists, posts the version name,
 * version code, that ID and a platform string to the version-check endpoint, then starts playback.
 * onDataReceived stores the server's minimum and latest version codes and, on the main thread,
 * either blocks use with an upgrade dialog or opens the login screen. The version fields are
 * shared between the callback and the runnable it posts.
 */
package com.dalretix.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.BuildConfig;
import com.dalretix.R;
import com.dalretix.constants.URL;
import com.dalretix.helpers.ErrorHandlerHelper;
import com.dalretix.helpers.NetworkGateway;
import com.dalretix.interfaces.NetworkInterface;
import com.dalretix.utilities.ProgressIndicator;

import java.util.UUID;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity implements NetworkInterface {
    private NetworkGateway networkGateway;
    private Handler mainHandler;
    private LayoutInflater inflater;
    private ConstraintLayout parent;
    String toastMessage = "";
    /**
     * Filled from the version-check reply; latestVersionName appears in the upgrade messages and
     * stays null if no reply set it.
     */
    String minimumVersionName, latestVersionName;
    /**
     * minimumVersionCode starts at this build's own code. A response that does not set it
     * therefore still passes the checks in onDataReceived.
     */
    int latestVersionCode, minimumVersionCode = BuildConfig.VERSION_CODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ID is created only on the first launch, committed, and reused on every later launch.
        SharedPreferences installationPref = getSharedPreferences("installation", MODE_PRIVATE);
        String installationId = installationPref.getString("InstallationId", "");

        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = installationPref.edit();
            editor.putString("InstallationId", installationId);
            editor.commit();
        }

        mainHandler = new Handler(getApplicationContext().getMainLooper());
        networkGateway = new NetworkGateway(this, getApplicationContext());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ConstraintLayout) inflater.inflate(R.layout.activity_video, null);

        ProgressIndicator.getInstance().displayProgressIndicator(inflater, parent);

        try {
            JSONObject data = new JSONObject();
            // The messages below repeat version 1.30 in their text; they must change with
            // BuildConfig.
            data.put("VersionName", BuildConfig.VERSION_NAME);
            data.put("VersionCode", BuildConfig.VERSION_CODE);
            data.put("InstallationId", installationId);
            data.put("Platform", getAndroidVersion());

            // The reply goes to onDataReceived. If the call fails, onCallFailed only shows a toast
            // and this screen stays open.
            networkGateway.postRequest(URL.checkVersion, data);
        } catch (Exception e) {
            toastMessage = e.toString();
        }
        VideoView videoView = parent.findViewById(R.id.dalretixVideo);
        String path = "android.resource://" + getPackageName() + "/" + R.raw.dalretix_video;
        videoView.setVideoURI(Uri.parse(path));

        // Skip the first five seconds of the video when not using the production API.
        if (URL.apiRoot != URL.productionApiRoot) {
            videoView.seekTo(5000);
        }

        videoView.start();


        setContentView(parent);

    }

    /**
     * Builds the platform string sent with the version check, for example SDK 33 with release "13"
     * gives "Android SDK: 33 (13)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    @Override
    public void onDataReceived(Response response) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);
            }
        });

        String endPoint = NetworkGateway.getEndPoint(response);

        if (response.code() == 200) {

            try {


                // The body is read once into a string and parsed from that, for either endpoint.
                String object = response.body().string();
                JSONObject data = new JSONObject(object);

                if (endPoint.equals(URL.checkVersion)) {
                    // The keys are read in this order, and a missing key throws before the later
                    // ones are read. For example, a reply without latestVersionCode leaves it at
                    // 0, so the newer-build toast never shows.
                    minimumVersionName = data.getString("minimumVersionName");
                    minimumVersionCode = data.getInt("minimumVersionCode");
                    latestVersionName = data.getString("latestVersionName");
                    latestVersionCode = data.getInt("latestVersionCode");
                }

            } catch (Exception e) {
                toastMessage = e.toString();
            }

        } else {
            // For a non-200 reply the body's "Message" is used, falling back to the HTTP reason
            // phrase; the version fields keep their defaults, so the login screen still opens.
            try {
                String object = response.body().string();
                JSONObject data = new JSONObject(object);

                toastMessage = data.getString("Message");
            } catch (Exception ex) {
                toastMessage = response.message();
            }
        }

        // The checks run in order. The login screen opens unless an upgrade is required; a newer
        // build is only noted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // toastMessage is read and cleared here on the main thread, before the version
                // checks run.
                if (!toastMessage.isEmpty()) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    toastMessage = "";
                }

                // A server minimum above this build's code blocks use. OK opens the store listing and
                // then ends the process.
                if (BuildConfig.VERSION_CODE < minimumVersionCode) {
                    AlertDialog.Builder build = new AlertDialog.Builder(VideoActivity.this);
                    build.setTitle("You must upgrade");
                    build.setMessage("You are running Dalretix version 1.30.  You must upgrade. " + latestVersionName + " is available for download");
                    build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL.updateApp));
                            startActivity(intent);
                            System.exit(0);
                        }
                    });

                    AlertDialog alertDialog = build.create();
                    alertDialog.show();

                }
                else if (BuildConfig.VERSION_CODE < latestVersionCode) {
                    // With a build code of 5, a minimum of 4 and a latest of 6, this toast shows
                    // and the check below then opens the login screen.
                    toastMessage = "You are running Dalretix version 1.30.  A newer build exists. Version " + latestVersionName + " is available for download";

                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    toastMessage = "";

                }
                // This check is separate from the ones above, so it runs after the newer-build
                // toast. finish removes the video screen from the back stack.
                if (BuildConfig.VERSION_CODE >= minimumVersionCode) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                    finish();
                }
            }
        });


    }

    /**
     * Reports a failed version check. It does not navigate, so the video screen stays up with no
     * route to the login screen.
     */
    @Override
    public void onCallFailed(Call call, final Exception e) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProgressIndicator.getInstance().removeProgressIndicator(parent);

                Toast.makeText(getApplicationContext(), ErrorHandlerHelper.FilterErrorMessage(e.toString()), Toast.LENGTH_LONG).show();
            }
        });

    }
}
