/*
 * Shows a congratulations screen for a finished level: onCreate wires click handlers for a video,
 * a certificate, three quote images, a facts image and a mind-movie item, then loadCongrats
 * fetches JSON and fills the URL fields those handlers read. Once the level is known,
 * generateCertificate asks a second service for a PDF certificate URL. Taps lead to dialogs or to
 * downloadImage, downloadPDF and downloadVideo, which check connectivity, a non-empty URL and
 * storage permission before queueing a DownloadManager request. The static congratsId and
 * fromMainFeedBackActivity must be set before the activity starts; the flag hides the up arrow and
 * adds a close item that loads the active module and restarts MainActivity.
 */
package com.lannemex.usm.modules.congrats;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.api.CongratsCertificateGenService;
import com.lannemex.usm.api.CongratsService;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.ModuleSelectionService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.Module;
import com.lannemex.usm.modules.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.json.JSONException;
import org.json.JSONObject;

public class CongratsActivity extends BaseBarActivity {

	public static final String CONGRATS_ID = "congrats_congrats_id";
	/**
	 * Passed to CongratsService in loadCongrats; being static, it keeps whatever value was set
	 * before launch and carries over to later instances until changed.
	 */
	public static int congratsId = 0;
	/**
	 * When true, the up arrow is hidden and the close menu is inflated, and closing loads the
	 * active module rather than only finishing.
	 */
	public static boolean fromMainFeedBackActivity = false;

	private ImageView imageVideoPlaceHolder;
	private String videoPlaceHolderImage;
	/**
	 * Set from the "video_file" field; until loadCongrats succeeds it is null, and a tap on the
	 * video button passes that null to Helper.playMP4Video.
	 */
	private String mainVideo;

	private ImageView imageCertificate;
	private ImageView imageQuotes1;
	private ImageView imageQuotes2;
	private ImageView imageQuotes3;
	private ImageView imageFacts;
	private ImageView imageMM;

	private String quotes1;
	private String quotes2;
	private String quotes3;

	private String facts;

	/**
	 * Image URL of the certificate from the first response, used by the "Download as Image"
	 * choice.
	 */
	private String certificate;
	/**
	 * PDF URL filled by generateCertificate's separate request, so it can still be null when the
	 * certificate dialog opens.
	 */
	private String certificatePDFFile;

	/**
	 * URL of the premade mind movie, used both for watching and for downloading in showMMDialog.
	 */
	private String lannemex;

