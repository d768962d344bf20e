/*
 * Binds ticket rows into animated cards for the list shown by TicketList. Each row shows formatted
 * ticket details and downloads its image in the background. The image is saved to a file and kept
 * in caches keyed by list position. The row's buttons open the saved image full screen, confirm a
 * resolve that is allowed only near the site, confirm a return, or start map directions to the
 * branch. Binding the last row of a list whose size is a multiple of 10 asks TicketList for the
 * next page; for example, 20 rows request page 3.
 */
package com.ralvanix.samabank;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

public class LazyAdapter extends ArrayAdapter<RowItem> {

	/**
	 * The hosting activity, used to inflate rows, build dialogs, start activities and request more
	 * tickets.
	 */
	TicketList context;
	/**
	 * Stores the saved file name for a position, written together with imagePaths and tempImages.
	 */
	public SparseArray<String> imageTitles;
	/**
	 * Stores the saved file path for a position, which the full-screen button passes on.
	 */
	public SparseArray<String> imagePaths;
	/**
	 * Stores the decoded bitmap for a position; a hit lets getView skip the download and hide the
	 * spinner.
	 */
	public SparseArray<Bitmap> tempImages;
	/**
	 * Holds the device data directory path, which differs from the external files directory that
	 * getOutputFile writes to.
	 */
	public String sdcardPath;
	/**
	 * Read once at the start of each download's background step.
	 */
	public boolean cancelDownload;
	/**
	 * Read once per adapter to choose how DownloadImageTask is started.
	 */
	private int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	public LazyAdapter(Context context, int resourceId, List<RowItem> items) {
		super(context, resourceId, items);
		// The context passed in must be a TicketList, or this cast throws ClassCastException.
		this.context = (TicketList) context;
		imageTitles = new SparseArray<String>();
		imagePaths = new SparseArray<String>();
		tempImages = new SparseArray<Bitmap>();
		sdcardPath = Environment.getDataDirectory().getPath();

	}

	/* view holder class */
	public class ViewHolder {
		LinearLayout card;
		TextView title;
		TextView description;
		TextView returnTicket;
		ImageButton fullScreenImage;
		ImageButton editTicket;
		ImageView image;
		ProgressBar progressBar;
		ImageView locateBranch;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final RowItem rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewHolder holder;

