package com.belravel.lfpmvp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belravel.common.android.network.OkConnectionFactory;
import com.belravel.common.android.util.DLog;
import com.belravel.lfpmvp.model.RequiredPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

//User Permission Class
public class PermissionGateActivity extends Activity
{
	public static final String PERMISSION_GATE_EXTRA_JSON = "PERMISSION_GATE_EXTRA_JSON";

	private String permissionUrl;
	private int permissionCounter, grantResultCounter, permissionRationaleCounter;
	/**
	 * PERMISSION_LIST marks the return from the app settings screen; MY_PERMISSIONS_REQUEST_AR
	 * marks the system permission prompt.
	 */
	private static final int PERMISSION_LIST = 102, //Permission changed result code
							MY_PERMISSIONS_REQUEST_AR = 1; //Permission request
	private CameraPermission cameraPermission; //Camera Permission
	private StoragePermission storagePermission; //Storage Permission
	private MicrophonePermission microphonePermission; //Microphone Permissions

	private List<RequiredPermission> requiredPermissionList; //Required Permissions(with required alert messages)
	private String permission;
	private Subscription mSubscription;

	private List<String> mappedManifestPermissionList;

	private enum CameraPermission {
		CAMERA
	}

	private enum StoragePermission {
		STORAGE,
		PHOTOS,
		PHOTO
	}

	private enum MicrophonePermission {
		MICROPHONE,
		AUDIO
	}

