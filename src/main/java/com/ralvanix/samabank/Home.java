/*
 * Home screen shown after login: it greets the user, shows their bank's logo, loads a region list
 * and a list of database names from the server, and sends the chosen region, date, database and
 * terminal id to TicketList. The two loading tasks share the listsLoading counter, so the progress
 * view stays up until both have finished. Static fields keep the loaded lists, the picked date and
 * the chosen database across activity instances. Logout asks for confirmation, posts a logout
 * request, clears the stored login flag and returns to LoginActivity.
 */
package com.ralvanix.samabank;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends ActionBarActivity implements DialogHomeClickListener {

public String tag = "Home";
public ProgressDialog dialog;

/**
 * Read by other screens through the class; written in subitQuery from the trimmed date field.
 */
public static String dateText;
public static String branchCodeLocate;

private ImageView resetDate;

private EditText ticketRangeET;

private View mLoginFormView;
private View mLoginStatusView;

private String branchType;
private EditText etDate;
 
private Spinner bankSpinner;
private int bankType;
/**
 * Set true in onCreate and false in onDestroy, so it reflects whether an instance is alive.
 */
public static boolean isActivityRunning;
DatePickerFragment date;
RadioGroup genderView;
MobileInternetConnectionDetector mobileInternetConnectionDetector;

/**
 * Kept static so that a new Home instance reuses lists already fetched and skips the matching
 * server request in onCreate.
 */
public static String[] items, dbItems;
public static String dbSelected;
/**
 * Parallel to bankNames: the drawable at index i belongs to the name at index i, and onCreate
 * joins the two arrays into bankNamesImageMap.
 */
private int[] bankImageId = {R.drawable.al_bilad_bank,R.drawable.al_rajhi_bank,R.drawable.alinma_bank,
	R.drawable.arab_national_bank,R.drawable.bank_al_jazira,R.drawable.national_commercial_bank,R.drawable.riyad_bank,
	R.drawable.samba,R.drawable.saudi_british_bank,R.drawable.saudi_fransi_bank,R.drawable.saudi_hollandi_bank,
	R.drawable.saudi_investment_bank};

private String[] bankNames = {"Al Bilad Bank","Al Rajhi Bank","Alinma Bank",
		"Arab National Bank","Bank Al Jazira","National Commercial Bank","Riyad Bank",
		"Samba","Saudi British Bank","Saudi Fransi Bank","Saudi Hollandi Bank","Saudi Investment Bank"};

private HashMap<String, Integer> bankNamesImageMap = new HashMap<String,Integer>();
private int currentMonth, currentDay;
/**
 * Filled by onDateSelector. Month is 1 to 12 here, and all three stay 0 until a date is picked,
 * which subitQuery checks as "0-0-0".
 */
public static int monthSelected, daySelected, yearSelected;

/**
 * Region code sent with a query. It stays null until the spinner reports a selection.
 */
String sourse_type=null;
/** Region and database requests still running; the form shows again when both are done. */
private int listsLoading;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
   
    //creating hashmap for images
    for(int i=0 ; i<bankNames.length; i++){
    	bankNamesImageMap.put(bankNames[i],bankImageId[i]);
    }
    mobileInternetConnectionDetector = new MobileInternetConnectionDetector(this);
    isActivityRunning = true;
    
    etDate = (EditText)findViewById(R.id.etBranchCode);
    resetDate = (ImageView)findViewById(R.id.reset_date);
    
    // Custom ProgressDialog that swaps the indeterminate spinner drawable once the dialog's views
    // exist, which is why the change is made in its own onCreate.
    dialog = new ProgressDialog(Home.this){
    	@Override
    	protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		ProgressBar bar = (ProgressBar) findViewById(android.R.id.progress);
    	    bar.setIndeterminateDrawable(getResources().
    	      getDrawable(R.drawable.my_progress_indeterminate));}};
    
    // Html.fromHtml applies the white font tag, since the action bar title takes styled text
    // rather than a colour setting.
    getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + "Welcome, " + LoginActivity.userName+"</font>"));
    getSupportActionBar().setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + LoginActivity.userBankName+"</font>"));
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg_color)));  
    
    // The logo is looked up with the trimmed userBankName as the key. If there is no match, get
    // returns null and unboxing it throws. The catch then leaves the layout's default image.
    try{
    	((ImageView)findViewById(R.id.bank_Logo)).setImageResource(bankNamesImageMap.get(LoginActivity.userBankName.trim()));
    }catch (Exception e) {
		e.printStackTrace();
	}
    
    bankSpinner = (Spinner)findViewById(R.id.bankSpinner);
    bankSpinner.setBackgroundResource(R.drawable.spinner_bg);
    mLoginFormView = findViewById(R.id.login_form);
    mLoginStatusView = findViewById(R.id.login_status);
    
    resetDate.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			etDate.setText("");
			resetDate.setVisibility(View.GONE);
		}
	});
    
    bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Spinner positions 0, 1 and 2 map to fixed region codes. Any later position leaves
			// the previous code in place.
			if (position == 0) {
				sourse_type = "4C";
			} else if (position == 1) {
				sourse_type = "IN";
			} else if (position == 2) {
				sourse_type = "MN";
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
    
    // With cached regions the adapter is set at once and no request is made. If both lists are
    // cached, listsLoading stays 0 and the progress view is never shown.
    if (items == null) {
		new GetRegionsFromServer().execute();
	} else {
		bankSpinner.setAdapter(new ArrayAdapter(this, R.layout.adapter_item, items));
	}
    
    if(dbItems == null) new GetDBFromServer().execute();
    
    
}