		// A new row is inflated only when no recycled view is offered, and its child views are
		// looked up once and kept in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row, null);
			holder = new ViewHolder();
			holder.card = (LinearLayout) convertView.findViewById(R.id.card);
			holder.image = (ImageView) convertView.findViewById(R.id.list_image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.editTicket = (ImageButton) convertView.findViewById(R.id.edit_ticket);
			holder.fullScreenImage = (ImageButton) convertView.findViewById(R.id.fullscreen_image);
			holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.progressBar_ticketrow));
			holder.locateBranch = (ImageView) convertView.findViewById(R.id.locateBranch);
			holder.returnTicket = (TextView) convertView.findViewById(R.id.returnButton);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Runs on every bind, including recycled rows, so each card animates as it appears.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.card_animation);
		holder.card.startAnimation(animation);

		holder.title.setText(Html.fromHtml("<b>" + rowItem.getMetricName() + "</b>"));
		String name = "";
		
		// Survey type "2" or "3" gets the merchant label, "1" the brand label, and any other type
		// leaves the label empty.
		if(rowItem.getSurveyType().equals("2") || rowItem.getSurveyType().equals("3")) name = "Merchant Name: ";
		else if (rowItem.getSurveyType().equals("1")) name = "Brand Name: ";

		// Response and status are shown in red inside the same HTML block as the other fields.
		holder.description.setText(Html.fromHtml("<b>" + name + "</b>" + rowItem.getMerchantName() + "<br/><b> Terminal ID: </b>"
				+ rowItem.getTerminalId() + "<br/><b> Incident Metric: </b>" + rowItem.getTitle()+ "<br/><b>Response: </b><font color=#D64B46>" + rowItem.getAnswer()
				+ "</font><br/><b>Status: </b><font color=#D64B46>" + rowItem.getStatus() + "</font><br/><b>Creation Date: </b>" + rowItem.getCreationDate()));

		
		
		holder.fullScreenImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent imageIntent = new Intent(context, FullScreenImage.class);
				imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Until this position's image has been saved, the lookup returns null and the
				// extra is null.
				imageIntent.putExtra("imagePath", imagePaths.get(position));
				context.startActivity(imageIntent);
			}
		});

		Log.e("LazyAdapter", "::"+rowItem.getTicketID());
		// Opens the resolve confirmation with the ticket's fields and coordinates.
		holder.editTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ticketResolveConformationAlert(rowItem.getTitle(), rowItem.getClient(), rowItem.getTicketID(), rowItem.getStatus_id(), rowItem.getLatitude(), rowItem.getLongitude());
				
			}
		});
		
		
		// Opens the return confirmation, which carries no coordinates.
		holder.returnTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ticketReturnConformationAlert(rowItem.getTitle(), rowItem.getClient(), rowItem.getTicketID(), rowItem.getStatus_id());
			
			}
		});
		
		// Shown again on each bind, since a recycled row may have hidden it for another ticket.
		holder.locateBranch.setVisibility(View.VISIBLE);
		holder.locateBranch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A null or empty latitude hides the button instead of opening directions.
				if(rowItem.getLatitude() != null && !rowItem.getLatitude().equals("")){
					locateBranch(rowItem.getLatitude(), rowItem.getLongitude());
				}
				else v.setVisibility(View.GONE);
			}
		});
		
		
		
		// The cache is keyed by position. A miss starts a new download task on every bind of that
		// position until one succeeds. The tag tells a download whether the row still shows its
		// position.
		holder.image.setTag(position);
		// The spinner shows only while this position has no cached bitmap.
		holder.progressBar.setVisibility(tempImages.get(position) != null ? View.INVISIBLE : View.VISIBLE);
		if (tempImages.get(position) != null)
			holder.image.setImageBitmap(tempImages.get(position));
		else {
			// Clears any bitmap left from the row's previous position while the download runs.
			holder.image.setImageBitmap(null);
			if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				// The thread-pool executor lets several row downloads run at the same time.
				new DownloadImageTask(holder.image, rowItem.getImageURL(), holder.progressBar, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// On these older API levels the plain execute() call is used.
				new DownloadImageTask(holder.image, rowItem.getImageURL(), holder.progressBar, position).execute();
			}
		}

		// Request the next page when the last row of a full page is shown
		if ((position + 1) == getCount() && getCount() % 10 == 0 && TicketList.loadMore)
			context.loadMoreTickets((getCount()/10)+1);

		return convertView;
	}

	
	/**
	 * Builds a maps directions URL from the last known GPS fix to the given coordinates and
	 * targets the Google Maps activity; with no fix it calls Utility.checkGPS.
	 */
	private void locateBranch(String latitude, String longitude) {

		if(GPSLocationService.location != null){
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		            Uri.parse("http://maps.google.com/maps?saddr="+GPSLocationService.location.getLatitude()+","+GPSLocationService.location.getLongitude()+"&daddr="+latitude+","+longitude)); 
		              
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			context.startActivity(intent);
		}
		else{
			Utility.checkGPS(context, false);
		}
		
	
	}
	
	/**
	 * Flow on Yes: Utility.checkGPS must return true, and a stored fix must exist. A fresh single
	 * fix is then requested, and ResolveActivity opens only if that fix is within 600 metres of
	 * the ticket's coordinates.
	 */
	private void ticketResolveConformationAlert(final String ticketTitle, final String client, final String ticket_id, final String status_id,
			final String latitude, final String longitude) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(context.getString(R.string.ticket_confirmation_text));
		dialog.setCancelable(false);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// When this returns false, nothing more happens after the dialog closes.
				if (Utility.checkGPS(context, false)) {

					// The stored fix only decides whether to go on; the distance is measured from
					// the fresh fix requested below.
					if (GPSLocationService.location != null) {

						final Location destination = new Location("");
						// The ticket coordinates must be numeric strings here, since
						// Double.parseDouble throws otherwise.
						destination.setLatitude(Double.parseDouble(latitude));
						destination.setLongitude(Double.parseDouble(longitude));
						Log.e("accuracy", GPSLocationService.location.getAccuracy() + "" + "Lat= " + latitude + "LONG= " + longitude);

						final ProgressDialog progressDialog = new ProgressDialog(context);
						progressDialog.setMessage("Please wait! Fetching your geo location.");
						progressDialog.show();
						SingleShotLocationProvider.requestSingleUpdate(context, new SingleShotLocationProvider.LocationCallback() {

							@Override
							public void onNewLocationAvailable(Location location) {

								// Only allow resolving when within 600 metres of the site
								if (location.distanceTo(destination) <= 600) {
									// Carries the ticket fields and coordinates to
									// ResolveActivity.
									Intent resolveIntent = new Intent(context, ResolveActivity.class);
									resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									resolveIntent.putExtra("ticketTitle", ticketTitle);
									resolveIntent.putExtra("ticketID", ticket_id);
									resolveIntent.putExtra("status_id", status_id);
									resolveIntent.putExtra("client", client);
									resolveIntent.putExtra("latitude", latitude);
									resolveIntent.putExtra("longitude", longitude);
									
									context.startActivity(resolveIntent);

								} else {
									(new Utility()).infoAlert(context, "", "Please go near to the site to resolve ticket.");
								}

								// The progress dialog is dismissed after both the resolve and the
								// too-far outcomes.
								progressDialog.dismiss();

							}
						});
					}

					else {
						(new Utility()).infoAlert(context, "", "Geo-code missing. Please try again.");
					}
				}
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * On Yes, opens ReturnActivity with the title, id, status and client, without any location
	 * check.
	 */
	private void ticketReturnConformationAlert(final String ticketTitle, final String client, final String ticket_id, final String status_id) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("Please confirm you want to return this Ticket.");
		dialog.setCancelable(false);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				Intent resolveIntent = new Intent(context, ReturnActivity.class);
                resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resolveIntent.putExtra("ticketTitle", ticketTitle);
                resolveIntent.putExtra("ticketID", ticket_id);
                resolveIntent.putExtra("status_id", status_id);
                resolveIntent.putExtra("client", client);
                
               context.startActivity(resolveIntent);
				
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Downloads one row image, saves it as a file, and caches it. The Context parameters are
	 * unused, and the result tells whether the file was saved.
	 */
	private class DownloadImageTask extends AsyncTask<Context, Integer, Boolean> {
		/**
		 * The row's image view, whose tag is compared with position before the result is shown.
		 */
		private ImageView bmImage;
		private String url;
		private ProgressBar bar;
		/**
		 * Stays null until a stream decodes, and is put into tempImages on success.
		 */
		private Bitmap downloadedImage;
		/**
		 * The part of the URL after its last slash, used as the saved file's name.
		 */
		private String fileName;
		private int position;

		private File tempFile;

		public DownloadImageTask(ImageView bmImage, String url, ProgressBar bar, int position) {

			this.bmImage = bmImage;
			this.url = url;
			this.bar = bar;
			this.position = position;

		}

		@Override
		protected void onPreExecute() {

			Log.e("---Dowloaded file------", url + ":" + url.lastIndexOf('/'));

			try {
				// For a URL ending in "/img/a.jpg" this yields "a.jpg"; with no slash, lastIndexOf
				// gives -1, so the whole URL is used.
				fileName = url.substring((url.lastIndexOf('/') + 1));

			} catch (Exception e) {
				Log.e("---Exception------", e.toString());
				e.printStackTrace();
			}

			// The target file is worked out on the UI thread before the background step starts.
			tempFile = getOutputFile(fileName);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Context... cont) {

			if (cancelDownload) {
				this.cancel(true);
			}
			downloadedImage = null;
			Log.e("creating file", fileName);

			try {

				InputStream in = new URL(url).openStream();

				// If the stream does not decode, this gives null, so compress throws and the catch
				// returns false.
				downloadedImage = BitmapFactory.decodeStream(in);

				OutputStream out = new FileOutputStream(tempFile);
				// The image is always re-encoded as JPEG at quality 100, whatever the file name's
				// extension.
				downloadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				// The output stream is closed before the input stream, and both are closed only on
				// the success path.
				out.close();
				in.close();
				Log.e("Error", fileName);
				return true;

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The caches are written here, on the UI thread that reads them, and only after the
			// file is saved. A failure leaves this position uncached, so it is retried on the next
			// bind.
			if (result) {
				imageTitles.put(position, fileName);
				imagePaths.put(position, tempFile.getPath());
				tempImages.put(position, downloadedImage);
			}
			// A row recycled for another position meanwhile is left to that position's download.
			if (!bmImage.getTag().equals(position)) return;

			// The fade-in runs only when this row still shows the downloaded position.
			Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			bmImage.startAnimation(fadeInAnimation);

			// downloadedImage is null after a failed download, which clears the image.
			bmImage.setImageBitmap(downloadedImage);

			// The spinner is hidden after both success and failure.
			bar.setVisibility(View.INVISIBLE);

			super.onPostExecute(result);
		}
	}

	/**
	 * Returns a file in the "video" folder of the first external files directory.
	 */
	public File getOutputFile(String fileName) {

		File mediaStorageDir;

		// Index 0 is the primary storage volume that ContextCompat reports.
		mediaStorageDir = ContextCompat.getExternalFilesDirs(context, "video")[0];

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// A failed mkdirs is only logged, and the path is still returned, so a later write to
			// it would fail.
			if (!mediaStorageDir.mkdirs()) {
				Log.e("FFGApp", "failed to create directory");

			}
		}

		// The name is appended as given, so a null name makes the last path part "null".
		return new File(mediaStorageDir.getPath() + File.separator + fileName);
	}

}