	//checks user's Enum Permission List for JSON Permission Item
	//String readPermissionString, JSON permission item 
	//returns String permission (either camera, storage or microphone), or null if none matches
	public static String checkEnumPermissionList(String readPermissionString) {

		// Matching is exact and case-sensitive against enum names, checked camera, then storage,
		// then microphone; e.g. "PHOTOS" gives "STORAGE" and "camera" gives null.
		for (Enum cameraPermission : CameraPermission.values()) {

			if (cameraPermission.toString().equals(readPermissionString)) {
				return "CAMERA";
			}
		}

		for (Enum storagePermission : StoragePermission.values()) {

			if (storagePermission.toString().equals(readPermissionString)) {

				return "STORAGE";
			}
		}

		for (Enum microphonePermission : MicrophonePermission.values()) {

			if (microphonePermission.toString().equals(readPermissionString))

				return "MICROPHONE";
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With a URL extra, prompting waits for the network load. Without one, the mapped list
		// stays empty and displayPermissions goes straight to Unity.
		if(extras != null && extras.containsKey(PERMISSION_GATE_EXTRA_JSON)){
			permissionUrl = extras.getString(PERMISSION_GATE_EXTRA_JSON);
			requiredPermissionList = new ArrayList<>();
			mappedManifestPermissionList = new ArrayList<>();
			loadJsonPermissions(permissionUrl);
		}else{
			mappedManifestPermissionList = new ArrayList<>();
			displayPermissions();
		}
	}

	//When Permission List is changed OR Asked for Permission to be Allowed
	//Request Code, Permission Result Code
	//params: Request Code Int, Permission String Array, Array of Permission Results Integers (Granted or Denied)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Reset on every callback so counts from an earlier prompt never carry over.
		grantResultCounter = 0; // reset result counter
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_AR: {

				for (int i = 0; i < grantResults.length; i++) {

					permission = permissions[i];

					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						grantResultCounter++;
					}
				}

				// All granted only when the grant count equals the mapped list size. For example,
				// 2 of 3 granted shows a dialog for the denied one. An empty results array counts
				// zero grants and shows no dialog.
				if(grantResultCounter == mappedManifestPermissionList.size()) {
					startActivity(new Intent(this, UnityPlayerActivity.class));
					finish();
				}else{
					for (int i = 0; i < grantResults.length; i++) {
						permission = permissions[i];
						if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
							// One dialog per denied permission; OK opens this app's settings page
							// with PERMISSION_LIST so onActivityResult rechecks on return.
							new AlertDialog.Builder(this)
									.setTitle(com.unity3d.player.R.string.ar_permission_popup_title)//Permission popup title
									.setMessage(getAlertMessageByPermissionName(permission)) //Permission Denied Alert message
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts("package", getPackageName(), null);
											intent.setData(uri);
											startActivityForResult(intent, PERMISSION_LIST);
											dialog.cancel();
										}
									}).create().show();
						}
					}
				}
				break;
			}
		}
	}

	//for matching permission name with alert message, it will be used for permission alert message display
	//if no matching alert message is found, it will return null
	//String permission, original permission is String type
	public String getAlertMessageByPermissionName(String permission){

		// Accepts both the platform constant and its literal source text. Returns the message of
		// the first required entry in this category, by enum order and then list order.
		if(permission.equals(Manifest.permission.CAMERA)||permission.equals("Manifest.permission.CAMERA")){
			for(Enum camera : CameraPermission.values()){
			for(RequiredPermission p : requiredPermissionList){
				if(p.getPermission().equals(camera.toString())){
					return p.getDenied_alert_message();}}}
		}else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)||permission.equals("Manifest.permission.WRITE_EXTERNAL_STORAGE")){
			for(Enum storage : StoragePermission .values())
				for(RequiredPermission p : requiredPermissionList){
					if(p.getPermission().equals(storage.toString())){
						return p.getDenied_alert_message();}}
		}else if(permission.equals(Manifest.permission.RECORD_AUDIO)||permission.equals("Manifest.permission.RECORD_AUDIO")){
			for(Enum microphone : MicrophonePermission .values()) {
				for (RequiredPermission p : requiredPermissionList) {
					if (p.getPermission().equals(microphone.toString())) {
						return p.getDenied_alert_message();
					}
				}
			}
		}
		return null;
}

	//returns list of JSON information (Permission Enum item and its Alert message)
	private Observable<List<RequiredPermission>> getJsonPermissionList(final String url){

		// Every step of this chain runs on the scheduler chosen by subscribeOn in
		// loadJsonPermissions, so the blocking execute() stays off the main thread.
		return Observable.fromCallable(new Callable<Request>() {

			@Override
			public Request call() throws Exception {

				return new Request.Builder()
						.url(url)
						.build();

			}
		}).map(new Func1<Request, Response>() {

			@Override
			public Response call(final Request request) {

				try{
					return OkConnectionFactory.getOkHttpClient().newCall(request).execute();
				} catch(IOException e){

					DLog.e("Request error", e);
					return null;

				}

			}

		}).map(new Func1<Response, JSONObject>() {

			@Override
			public JSONObject call(Response response) {

				// Non-success responses and unreadable bodies become errors and reach onError.
				// There the mapped list is still empty, so the user goes straight to Unity.
				if (!response.isSuccessful()) {
					response.close();
					throw new RuntimeException();
				} else {
					try {
						return new JSONObject(response.body().string());
					} catch (IOException | JSONException e) {
						DLog.e("Request error", e);
						throw new RuntimeException();
					}
				}
			}

		}).map(new Func1<JSONObject, List<RequiredPermission> >() {

			@Override
			public List<RequiredPermission> call(JSONObject json) {

				JSONArray jsonArray = null;
				String alertMessage = null;
				String permission = null;

				try {
					// Expects a top-level "required_permissions" array whose objects carry
					// "permission" and "denied_alert_message".
					jsonArray = json.getJSONArray("required_permissions");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				for (int i = 0; i < jsonArray.length(); i++) {

							try {
								final JSONObject currentJSONObj = jsonArray.getJSONObject(i);
								alertMessage = currentJSONObj.getString("denied_alert_message");
								permission = currentJSONObj.getString("permission");

							} catch (JSONException e) {
								e.printStackTrace();
								continue; // an entry without both fields is left out
							}

							// Appends to the activity's own list, which is also what is returned;
							// getAlertMessageByPermissionName reads the same list later.
							requiredPermissionList.add(new RequiredPermission(alertMessage, permission));
						}
						return requiredPermissionList;
			}
		});
	}

	//loads the required permissions (with their alert messages) from the given url and then shows the permission prompts
	public void loadJsonPermissions(final String url) {
		// Both lists are cleared first so a reload never adds entries on top of the previous load.
		requiredPermissionList.clear();
		mappedManifestPermissionList.clear();
		mSubscription = getJsonPermissionList(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<RequiredPermission>>() {

			@Override
			public void onCompleted() {
				mSubscription.unsubscribe();
			}

			@Override
			public void onError(Throwable t) {
				displayPermissions();
			}

			@Override
			public void onNext(final List<RequiredPermission> requiredPermissions) {
				// An empty list skips mapping, so displayPermissions finds nothing to ask for and
				// launches Unity.
				if(requiredPermissions.size() != 0)
					mapPermissions(requiredPermissions); //Check JSON Permissions with manifest file permissions

				displayPermissions();
			}

		});
	}

	/**
	 * Each required entry of a known kind adds one manifest permission; other names add none.
	 * "STORAGE" and "PHOTOS" both add WRITE_EXTERNAL_STORAGE, so the list can hold the same
	 * permission twice.
	 */
	private void mapPermissions(List<RequiredPermission> requiredPermissionList){
		if(requiredPermissionList.size() != 0) {
			for (RequiredPermission permission : requiredPermissionList) {
				String kind = checkEnumPermissionList(permission.getPermission());
				if (kind == null) continue;
				switch (kind) {
					case "CAMERA":
						mappedManifestPermissionList.add(Manifest.permission.CAMERA);
						break;
					case "STORAGE":
						mappedManifestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						break;
					case "MICROPHONE":
						mappedManifestPermissionList.add(Manifest.permission.RECORD_AUDIO);
						break;
				}
			}
		}
	}

	//Checking Permission status of AR Compatible Features
	private void displayPermissions(){

		permissionCounter = 0; //Permission Granted Counter
		permissionRationaleCounter = 0;
		// Built before the checks and used only by requestPermissions below.
		String[] permissionArray = mappedManifestPermissionList.toArray(new String[mappedManifestPermissionList.size()]); //Convert List to Array of Strings

		if(mappedManifestPermissionList.size() != 0) {

			for (int i = 0; i < mappedManifestPermissionList.size(); i++) {
				if (ContextCompat.checkSelfPermission(this, mappedManifestPermissionList.get(i)) == PackageManager.PERMISSION_GRANTED) {
					permissionCounter++; //Counting granted permissions
				}

				if (ActivityCompat.shouldShowRequestPermissionRationale(this, mappedManifestPermissionList.get(i))) {
					permissionRationaleCounter++;
				}
			}

			// Finishing here keeps back navigation from returning to this gate.
			if (permissionCounter == mappedManifestPermissionList.size()) {//IF all permissions granted show Unity Page
				startActivity(new Intent(PermissionGateActivity.this, UnityPlayerActivity.class));
				finish();
			}else{

				// The system prompt is used only when no permission needs a rationale; its answer
				// arrives in onRequestPermissionsResult. Otherwise a dialog pointing to app
				// settings is shown for each permission that needs one.
				if(permissionRationaleCounter == 0){
					ActivityCompat.requestPermissions(this, permissionArray, MY_PERMISSIONS_REQUEST_AR);
				}else{
					for(int i = 0; i <  mappedManifestPermissionList.size(); i++){
						permission =  mappedManifestPermissionList.get(i);
					if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
						new AlertDialog.Builder(this)
								.setTitle(com.unity3d.player.R.string.ar_permission_popup_title)//Permission popup title
								.setMessage(getAlertMessageByPermissionName(permission)) //Permission Denied Alert message
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivityForResult(intent, PERMISSION_LIST);
										dialog.cancel();
									}
								}).create().show();
					}
				}
			}
		}else{
			startActivity(new Intent(PermissionGateActivity.this, UnityPlayerActivity.class));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PERMISSION_LIST) {
			permissionCounter = 0;

			// Both result codes are accepted because the real permission state is reread below
			// rather than trusting the code.
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {//Returned from the app settings screen

				if(mappedManifestPermissionList.size() != 0) {

					for (int i = 0; i < mappedManifestPermissionList.size(); i++) {
						if (ContextCompat.checkSelfPermission(this, mappedManifestPermissionList.get(i)) == PackageManager.PERMISSION_GRANTED) {
							permissionCounter++; //Counting granted permissions
						}
					}

					if (permissionCounter == mappedManifestPermissionList.size()) {//IF all permissions granted show Unity Page
						startActivity(new Intent(PermissionGateActivity.this, UnityPlayerActivity.class));
						finish();
					}else{
						// Recreating runs onCreate again, which reloads the JSON from the intent
						// extra and prompts again.
						restartActivity(this);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A list still loading is dropped, so it never reaches this activity once it is gone.
		if (mSubscription != null) mSubscription.unsubscribe();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	//Used to reload the page
	public static void restartActivity(Activity act){
		// recreate() exists from API 11; before that, finishing and restarting with the same
		// intent has the same effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			act.recreate();
		} else {
			act.finish();
			act.startActivity(act.getIntent());
		}
	}
}
