/*
 * Shows a getting-started screen with two video thumbnails and a link button, all driven by the
 * gettingStarted JSON object held in AppModelLocator. Each video tap reads a URL key from that
 * object and hands it to Helper.playMP4Video. In onCreate the thumbnails are loaded with Picasso
 * when their URLs pass Helper.isValidURL. The feature-video frame is shown only when
 * new_features_show is "1". If gettingStarted is null, both taps do nothing and the default images
 * and hidden frame remain.
 */
package com.lannemex.usm.modules.gettingstarted;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class GettingStartedActivity extends BaseBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getting_started);
		getSupportActionBar().setTitle("Getting Started");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// play video
		ImageView btnVideo = (ImageView) findViewById(R.id.getting_started_btn_video);
		btnVideo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No video plays until gettingStarted has been loaded into the model.
				if (AppModelLocator.getInstance().gettingStarted != null)
				{
					try
					{
						// getString throws JSONException when the key is missing; the exception is
						// only printed and nothing plays.
						Helper.playMP4Video(AppModelLocator.getInstance().gettingStarted.getString("androidVideo"),getApplicationContext());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		// play feature video
		ImageView btnVideoFeature = (ImageView) findViewById(R.id.usm_feature_btn_video);
		btnVideoFeature.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppModelLocator.getInstance().gettingStarted != null)
				{
					try
					{
						// Same flow as the main video, but it reads the new-features key.
						Helper.playMP4Video(AppModelLocator.getInstance().gettingStarted.getString("new_features_video_android"),getApplicationContext());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		// creation kit button
		Button btnCreationKit = (Button) findViewById(R.id.getting_started_btn_mm_creation_kit);
		btnCreationKit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openBrowser("http://www.vendor.example/creationkit/login");
			}
		});
		
		// The frame is hidden first, so it stays hidden unless the flag check below turns it on,
		// including when gettingStarted is null or parsing fails.
		LinearLayout gsFeatureFrame = (LinearLayout) findViewById(R.id.gs_usm_feature_ll);
		gsFeatureFrame.setVisibility(View.GONE);
		if (AppModelLocator.getInstance().gettingStarted != null)
		{
			try
			{
				if (AppModelLocator.getInstance().gettingStarted.has("videoImage"))
				{
					String imageURL = AppModelLocator.getInstance().gettingStarted.getString("videoImage");
					if (Helper.isValidURL(imageURL))
					{
						// The same drawable serves as placeholder and error image, so a failed
						// download looks the same as one still loading.
						Picasso.with(this).load(imageURL).placeholder(R.drawable.video_button_bg).error(R.drawable.video_button_bg).into(btnVideo);
					}
				}
				
				// The flag is compared as the string "1". A numeric 1 in the JSON also matches,
				// because getString converts it to text.
				if(AppModelLocator.getInstance().gettingStarted.has("new_features_show") && AppModelLocator.getInstance().gettingStarted.getString("new_features_show").equals("1"))
				{
					gsFeatureFrame.setVisibility(View.VISIBLE);
					if (AppModelLocator.getInstance().gettingStarted.has("new_features_video_image"))
					{
						String imageURLFeature = AppModelLocator.getInstance().gettingStarted.getString("new_features_video_image");
						if (Helper.isValidURL(imageURLFeature))
						{
							Picasso.with(this).load(imageURLFeature).placeholder(R.drawable.video_button_bg).error(R.drawable.video_button_bg).into(btnVideoFeature);
						}
					}
				}
				
			}
			catch (JSONException e)
			{
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item, including the up arrow, closes the screen.
		this.finish();
		return super.onOptionsItemSelected(item);
	}
}
