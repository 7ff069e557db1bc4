/*
 * Binds each forum post to a row of forum_detail_item: the poster's thumbnail, nick name and date,
 * the post body rendered from HTML, a video button, a quote button and three reaction counters.
 * Taps on the video and quote buttons go to the OnReceiveQuote handler set through
 * setOnReceiveQuoteMessageHandler. With no handler set, those taps do nothing. Taps on a reaction
 * button go to updateReaction. It sends the vote through ForumReactionUpdateService with the
 * shared cookie store. It then writes the returned total into that reaction's counter, or shows
 * the server's error message in the row.
 */
package com.lannemex.usm.forums;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.ForumReactionUpdateService;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.ForumDetail;
import com.lannemex.usm.model.ForumPostReaction;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPostDetailAdapter extends ArrayAdapter<ForumDetail> {
	private List<ForumDetail> forumDetailList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Stays null until setOnReceiveQuoteMessageHandler is called; each listener reads it at tap
	 * time, so a handler set after rows are bound still receives their taps.
	 */
	private OnReceiveQuote quoteHandler = null;

	public ForumPostDetailAdapter(Context c, int textViewResourceId,
			List<ForumDetail> objects) {
		super(c, textViewResourceId, objects);
		forumDetailList = objects;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = c;
	}

	public void setOnReceiveQuoteMessageHandler(OnReceiveQuote quoteHandler) {
		this.quoteHandler = quoteHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view below is reset and every listener reassigned on each
		// bind; otherwise a reused row would keep the previous post's state and callbacks.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.forum_detail_item, null);

		final ForumDetail forumPost = forumDetailList.get(position);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.forum_post_detail_item_img);
		// When the thumbnail URL fails Helper.isValidURL, a fixed placeholder image is loaded
		// instead, so a recycled row never keeps the previous poster's picture.
		if (Helper.isValidURL(forumPost.thumbURL)) {
			Picasso.with(context).load(forumPost.thumbURL).into(imageView);
		} else {
			Picasso.with(context)
					.load("https://www.sample-site.example/images/no_photo.jpg")
					.into(imageView);
		}

		String dateString = forumPost.nick_name + " " + forumPost.date;
		TextView tv_title = (TextView) convertView
				.findViewById(R.id.forum_post_detail_item_tv_title);
		tv_title.setText(dateString);

		TextView tv_comment = (TextView) convertView
				.findViewById(R.id.forum_post_detail_item_tv_comment);
		tv_comment.setKeyListener(null);
		tv_comment.setText(Html.fromHtml(forumPost.post));

		ImageButton videoButton = (ImageButton) convertView
				.findViewById(R.id.forum_post_detail_item_video_button);
		// The button is hidden first and shown only when the post has at least one video, so a
		// recycled row from a post with videos does not keep a visible button.
		videoButton.setVisibility(View.INVISIBLE);
		if (forumPost.videos.size() > 0) {
			videoButton.setVisibility(View.VISIBLE);
		}
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quoteHandler != null) {
					quoteHandler.onTapVideoButton(forumPost.videos);
				}
			}
		});

		ImageButton imageButton = (ImageButton) convertView
				.findViewById(R.id.forum_post_detail_item_img_button);
		// The quote button passes the raw post HTML and the post id, not the rendered text.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quoteHandler != null) {
					quoteHandler.onReceiveQuoteMessage(forumPost.post,
							forumPost.f_pid);
				}
			}
		});

		final TextView tv_reactionError = (TextView) convertView.findViewById(R.id.forum_item_reaction_error);

		// The post's reaction list must hold at least three entries: index 0 feeds the congrats
		// counter, 1 gratitude and 2 encourage; all three taps send the reaction block's own
		// f_pid.
		final String f_pid = forumPost.reaction.f_pid;
		final ForumPostReaction congrats = forumPost.reaction.reactions.get(0);
		final ForumPostReaction gratitude = forumPost.reaction.reactions.get(1);
		final ForumPostReaction encourage = forumPost.reaction.reactions.get(2);

		final TextView tv_congrats = (TextView) convertView
				.findViewById(R.id.forum_item_congrats_text);
		Button btn_congrats = (Button) convertView
				.findViewById(R.id.forum_item_congrats_button);
		btn_congrats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateReaction(f_pid, congrats.reaction_id, tv_congrats, tv_reactionError);
			}
		});
		tv_congrats.setText(congrats.total_reactions);

		final TextView tv_gratitude = (TextView) convertView
				.findViewById(R.id.forum_item_gratitue_text);
		Button btn_gratitude = (Button) convertView
				.findViewById(R.id.forum_item_gratitue_button);
		btn_gratitude.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateReaction(f_pid, gratitude.reaction_id, tv_gratitude, tv_reactionError);
			}
		});
		tv_gratitude.setText(gratitude.total_reactions);

		final TextView tv_encourage = (TextView) convertView
				.findViewById(R.id.forum_item_encourage_text);
		Button btn_encourage = (Button) convertView
				.findViewById(R.id.forum_item_encourage_button);
		btn_encourage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateReaction(f_pid, encourage.reaction_id, tv_encourage, tv_reactionError);
			}
		});
		tv_encourage.setText(encourage.total_reactions);

		return convertView;
	}

	/**
	 * Sends one reaction vote and updates updateTextView from the reply; error is the row's single
	 * error label, so all three reaction buttons of a row report into the same place.
	 */
	private void updateReaction(String postId, String reactionId,
			final TextView updateTextView, final TextView error) {
		ForumReactionUpdateService service = new ForumReactionUpdateService();
		service.postId = postId;
		service.reactionId = reactionId;
		AppModelLocator modelLocator = AppModelLocator.getInstance();
		service.execute(modelLocator.persistentCookieStore);
		service.onResultHandler(new JSONProvider() {
			@Override
			public void onReceiveJSONData(JSONObject json) {
				try {
					int success = json.getInt("success");
					// 408 signals an expired session; such responses are ignored here
					if (success != 408) {
						if (json.getString("status").equals("ERROR")) {
							String message = json.getString("message");
							error.setVisibility(View.VISIBLE);
							error.setText(message);
							// The error text stays for 3000 ms, then is cleared and the label
							// collapsed with GONE so it takes no space in the row.
							error.postDelayed(new Runnable() {
								public void run() {
									error.setText("");
									error.setVisibility(View.GONE);
								}
							}, 3000);
						} else {
							// The reply's "total" is the new count for this reaction, written as
							// text into the counter whose button was tapped.
							String total = json.getString("total");
							updateTextView.setText(total);
						}
					}
				} catch (JSONException e) {
					// A reply missing success, status, message or total ends up here and is only
					// logged; the counter keeps its old value.
					Log.e("reaction error: ", e.toString());
				}
			}

			@Override
			public void onFailJSONData(String ex) {
				Log.e("reaction error: ", ex);
			}
		});
	}

}