@Override
public void onRandomClick() {
	
	etDate.setText(daySelected+"/"+monthSelected+"/"+yearSelected);
	resetDate.setVisibility(View.VISIBLE);
}




@Override
public void onSelectClick() {
	etDate.setText(daySelected+"/"+monthSelected+"/"+yearSelected);
	resetDate.setVisibility(View.VISIBLE);
	
}




@Override
protected void onDestroy() {
	super.onDestroy();
	isActivityRunning = false;
	Log.e("onDestroy", "Home-------------");
}
	   
	    
/**
 * Builds a non-cancelable dialog that shows only the message, with a single OK button that
 * dismisses it. Both list tasks use it on failure.
 */
public void infoAlert(String title,String errorMessage) {
	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	dialog.setMessage(errorMessage);
	dialog.setCancelable(false);
	dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int buttonId) {
			dialog.cancel();
				
		}
	});
    dialog.show();
}


public void showConfirmationAlert(){
	    
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Confirm Logout ?");
	    	builder.setMessage("Are you sure you want to logout?")
				   .setCancelable(false)
				   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    		   dialog.cancel();
				    		   // Without a connection the logout request is skipped, and only a
				    		   // toast is shown. The keyboard is hidden in both cases.
				    		   if (mobileInternetConnectionDetector.hasConnection())
				    		   new LogoutTask().execute(Home.this);
				    		   else
				    			   Toast.makeText(Home.this, "No Internet connection available", Toast.LENGTH_LONG).show();
				    		   
				    	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					       imm.hideSoftInputFromWindow(etDate.getWindowToken(), 0);
				       }
				   })
				   
				   .setNegativeButton("No", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				            dialog.cancel();
				       }
				   });
	    	AlertDialog alert = builder.create();
	    	alert.show();
	   
}



@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.home_activity_menu, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	if(item.getItemId() == R.id.action_logout){
		showConfirmationAlert();
	}
	return true;
}


/**
 * Target of the submit button. The date extra is sent as year-month-day without zero padding, for
 * example day 5 of month index 2 becomes "...-3-5". An empty string is sent when no date was
 * picked or the field was cleared.
 */
public void subitQuery(View view){
	
	// sourse_type stays null when the region list failed to load and the spinner is empty.
	if (sourse_type == null) {
		Toast.makeText(this, "Please select a region", Toast.LENGTH_LONG).show();
		return;
	}
	dateText = etDate.getText().toString().trim();
	branchType = sourse_type.trim();
	
	if (mobileInternetConnectionDetector.hasConnection()) {
		Intent intent = new Intent(this,TicketList.class);
		String bankSelected = bankSpinner.getSelectedItem().toString();
		String dateSelected = yearSelected+"-"+monthSelected+"-"+daySelected;
		// The reset icon clears only the text field, not the static date fields. Checking the
		// field length keeps a cleared date from being sent.
		if(dateSelected.equals("0-0-0")||etDate.length()==0){
			dateSelected = "";
		}
		intent.putExtra("bank", bankSelected);
		intent.putExtra("date", dateSelected);
		intent.putExtra("dbSelected", dbSelected);
		intent.putExtra("terminal_result_id", ((EditText) findViewById(R.id.etTerminalId)).getText().toString());
		startActivity(intent);
		
	} else {
		Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
	}
	
	// Runs whether or not the activity was started, so the keyboard closes either way.
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(etDate.getWindowToken(), 0);
	
}



