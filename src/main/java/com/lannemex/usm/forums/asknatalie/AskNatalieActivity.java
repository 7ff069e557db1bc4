/*
 * Shows one forum topic's questions, picked by the static ftid, one page at a time, with previous
 * and next buttons, a "page/total" label and an optional module filter. The fragment fetches each
 * page through ForumPostService, parses the questions and their comments into AskNatalie objects
 * and hands them to a new AskNatalieAdapter. The screenNameSet value from the last response
 * decides whether the menu action may start a new question and whether a row's edit button may
 * start an edit. Both pass their data through static fields of AskNatalieNewQuestionActivity
 * before starting it. A module picked on the module selection screen arrives as a local broadcast
 * that narrows the URL and reloads from page 1.
 */
package com.lannemex.usm.forums.asknatalie;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannemex.usm.BaseBarActivity;
import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.forum.ForumPostService;
import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.model.AskNatalie;
import com.lannemex.usm.model.AskNatalieComment;
import com.lannemex.usm.modules.ModuleSelectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pageNum, screenNameActive and ftid are static, so they are shared by every instance. ftid must
 * be set before this activity starts, because onCreate copies it into the fragment.
 */
public class AskNatalieActivity extends BaseBarActivity {
	public static int pageNum;
	/**
	 * Holds screenNameSet from the most recent page response, and 1 allows asking or editing.
	 * Until a page has loaded it is 0, so the menu action shows the warning instead.
	 */
	private static int screenNameActive;
	public static String ftid;
	private PlaceholderFragment pf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_natalie);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and either one is given ftid.
		if (savedInstanceState == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, pf).commit();
		} else {
			pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		pf.ft_id = ftid;
		getSupportActionBar().setTitle("Ask Jane");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ask_natalie, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Any other item, including the home/up arrow enabled in onCreate, closes the activity.
		if (id == R.id.action_ask_natalie) {
			if (screenNameActive == 1) {
				// The question screen reads these static fields rather than intent extras, so they
				// must be set before startActivity; isEditing false marks a fresh question rather
				// than an edit.
				AskNatalieNewQuestionActivity.isEditing = false;
				AskNatalieNewQuestionActivity.ftid = "";
				AskNatalieNewQuestionActivity.ftid = ftid;
				Intent intent = new Intent(AskNatalieActivity.this,
						AskNatalieNewQuestionActivity.class);
				startActivity(intent);
			} else {
				showAlertCancelable(getString(R.string.warning_screenname_not_set));
			}
		} else {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends BaseFragment {
		private ProgressDialog pd;
		private ListView listView;
		private List<AskNatalie> askNatalieList;
		/**
		 * Path of the question list without the page part; loadQuestions appends "/page/" and
		 * pageNum to it.
		 */
		private String forumUrl;
		public String ft_id;
		/**
		 * Page count from the last response; the next button advances only while pageNum is below
		 * it.
		 */
		private int totalAvailablePage = 0;
		private TextView tvPaginationLabel;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_ask_natalie, container,
					false);
			return v;
		}

		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Built from ft_id, which the activity's onCreate assigns to this fragment, so the
			// first load lists the whole topic without a module filter.
			forumUrl = "/forum-ask-nat-pag/id/" + ft_id;
			// Registered here and unregistered in onDestroy; the receiver reloads the list
			// whenever a module is broadcast under this action.
			LocalBroadcastManager
					.getInstance(getActivity())
					.registerReceiver(
							moduleReceiver,
							new IntentFilter(
									"selected_module_object"));

			LinearLayout ll = (LinearLayout) getActivity().findViewById(
					R.id.fragment_ask_natalie_ll);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The static flag is set before the module selection screen starts, so that
					// screen can read it when it opens.
					ModuleSelectionActivity.showingFromForum = true;
					Intent modSelect = new Intent(getActivity(),
							ModuleSelectionActivity.class);
					getActivity().startActivity(modSelect);
				}
			});

			listView = (ListView) getActivity().findViewById(
					R.id.fragment_ask_natalie_lv);
			Button btnPrevious = (Button) getActivity().findViewById(
					R.id.btn_load_previous);
			btnPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops at page 1, and a request is sent only when the page actually changes.
					if (pageNum > 1) {
						pageNum -= 1;
						loadQuestions();
					}
				}
			});
			Button btnNext = (Button) getActivity().findViewById(R.id.btn_load_next);
			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pageNum < totalAvailablePage) {
						pageNum += 1;
						loadQuestions();
					}
				}
			});
			tvPaginationLabel = (TextView) getActivity().findViewById(
					R.id.ask_nat_pagination_label);
			refreshForumPost();
		}

		@Override
		public void onDestroy() {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					moduleReceiver);
			super.onDestroy();
		}

		private BroadcastReceiver moduleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is read under the same key as the broadcast action and must be a
				// Module; its moduleNumber goes into the title and its moduleId into the filter.
				Bundle bundle = intent.getExtras();
				com.lannemex.usm.model.Module module = (com.lannemex.usm.model.Module) bundle
						.getSerializable("selected_module_object");
				String moduleId = module.moduleId;

				AskNatalieActivity a = (AskNatalieActivity) getActivity();
				a.getSupportActionBar().setTitle("Module "+module.moduleNumber);
				// Adds the module filter to the base path: for example, ft_id 7 and module id 3
				// give "/forum-ask-nat-pag/id/7/qmodule/3"; refreshForumPost then starts again at
				// page 1.
				forumUrl = "/forum-ask-nat-pag/id/" + ft_id + "/qmodule/" + moduleId;
				refreshForumPost();
			}
		};

		@Override
		public void onResume() {
			super.onResume();
		}

		/**
		 * Fetches page pageNum of forumUrl behind a progress dialog, which is dismissed on both
		 * success and failure. A 408 reply logs the user out. Any other reply replaces the page
		 * count, the label, screenNameActive and the whole question list.
		 */
		public void loadQuestions() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please wait...");
			pd.show();
			ForumPostService service = new ForumPostService();
			service.url = forumUrl + "/page/" + pageNum;
			AppModelLocator modelLocator = AppModelLocator.getInstance();
			service.execute(modelLocator.persistentCookieStore);
			service.onResultHandler(new JSONProvider() {
				@Override
				public void onReceiveJSONData(JSONObject json) {
					pd.dismiss();
					try {
						int success = json.getInt("success");

						// 408 signals an expired session
						if (success == 408) {
							logOut();
						} else {
							int totalRecord = json.getInt("total");
							int pageLimit = json.getInt("page_limit");
							// The total is the number of whole pages plus one for any remainder.
							// With total 25 and page_limit 10, 25 / 10 = 2 and 25 % 10 = 5, so
							// there are 3 pages; a total of 20 gives exactly 2.
							int additionalPage = totalRecord % pageLimit;
							int availablePage = totalRecord / pageLimit;
							totalAvailablePage = 0;

							if (additionalPage == 0) {
								totalAvailablePage = availablePage;
							} else {
								totalAvailablePage = availablePage + 1;
							}
							updatePaginationLabel();

							screenNameActive = json
									.getInt("screenNameSet");

							askNatalieList = new ArrayList<AskNatalie>();

							JSONArray forumObjectArray = json
									.getJSONArray("questions");
							int count = forumObjectArray.length();
							for (int i = 0; i < count; i++) {
								JSONObject forumObject = forumObjectArray
										.getJSONObject(i);

								AskNatalie askNatalie = new AskNatalie();
								askNatalie.forumQID = forumObject
										.getString("fqid");
								askNatalie.nickName = forumObject
										.getString("nick_name");
								askNatalie.userQuestionCount = forumObject
										.getString("user_question_count");
								askNatalie.userId = forumObject
										.getString("uid");
								askNatalie.moduleId = forumObject
										.getString("mid");
								askNatalie.answerThumbnail = forumObject
										.getString("answer_thumbnail");
								askNatalie.answerNickName = forumObject
										.getString("answer_nick_name");
								String answerText = forumObject
										.getString("answer_text");
								// org.json's getString returns the text "null" for a JSON null, so
								// an unanswered question is stored with an empty answer, which the
								// adapter shows as not answered.
								if (answerText.equals("null")) {
									askNatalie.answerText = "";
								} else {
									askNatalie.answerText = forumObject
											.getString("answer_text");
								}
								askNatalie.voteCount = forumObject
										.getString("vote_count");
								askNatalie.voted = forumObject
										.getString("voted");
								askNatalie.question = forumObject
										.getString("question");
								askNatalie.dateTime = forumObject
										.getString("date");
								if (forumObject.getString("thumb_url") != null) {
									askNatalie.thumbURL = forumObject
											.getString("thumb_url");
								}
								// Each question gets its own comment list, filled in reply order
								// from its "comments" array.
								askNatalie.commentList = new ArrayList<AskNatalieComment>();
								JSONArray commentsArray = forumObject
										.getJSONArray("comments");
								int commentsCount = commentsArray.length();
								for (int ii = 0; ii < commentsCount; ii++) {
									JSONObject commentObject = commentsArray
											.getJSONObject(ii);

									AskNatalieComment askNatalieComment = new AskNatalieComment();
									askNatalieComment.nick_name = commentObject
											.getString("nick_name");
									askNatalieComment.comment = commentObject
											.getString("comment");
									askNatalieComment.dateTime = commentObject
											.getString("date");
									if (commentObject.getString("thumb_url") != null) {
										askNatalieComment.thumb_url = commentObject
												.getString("thumb_url");
									}
									askNatalie.commentList
											.add(askNatalieComment);
								}
								askNatalieList.add(askNatalie);
							}
							setupAdapter(count);
						}
					} catch (JSONException e) {
						// A missing or mistyped field stops parsing, and the adapter from the
						// previous load stays on screen. The page count, label and
						// screenNameActive may already hold the new reply's values.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailJSONData(String ex) {
					pd.dismiss();
				}
			});
		}

		private void refreshForumPost() {
			// The label shows 0/0 until the first reply arrives; pageNum goes back to 1 because it
			// is static and may still hold a page from an earlier list.
			tvPaginationLabel.setText("0" + "/" + "0");
			pageNum = 1;
			loadQuestions();
		}

		/**
		 * Shows "current/total", for example "2/3".
		 */
		private void updatePaginationLabel() {
			tvPaginationLabel.setText(String.valueOf(pageNum) + "/"
					+ String.valueOf(totalAvailablePage));
		}

		private void setupAdapter(int count) {
				try {
					// A fresh adapter is made on every load, so the rows always show the list from
					// the latest reply.
					AskNatalieAdapter adapter = new AskNatalieAdapter(
							getActivity(), R.layout.notification_item,
							askNatalieList);
					adapter.setOnClickHandler(new OnClick() {
						@Override
						public void onClickButton(AskNatalie askNatalie,
								int buttonIndex) {
							// Index 0 is what the adapter sends from a row's edit button, which it
							// shows only on the current user's own questions.
							if (buttonIndex == 0) {
								if (screenNameActive == 1) {
									// Fills the question screen's static fields with this
									// question's topic, id and text, and marks it as an edit,
									// before starting it.
									AskNatalieNewQuestionActivity.isEditing = true;
									AskNatalieNewQuestionActivity.ftid = "";
									AskNatalieNewQuestionActivity.ftid = ftid;
									AskNatalieNewQuestionActivity.fqid = "";
									AskNatalieNewQuestionActivity.fqid = askNatalie.forumQID;
									AskNatalieNewQuestionActivity.question = "";
									AskNatalieNewQuestionActivity.question = askNatalie.question;
									Intent in = new Intent(getActivity(),
											AskNatalieNewQuestionActivity.class);
									startActivity(in);
								} else {
									showAlertCancelable(getString(R.string.warning_screenname_not_set));
								}
							}

						}
					});
					listView.setAdapter(adapter);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

		}
	}
}