	/**
	 * Stays 0 until the response gives a level; it names downloaded files and titles, and
	 * generateCertificate does nothing while it is 0.
	 */
	private int level;
	private boolean genCertificate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_congrats);

		/** Define action bar title **/
		getSupportActionBar().setTitle("Congrats");

		if (this.fromMainFeedBackActivity) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		/** Define watch video button **/
		RelativeLayout watchVideo = (RelativeLayout) findViewById(R.id.congrats_btn_video);
		watchVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/** Play mp4 video **/
				Helper.playMP4Video(mainVideo, getApplicationContext());
			}
		});

		imageVideoPlaceHolder = (ImageView) findViewById(R.id.activity_congrats_video_img_bg);

		// One typeface loaded from assets is shared by the four section titles.
		Typeface type = Typeface.createFromAsset(getAssets(), "Lobster.otf");

		TextView tvCert = (TextView) findViewById(R.id.congrats_tv_certificate_title);
		tvCert.setTypeface(type);

		imageCertificate = (ImageView) findViewById(R.id.congrats_image_certificate);
		imageCertificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCertificateDialog();
			}
		});

		TextView tvQuotes1 = (TextView) findViewById(R.id.congrats_tv_quotes1);
		tvQuotes1.setTypeface(type);

		imageQuotes1 = (ImageView) findViewById(R.id.congrats_img_quotes1);
		imageQuotes1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage(quotes1, "Quotes 1");
			}
		});

		imageQuotes2 = (ImageView) findViewById(R.id.congrats_img_quotes2);
		imageQuotes2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage(quotes2, "Quotes 2");
			}
		});

		imageQuotes3 = (ImageView) findViewById(R.id.congrats_img_quotes3);
		imageQuotes3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage(quotes3, "Quotes 3");
			}
		});

		TextView tvFacts = (TextView) findViewById(R.id.congrats_tv_facts_title);
		tvFacts.setTypeface(type);

		imageFacts = (ImageView) findViewById(R.id.congrats_image_facts);
		imageFacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage(facts, "Facts");
			}
		});

		TextView tvMM = (TextView) findViewById(R.id.congrats_tv_mm_title);
		tvMM.setTypeface(type);

		imageMM = (ImageView) findViewById(R.id.congrats_image_mm);
		imageMM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMMDialog();
			}
		});

		// The download methods all save under a "USM/" subpath; loadCongrats runs last, after
		// every view field it fills has been found.
		createDirIfNotExists("USM");
		loadCongrats();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The close item exists only when the flag is set, so action_congrats_close can only be
		// chosen in that case.
		if (this.fromMainFeedBackActivity) {
			getMenuInflater().inflate(R.menu.congrats, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close item does something only with the flag set; any other item, the home arrow
		// included, finishes the activity, and the super call runs in both cases.
		if (item.getItemId() == R.id.action_congrats_close) {
			if (this.fromMainFeedBackActivity) {
				loadActiveModule();
			}
		} else {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void showCertificateDialog() {
		// The dialog's which index follows this array: 0 downloads the image, 1 the PDF, and
		// anything else dismisses.
		CharSequence[] items = { "Download as Image", "Download as PDF",
				"Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(CongratsActivity.this);
		builder.setTitle("Choose").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							downloadImage(certificate, "Certificate");
						} else if (which == 1) {
							// The PDF URL comes from generateCertificate's asynchronous reply, so
							// the user is asked to retry while it is still missing.
							if (certificatePDFFile == null
									|| certificatePDFFile.equals("")) {
								showMessage("Certificate is not available, please try later.");
							} else {
								downloadPDF(certificatePDFFile);
							}
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	private void showMMDialog() {
		CharSequence[] items = { "Watch Mind Movie", "Download Mind Movie",
				"Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(CongratsActivity.this);
		builder.setTitle("Choose").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Helper.playMP4Video(lannemex,
									getApplicationContext());
						} else if (which == 1) {
							downloadVideo(lannemex);
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	private void downloadVideo(String urlFile) {
		// Checks run in order (connection, URL, permission), and each failure returns before any
		// request is built.
		if (!Helper.hasConnection(getApplicationContext())) {
			showMessage("No active internet connection found.");
			return;
		}

		// These fields stay null until loadCongrats assigns them, so null gets the same message.
		if (urlFile == null || urlFile.equals("")) {
			showMessage("File not found.");
			return;
		}

		// A false result simply returns, so nothing is queued and no message is shown here.
		if (!isStoragePermissionGranted()) {
			return;
		}

		// For level 2 the file becomes "USM/Congrats-Level-2 Mind Movie.mp4".
		String filename = "Congrats-Level-" + this.level + " Mind Movie";

		// DownloadManager.Request throws IllegalArgumentException for a URI that is not http or
		// https, as in downloadImage.
		try {
			Uri uri = Uri.parse(urlFile);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription("USM");
			request.setTitle("Congrats-Level-" + this.level + " Mind Movie");
			// Media scanning and the completion notification are only set from API 11 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}

			// On API 17 and below the file goes to the app's own external files under Documents;
			// above that, to the public Downloads folder.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				request.setDestinationInExternalFilesDir(getApplicationContext(),
						Environment.DIRECTORY_DOCUMENTS, "USM/" + filename
								+ ".mp4");
			} else {
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, "USM/" + filename + ".mp4");
			}
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned download id is not kept, and the system service carries out the
			// download without this activity.
			manager.enqueue(request);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void downloadImage(String urlFile, String type) {
		if (!Helper.hasConnection(getApplicationContext())) {
			showMessage("No active internet connection found.");
			return;
		}

		if (urlFile == null || urlFile.equals("")) {
			showMessage("File not found.");
			return;
		}

		if (!isStoragePermissionGranted()) {
			return;
		}

		// For level 3 and type "Quotes 1" the path is "USM/Congrats-Level-3-Quotes 1.png".
		String filename = "Congrats-Level-" + this.level + "-" + type;

		try {
			Uri uri = Uri.parse(urlFile);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription("USM");
			request.setTitle("Congrats-Level-" + this.level + "-" + type);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}

			// Unlike downloadVideo, both branches use the Documents folder: app-specific on API 17
			// and below, public above.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				request.setDestinationInExternalFilesDir(
						getApplicationContext(),
						Environment.DIRECTORY_DOCUMENTS, "USM/" + filename
								+ ".png");
			} else {
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOCUMENTS, "USM/" + filename
								+ ".png");
			}
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void downloadPDF(String urlFile) {
		if (!Helper.hasConnection(getApplicationContext())) {
			showMessage("No active internet connection found.");
			return;
		}

		if (urlFile == null || urlFile.equals("")) {
			showMessage("File not found.");
			return;
		}

		if (!isStoragePermissionGranted()) {
			return;
		}

		// For level 3 the path is "USM/Congrats-Level-3 Certificate.pdf".
		String filename = "Congrats-Level-" + this.level + " Certificate";

		try {
			Uri uri = Uri.parse(urlFile);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription("USM");
			request.setTitle("Congrats-Level-" + this.level + " Certificate");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				request.setDestinationInExternalFilesDir(
						getApplicationContext(),
						Environment.DIRECTORY_DOCUMENTS, "USM/" + filename
								+ ".pdf");
			} else {
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOCUMENTS, "USM/" + filename
								+ ".pdf");
			}
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void loadCongrats() {
		// Both callbacks dismiss this dialog, so it closes on success, on JSON errors and on
		// failure.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();

		CongratsService srv = new CongratsService();
		// The request carries the static congratsId and the shared persisted cookie store.
		srv.congratsId = congratsId;
		srv.execute(AppModelLocator.getInstance().persistentCookieStore);
		srv.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject je) {
				pd.dismiss();

				try {
					Integer errorCode = je.getInt("success");

					// A success value of 408 logs the user out; any other value goes on to parse
					// the fields.
					if (errorCode == 408) {
						logOut();
					} else {

						// getString throws JSONException for a missing key, so one absent field
						// skips all later assignments and jumps to the catch, leaving those fields
						// as they were.
						if (je.getString("video_file") != null) {
							mainVideo = je.getString("video_file");
						}

						if (je.getString("video_image") != null) {
							videoPlaceHolderImage = je
									.getString("video_image");
							// Only a valid URL is loaded; placeholder and error are the same
							// drawable, so a failed load shows the default background.
							if (Helper.isValidURL(videoPlaceHolderImage)) {
								Picasso.with(getApplicationContext())
										.load(videoPlaceHolderImage)
										.placeholder(R.drawable.video_button_bg)
										.error(R.drawable.video_button_bg)
										.into(imageVideoPlaceHolder);
							}
						}

						if (je.getString("generated_certificate") != null) {
							genCertificate = je
									.getBoolean("generated_certificate");
						}

						if (je.getString("level") != null) {
							level = je.getInt("level");

							getSupportActionBar()
									.setTitle("Congrats Level-" + level);

							// The certificate request is started from here, so it only ever runs
							// after a level has been read.
							generateCertificate();
						}

						if (je.getString("certificate_filename") != null) {
							certificate = je.getString("certificate_filename");
						}

						// Thumbnails load only when their string is non-empty, each cropped to a
						// circle by CircleTransformation.
						if (!je.getString("certificate_preview").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("certificate_preview"))
									.transform(new CircleTransformation())
									.into(imageCertificate);
						}

						if (je.getString("quote_1_download") != null) {
							quotes1 = je.getString("quote_1_download");
						}

						if (!je.getString("quote_1_thumb").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("quote_1_thumb"))
									.transform(new CircleTransformation())
									.into(imageQuotes1);
						}

						if (je.getString("quote_2_download") != null) {
							quotes2 = je.getString("quote_2_download");
						}

						if (!je.getString("quote_2_thumb").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("quote_2_thumb"))
									.transform(new CircleTransformation())
									.into(imageQuotes2);
						}

						if (je.getString("quote_3_download") != null) {
							quotes3 = je.getString("quote_3_download");
						}

						if (!je.getString("quote_3_thumb").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("quote_3_thumb"))
									.transform(new CircleTransformation())
									.into(imageQuotes3);
						}

						if (je.getString("fun_facts_download") != null) {
							facts = je.getString("fun_facts_download");
						}

						if (!je.getString("fun_facts_thumb").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("fun_facts_thumb"))
									.transform(new CircleTransformation())
									.into(imageFacts);
						}

						if (je.getString("premade_MM_video") != null) {
							lannemex = je.getString("premade_MM_video");
						}

						if (!je.getString("premade_MM_thumb").isEmpty()) {
							Picasso.with(getApplicationContext())
									.load(je.getString("premade_MM_thumb"))
									.transform(new CircleTransformation())
									.into(imageMM);
						}
					}

				} catch (JSONException e) {
					// Reached on any missing or mistyped field, after some fields may already have
					// been set.
					showMessage("We could not load your Congrats, please try again.");
				}

			}

			@Override
			public void onFailJSONData(String errorMessage) {
				pd.dismiss();
				showMessage("We could not load your Congrats, please try again.");
			}
		});
	}
	
	private void generateCertificate() {
		// A level of 0 means none was received, so no certificate request is sent.
		if (level == 0) {
			return;
		}

		CongratsCertificateGenService srv = new CongratsCertificateGenService();
		srv.level = level;
		srv.execute(AppModelLocator.getInstance().persistentCookieStore);
		srv.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject je) {
				try {
					Integer errorCode = je.getInt("success");

					// Errors and failures are ignored here, so certificatePDFFile keeps its old
					// value and the PDF choice reports it as unavailable.
					if (errorCode == 408) {
						logOut();
					} else {
						if (je.getString("certificate_filename") != null) {
							certificatePDFFile = je
									.getString("certificate_filename");
						}
					}

				} catch (JSONException e) {
				}

			}

			@Override
			public void onFailJSONData(String errorMessage) {
			}
		});
	}

	/**
	 * Called only from the close item when fromMainFeedBackActivity is set; it fetches the active
	 * module and swaps this screen for MainActivity.
	 */
	private void loadActiveModule() {
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.show();

		ModuleSelectionService srv = new ModuleSelectionService();
		srv.execute(AppModelLocator.getInstance().persistentCookieStore);
		srv.onResultHandler(new JSONProvider() {

			@Override
			public void onReceiveJSONData(JSONObject je) {
				pd.dismiss();

				try {

					Integer errorCode = je.getInt("success");

					if (errorCode == 408) {
						logOut();
					} else {

						AppModelLocator.getInstance().userId = je
								.getString("uid");
						// isAdmin is true only when "is_admin" is exactly "1".
						AppModelLocator.getInstance().isAdmin = je.getString(
								"is_admin").equals("1");

						// The Module is built from the response, stored as the shared active
						// module, and also passed to MainActivity as the "module_ext" extra.
						Module module = new Module();
						module.moduleId = je.getString("id");
						module.name = je.getString("module_name");
						module.audioURL = je.getString("audio");
						module.videoURL = je.getString("videoAndroid");
						module.videoPlaceHolderImage = je.getString("videoImage");
						module.workSheet = je.getString("pdf");
						module.eBook = je.getString("workbook");
						module.moduleNumber = je.getString("module_numbering");

						AppModelLocator.getInstance().activeModule = module;

						// redirect to main activity
						finish();

						// NEW_TASK with CLEAR_TASK starts MainActivity in a cleared task, so this
						// screen is not on the back stack; NO_HISTORY drops MainActivity from
						// history once the user leaves it.
						Intent openIntent = new Intent(getApplicationContext(),
								MainActivity.class);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						openIntent.putExtra("module_ext", module);
						startActivity(openIntent);
					}

				} catch (JSONException e) {
				}

			}

			@Override
			public void onFailJSONData(String errorMessage) {
				pd.dismiss();
				showMessage("We could not load your Active Module, please try again.");
			}
		});
	}

	/**
	 * Crops a bitmap to its centred square and draws it as a circle on top of a slightly larger
	 * circle, leaving a 2-pixel ring.
	 */
	private class CircleTransformation implements Transformation {

		@Override
		public Bitmap transform(Bitmap source) {
			// For a 200x300 image, size is 200, x is 0, y is 50 and radius is 100, so the middle
			// 200x200 square is kept.
			int size = Math.min(source.getWidth(), source.getHeight());

			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			float radius = size / 2f;

			Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
			// createBitmap can hand back the source itself when the crop covers the whole bitmap,
			// so source is recycled only when a new bitmap was made.
			if (squaredBitmap != source) {
				source.recycle();
			}

			Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(squaredBitmap,
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);

			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint.setColor(0xff141c26);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// paint2 keeps Paint's default colour and fills the full radius first; the shader
			// circle at radius minus 2 is then drawn over it, so only the outer 2 pixels show
			// paint2.
			canvas.drawCircle(radius, radius, radius, paint2);
			canvas.drawCircle(radius, radius, radius - 2, paint);

			// The drawn circles have been copied into bitmap, so the square intermediate is freed
			// before returning.
			squaredBitmap.recycle();
			return bitmap;
		}

		@Override
		public String key() {
			// Picasso uses this key for caching; a new random value on each call gives every
			// transformed result its own key.
			return String.valueOf(Math.random());
		}

	}

}