@Override
protected void onResume() {
	if (!mobileInternetConnectionDetector.hasConnection()) {
		Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
	}
	super.onResume();
}



public void showAlertDialog(Context context, String title, String message, int value){
	    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	  if (value == 1) {
            	}
          }

         });

        // Showing Alert Message
        alertDialog.show();
	
}

/**
 * Cross-fades between the status view and the form. Both views are made visible first so the fade
 * can run, and each animation's end listener sets the final visibility. Below API 13 only the
 * status view is toggled.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
private void showProgress(final boolean show) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

		mLoginFormView.setVisibility(View.VISIBLE);
		mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	} else {
		// The ViewPropertyAnimator APIs are not available, so simply show
		// and hide the relevant UI components.
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}



/**
 * Posts the token with a logout request. onPostExecute clears the login flag and opens
 * LoginActivity when the background step returns true.
 */
class LogoutTask extends AsyncTask<Context, Integer, Boolean> {

	private String response;
	private CharSequence message;
	private ArrayList<NameValuePair> pairs;
	
    protected void onPreExecute() {
    	
    	mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginFormView.setVisibility(View.GONE);
    	
    	pairs = new ArrayList<NameValuePair>();
    	pairs.add(new BasicNameValuePair("token", LoginActivity.mToken));
    	pairs.add(new BasicNameValuePair("request-for","sama-logout"));
    	
    	super.onPreExecute();
    }
   
    
    protected Boolean doInBackground(Context... context) {
    	String mURL = getString(R.string.mApi);
    	
    	try {
    		RestApi api = new RestApi();
			response = api.getResponse(mURL, pairs);
			Log.e(tag, "\nResponse" + response);
			
			// Any response that parses and has a status field yields true, whatever the status
			// value. Only network or JSON exceptions lead to false.
			JSONObject responseObject = new JSONObject(response);
			if (responseObject.getString("status").equalsIgnoreCase("ok")) {
				message = responseObject.getString("message");
				Log.e(tag, "\nLogout Message::" + message);
				return true;
			} else {
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return false;
    	
    }

    protected void onPostExecute(Boolean result) {
    	
    	mLoginStatusView.setVisibility(View.GONE);
		mLoginFormView.setVisibility(View.VISIBLE);
    	if (result) {
    		try {
    			setLoginStatus(false);
				Intent intent = new Intent(Home.this, LoginActivity.class);
				// SINGLE_TOP reuses a LoginActivity already at the top of the stack. finish() then
				// removes Home, so Back does not return to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} catch (Exception e) {
			}
		}
    	super.onPostExecute(result);
    }
    
    public void setLoginStatus(boolean value) {
		
		// commit() writes the flag synchronously before the activity finishes, so the next launch
		// sees the user as logged out.
		SharedPreferences pref = getSharedPreferences("Login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("login_status",value);
        editor.commit();
		
	}
    
}



/**
 * Fetches the database names with the same token and API URL as the other requests. It expects a
 * JSON object with status "ok" (any letter case) and a db_name array.
 */
public class GetDBFromServer extends AsyncTask<Void, Void, Boolean> {

	private String response;
	private String errorMessage;
	private ArrayList<NameValuePair> pairs;
	private JSONArray dbName;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("token", LoginActivity.mToken));
		pairs.add(new BasicNameValuePair("request-for", "sama-db"));
		// The form stays hidden until the last list task's onPostExecute calls showProgress(false),
		// which happens on both success and failure.
		listsLoading++;
		showProgress(true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String mURL = getString(R.string.mApi);

		try {
			RestApi api = new RestApi();
			response = api.getResponse(mURL, pairs);
			Log.e(tag, "Response" + response);
			
			JSONObject responseObject = new JSONObject(response);
			
			if (responseObject.getString("status").equalsIgnoreCase("ok")) {
				dbName = responseObject.getJSONArray("db_name");
				return true;
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean success) {

		if (success) {
			// Each JSON entry is copied as a string. An entry that cannot be read stays null in
			// dbItems.
			dbItems = new String[dbName.length()];
			
			for (int i = 0; i < dbName.length(); i++) {
				try {
					dbItems[i] = dbName.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The last name in the server's list becomes the default database passed to
			// TicketList.
			dbSelected =dbItems[dbItems.length-1];
		} else {
			infoAlert("Invalid code", errorMessage);
		}
		
		// Decrementing on both paths keeps the counter balanced, so a failed request cannot leave
		// the form hidden.
		if (--listsLoading == 0) showProgress(false);
	}
}


/**
 * Same request and response handling as GetDBFromServer, but it reads a regions array and loads it
 * into bankSpinner. That triggers the spinner listener, which sets sourse_type.
 */
public class GetRegionsFromServer extends AsyncTask<Void, Void, Boolean> {

private String response;
private String errorMessage;
private ArrayList<NameValuePair> pairs;
private JSONArray regions;

@Override
protected void onPreExecute() {
	super.onPreExecute();

	pairs = new ArrayList<NameValuePair>();
	pairs.add(new BasicNameValuePair("token", LoginActivity.mToken));
	pairs.add(new BasicNameValuePair("request-for", "sama-regions"));
	listsLoading++;
	showProgress(true);
}

@Override
protected Boolean doInBackground(Void... params) {
	String mURL = getString(R.string.mApi);

	try {
		RestApi api = new RestApi();
		response = api.getResponse(mURL, pairs);
		Log.e(tag, "Response" + response);
		
		JSONObject responseObject = new JSONObject(response);
		
		if (responseObject.getString("status").equalsIgnoreCase("ok")) {
			regions = responseObject.getJSONArray("regions");
			return true;
		}
		
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e) {
		e.printStackTrace();
	} catch (Exception e) {
		return false;
	}

	return false;
}

@Override
protected void onPostExecute(Boolean success) {

	if (success) {
		items = new String[regions.length()];
		
		for (int i = 0; i < regions.length(); i++) {
			try {
				items[i] = regions.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Setting the adapter here, on the UI thread, is what fills the spinner on first load.
		// Later instances reuse the static items.
		bankSpinner.setAdapter(new ArrayAdapter(Home.this, R.layout.adapter_item, items));
	} else {
		infoAlert("Invalid code", errorMessage);
	}
	
	if (--listsLoading == 0) showProgress(false);
}
}


@Override
protected void onPause() {
	
	// Restores the form when leaving the screen, so the progress view is not left showing if the
	// activity is shown again.
	mLoginStatusView.setVisibility(View.GONE);
	mLoginFormView.setVisibility(View.VISIBLE);
	
	super.onPause();
}



/**
 * The date picker reports a zero-based month, so adding 1 stores 1 to 12. The text field itself is
 * written only by onSelectClick and onRandomClick.
 */
DatePickerDialog.OnDateSetListener onDateSelector = new DatePickerDialog.OnDateSetListener() {

	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Values are stored only when the fragment's iModeAction() returns 1. Otherwise the
		// earlier selection is kept.
		if (date.iModeAction() == 1) {
			yearSelected = year;
			monthSelected = month+1;
			daySelected = day;
		}
	}
	};

/**
 * Creates a new fragment on each tap and seeds it with today's date. The month argument uses
 * Calendar's zero-based month, which matches the picker.
 */
public void showDatePicker(View view) {

	date = new DatePickerFragment();
	Calendar calender = Calendar.getInstance();
	Bundle args = new Bundle();
	currentMonth = calender.get(Calendar.MONTH);
	currentDay = calender.get(Calendar.DAY_OF_MONTH);
	args.putInt("year", calender.get(Calendar.YEAR));
	args.putInt("month", calender.get(Calendar.MONTH));
	args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
	date.setArguments(args);

	// The listener must be set before show(), so that onDateSelector receives the chosen date.
	date.setCallBack(onDateSelector);
	date.show(getSupportFragmentManager(), "Date Picker");
}


}
