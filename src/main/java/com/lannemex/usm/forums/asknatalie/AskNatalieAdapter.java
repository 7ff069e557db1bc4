/*
 * Binds each question to a row of ask_natalie_detail_item: the asker's thumbnail, nick name and
 * date, the question and the answer rendered from HTML, the answerer's thumbnail and an edit
 * button. The edit button appears only when the question's userId matches the logged-in user in
 * AppModelLocator. Tapping it calls the OnClick handler with button index 0, which the activity
 * reads as "edit this question". Rows are recycled, so each bind resets the images, the texts and
 * the button's visibility.
 */
package com.lannemex.usm.forums.asknatalie;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.AskNatalie;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AskNatalieAdapter extends ArrayAdapter<AskNatalie> {
	private List<AskNatalie> askNatalieList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Stays null until setOnClickHandler is called; the edit listener reads it at tap time and
	 * ignores taps while it is unset.
	 */
	private OnClick clickHandler = null;

	public AskNatalieAdapter(Context c, int textViewResourceId,
			List<AskNatalie> objects) {
		super(c, textViewResourceId, objects);
		askNatalieList = objects;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = c;
	}

	public void setOnClickHandler(OnClick clickHandler) {
		this.clickHandler = clickHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.ask_natalie_detail_item,
					null);

		final AskNatalie askNatalie = askNatalieList.get(position);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.ask_natalie_item_img);
		// An invalid asker thumbnail URL loads a fixed placeholder image instead, replacing
		// whatever a recycled row showed.
		if (Helper.isValidURL(askNatalie.thumbURL)) {
			Picasso.with(context).load(askNatalie.thumbURL).into(imageView);
		} else {
			Picasso.with(context)
					.load("https://www.sample-site.example/images/no_photo.jpg")
					.into(imageView);
		}

		String dateString = askNatalie.nickName + " - " + askNatalie.dateTime;
		TextView tv_title = (TextView) convertView
				.findViewById(R.id.ask_natalie_item_tv_title);
		tv_title.setText(dateString);

		TextView tv_comment = (TextView) convertView
				.findViewById(R.id.ask_natalie_item_tv_comment);
		tv_comment.setKeyListener(null);
		tv_comment.setText(Html.fromHtml(askNatalie.question));

		ImageView answerImageView = (ImageView) convertView
				.findViewById(R.id.ask_natalie_item_img_answer);
		if (Helper.isValidURL(askNatalie.answerThumbnail)) {
			Picasso.with(context).load(askNatalie.answerThumbnail)
					.into(answerImageView);
		} else {
			// A recycled row drops the previous row's answer image, and any load still under way.
			Picasso.with(context).cancelRequest(answerImageView);
			answerImageView.setImageDrawable(null);
		}

		String answerText = "";
		// An empty answer shows a fixed notice; the activity stores a JSON null answer as an empty
		// string, so both cases show it.
		if (askNatalie.answerText.equals("")) {
			answerText = "The question is not answered.";
		} else {
			answerText = askNatalie.answerText;
		}

		TextView tv_answer = (TextView) convertView
				.findViewById(R.id.ask_natalie_item_tv_answer);
		tv_answer.setKeyListener(null);
		tv_answer.setText(Html.fromHtml(answerText));

		String userId = askNatalie.userId;
		ImageButton imageButton = (ImageButton) convertView
				.findViewById(R.id.ask_natalie_item_edit_question_img_button);
		// userId must not be null here. The edit button is shown and wired only for the logged-in
		// user's own questions and hidden with GONE otherwise, so a recycled row cannot leave it
		// visible.
		if (userId.equals(AppModelLocator.getInstance().userId)) {
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickHandler != null) {
						clickHandler.onClickButton(askNatalie, 0);
					}
				}
			});
		} else {
			imageButton.setVisibility(View.GONE);
		}

		return convertView;
	}
}
