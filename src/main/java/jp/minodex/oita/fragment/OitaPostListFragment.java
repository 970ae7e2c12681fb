/*
 * Lists posts held in OitaPostArticle's shared listDataSource, which mixes local drafts
 * (OitaPostLocalArticle, turned into JSON with toPost) with JSON posts. Each row can open a
 * draft's theme form, submit a draft, or delete a post. Every onResume builds a new list view and
 * adapter. The adapter's constructor fetches the list and fills one section. Submission works
 * through submittingPosts one index at a time: upload media, post to the first thread, refetch,
 * delete the local draft, then move to the next index. Network callbacks come back through
 * handler, so onCreateView must have created it before setupList runs.
 */
package jp.minodex.oita.fragment;

import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingAdapter;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.model.OitaPostMedia;
import jp.minodex.oita.model.realm.OitaPostLocalArticle;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OitaPostListFragment extends CoreFragment {

	static private String TAG = "OitaPostListFragment";

	/****************************************************************************************************
	 * field
	 ****************************************************************************************************/
	private OitaPostListAdapter adapter = null;
	/**
	 * Created in onCreateView and used to move callback work back onto the UI thread. The adapter
	 * constructor and submit both rely on it being non-null.
	 */
	private Handler handler = null;

	/**
	 * Queue read by submit(index) at each step. submitAll and the per-row submit button each
	 * replace it with a new list.
	 */
	private List<JSONObject> submittingPosts;

	/****************************************************************************************************
	 * ListView Holder
	 ****************************************************************************************************/
	private AmazingListView listView;

	/****************************************************************************************************
	 * override : Activity lifecycle
	 ****************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view field set here is the root that setupNavigation, setupList and the adapter
		// search with findViewById.
		view = inflater.inflate(R.layout.oita_post_list_fragment, null);
		// A Handler built with no Looper binds to the current thread's looper, which here is the
		// UI thread running onCreateView.
		handler = new Handler();
		// [navibar] setup
		this.setupNavigation();

		/*** view ***/
		view.findViewById(R.id.button_submit_all).setOnClickListener(v -> {
			// Sends every local draft in order (see submitAll).
			submitAll();
		});

		return view;
	}

	@Override
	public void onResume() {
		// Calling setupList on each resume rebuilds the list and refetches data, so returning from
		// a form shows the current drafts.
		super.onResume();

		// [adapter] data source 作成
		setupList();
	}

	// ***************************************************************************************************************************** /
	// ** Set UP methods
	// ***************************************************************************************************************************** /

	/**
	 * [method] setup navigation
	 */
	protected void setupNavigation() {
		// screen title ロード
		LinearLayout navibar = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation); // navigation

		// タイトルセットアップ
		View screenTitleView = navibar.findViewById(R.id.navigation_title);
		TextView title = screenTitleView.findViewById(androidx.media.R.id.title);
		String screenTitle = this.getString(R.string.oita_post_title_for_list);
		title.setText(screenTitle);

		View backButton = navibar.findViewById(R.id.left_button);
		TextView backTitle = backButton.findViewById(androidx.media.R.id.title);
		String backTitleStr = this.getString(R.string.navigation_back_button_label);
		backTitle.setText(backTitleStr);

		ImageView backIndicator = backButton.findViewById(androidx.preference.R.id.image);
		backIndicator.setImageResource(R.drawable.navigation_back_indicator);
		// The back button goes through the main activity's back handling instead of touching the
		// fragment stack directly.
		backButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

		// This screen has no right-hand action, so that button is hidden.
		navibar.findViewById(R.id.right_button).setVisibility(View.GONE);

	}

	/**
	 * 投稿リスト設定
	 */
	private void setupList() {
		// 投稿リストセットアップ
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);
		// Drops the list view from the previous resume so repeated resumes do not stack list views
		// in the layout.
		if (listView != null) {
			layout.removeView(listView);
		}
		if (true) {
			// A new adapter starts its own fetch in its constructor, so each setupList call also
			// reloads the data.
			adapter = new OitaPostListAdapter(this);
			ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
			listView = new AmazingListView(this.getActivity());
			listView.setDivider(divider);
			listView.setDividerHeight(1);
			listView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
			listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));

			listView.setItemsCanFocus(true);
			listView.setAdapter(adapter);

			layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	// ***************************************************************************************************************************** /
	// ** 投稿

	/**
	 * Formの表示
	 */
	private void presentForm(JSONObject post) throws JSONException {
		Log.e(TAG, "presentForm: " + post.toString());
		FragmentManager fm = this.getFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("post", post.toString());
		// Only posts whose theme is a JSON object open a form; any other post is ignored here.
		if (post.has("theme") && post.get("theme") instanceof JSONObject) {
			CoreFragment fragment;
			// The theme id picks the form, for example id 3 opens OitaPostFormTheme3Fragment. Ids
			// outside 1 to 4, such as 0 or 7, fall back to the theme 1 form.
			switch (post.getJSONObject("theme").getInt("id")) {
			case 1:
				fragment = new OitaPostFormTheme1Fragment();
				break;
			case 2:
				fragment = new OitaPostFormTheme2Fragment();
				break;
			case 3:
				fragment = new OitaPostFormTheme3Fragment();
				break;
			case 4:
				fragment = new OitaPostFormTheme4Fragment();
				break;
			default:
				fragment = new OitaPostFormTheme1Fragment();
				break;
			}
			fragment.callerFragment = this;

			fragment.setArguments(bundle);

			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			// Replaces the whole content area and adds the change to the back stack. Going back
			// re-creates this fragment's view and runs onResume, which rebuilds the list.
			ft.replace(android.R.id.content, fragment);
			// Allowing state loss keeps the commit from throwing if the activity has already saved
			// its state.
			ft.commitAllowingStateLoss();
		}

	}

	/**
	 * 削除
	 */
	private void delete(JSONObject post) throws JSONException {

		this.presentIndicator();
		// The callback's error is not inspected. The thread is refetched either way, then the list
		// is rebuilt on the UI thread.
		OitaPostArticle.getInstance().delete(post.getInt("id"), (error) -> {
			// * fetch
			OitaPostArticle.getInstance().fetchThread((fetchError) -> {
				handler.post(() -> {
					hideIndicator();
					setupList();
				});
			});
		});

	}

	/**
	 * 一括送信
	 */
	private void submitAll() {

		this.presentIndicator();
		try {
			// Only OitaPostLocalArticle entries are queued, in list order; JSON posts from the
			// server are skipped. With no drafts, submit(0) ends at once and just hides the
			// indicator.
			submittingPosts = new ArrayList<JSONObject>();
			for (Object data : OitaPostArticle.getInstance().listDataSource) {
				if (data instanceof OitaPostLocalArticle) {
					OitaPostLocalArticle localArticle = (OitaPostLocalArticle) data;
					JSONObject post = localArticle.toPost();
					submittingPosts.add(post);
				}
			}

			this.submit(0);
		} catch (JSONException e) {
			Log.e(TAG, "submitAll: ", e);
		}

	}

	/**
	 * 送信
	 */
	private void submit(int index) throws JSONException {
		// End of the chain. With two drafts, the calls are submit(0), submit(1) and submit(2), and
		// the last one hides the indicator and rebuilds the list.
		if (submittingPosts.size() <= index) {
			handler.post(() -> {
				hideIndicator();
				setupList();
			});
			return;
		}

		JSONObject post = submittingPosts.get(index);
		// Only drafts stored locally carry primaryKey. After a successful post it is used to
		// delete the local copy.
		String primaryKey = post.has("primaryKey") ? post.getString("primaryKey") : null;

		// * theme
		int theme = post.getJSONObject("theme").getInt("id");

		// * location
		Location location = new Location("article");
		location.setLatitude(post.getDouble("lat"));
		location.setLongitude(post.getDouble("lng"));

		// * widget value
		JSONArray widgetValue = OitaPostArticle.getDataSourceForForm(theme, post);

		// メイン画像・動画の初期化
		OitaPostMedia.getInstance().initialize(post.getJSONArray("medias"), this);

		// This first build only checks for non-empty contents before any upload. If contents are
		// empty, the else branch shows the error toast and the chain stops.
		JSONObject data = OitaPostArticle.getPostData(location, theme, widgetValue, OitaPostMedia.getInstance().getMedias());
		Log.e(TAG, "reloadData: " + data.toString());
		if (data.has("contents") && data.get("contents") instanceof JSONArray && data.getJSONArray("contents").length() > 0) {
			// Posts always go to the first entry of threadDataSource. If the thread list is
			// missing, empty or that entry lacks an id, the submit fails with a toast.
			if (OitaPostArticle.getInstance().threadDataSource != null && OitaPostArticle.getInstance().threadDataSource.length() > 0
					&& OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).has("id")) {

				// * show indicator
				this.presentIndicator();

				OitaPostArticle.getInstance().uploadMedias(OitaPostMedia.getInstance().getMedias(), (error) -> {
					if (error != null) {
						// * エラーメッセージ
						handler.post(() -> {
							hideIndicator();
							Toast.makeText(getActivity(), this.getString(R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();
						});
						return;
					}

					// The post data is built again after the upload, so it reads the media list as
					// it stands at that point.
					JSONObject data1 = OitaPostArticle.getPostData(location, theme, widgetValue, OitaPostMedia.getInstance().getMedias());
					Log.e(TAG, "reloadData: " + data1.toString());

					int threadId = OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).getInt("id");
					OitaPostArticle.getInstance().post(threadId, data1, (postError) -> {
						if (postError != null) {

							if (postError instanceof OitaPostArticle.OitaPostArticleException) {
								// A closed thread gets its own message. Every other post error
								// falls through to the generic submit message below.
								if (((OitaPostArticle.OitaPostArticleException) postError).getCode().equals(OitaPostArticle.OitaPostArticleErrorCode.kOitaPostArticleErrorThreadHasBeenClosed.getCode())) {
									// * エラーメッセージ
									handler.post(() -> {
										hideIndicator();
										Toast.makeText(getActivity(), this.getString(R.string.oita_post_error_message_for_thread_has_been_closed), Toast.LENGTH_SHORT).show();
									});
									return;
								}
							}

							// * エラーメッセージ
							handler.post(() -> {
								hideIndicator();
								Toast.makeText(getActivity(), this.getString(R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();

							});
							return;
						}

						// * 正常終了
						OitaPostArticle.getInstance().fetchThread((error2) -> {
							handler.post(() -> {
								try {
									// * 未投稿フォームの削除
									if (primaryKey != null) {
										OitaPostLocalArticle.delete(primaryKey);
									}
									// The next draft is sent only after this one succeeds. A
									// failure at index 1 leaves index 0 already sent and deleted,
									// and index 2 onward unsent.
									submit(index + 1);
								} catch (JSONException e) {
									Log.e(TAG, "submit: ", e);
								}

							});
						});

					});
				});
			} else {
				// No handler.post is needed here. This branch runs either from a click or inside
				// an earlier handler.post, both on the UI thread.
				hideIndicator();
				Toast.makeText(getActivity(), this.getString(R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();
			}
		} else {
			hideIndicator();
			Toast.makeText(getActivity(), this.getString(R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Adapter
	 */
	private class OitaPostListAdapter extends CoreAdapter {
		public OitaPostListAdapter(Fragment fragment) {
			// Shows the indicator and starts fetchList. Its callbacks post their work through
			// handler before they touch the adapter.
			super(fragment);

			// * show indicator
			OitaPostListFragment.this.presentIndicator();

			// * load
			OitaPostArticle.getInstance().fetchList(new OitaPostArticle.OnFetchedListListener() {
				@Override
				public void onCompleted(Exception error) {
					if (error != null) {
						// A fetch error is only logged. The data source is still rebuilt from
						// whatever listDataSource holds.
						Log.e(AmazingAdapter.TAG, "onCompleted: ", error);
					}
					handler.post(() -> {
						// * hide indicator
						OitaPostListFragment.this.hideIndicator();

						generateDataSource();
						notifyDataSetChanged();
					});

				}

				@Override
				public void onImageCompleted() {
					handler.post(() -> {
						// Redraws rows so that images now in listImages are shown by
						// getAmazingView.
						notifyDataSetChanged();
					});
				}
			}, handler);

		}

		// 投稿リスト Data Source
		private void generateDataSource() {
			try {
				// Local drafts become JSON through toPost, and JSONObject entries are used as they
				// are. Any other entry is skipped.
				dataSource.clear();
				List data = new ArrayList<>();
				for (Object obj : OitaPostArticle.getInstance().listDataSource) {
					JSONObject post = null;
					if (obj instanceof OitaPostLocalArticle) {
						post = ((OitaPostLocalArticle) obj).toPost();
					}
					if (obj instanceof JSONObject) {
						post = (JSONObject) obj;
					}
					if (post == null) {
						continue;
					}
					data.add(post);
				}
				if (data.size() > 0) {
					// All posts go into one section whose header key is the literal string "null".
					// An empty result adds no section.
					Pair<String, List> map = new Pair<>("null", data);
					dataSource.add(map);
				}
			} catch (JSONException e) {
				Log.e(OitaPostListFragment.TAG, "generateDataSource: ", e);
			}
			// Once at least one post exists, the usage text is hidden and the submit-all button is
			// shown.
			if (dataSource.size() > 0) {
				OitaPostListFragment fragment = OitaPostListFragment.this;
				fragment.view.findViewById(R.id.text_usage).setVisibility(View.GONE);
				fragment.view.findViewById(R.id.button_submit_all).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * オーバーライドメソッド
		 */
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			JSONObject data1 = (JSONObject) this.getItem(position);
			View v = null;
			// Recycled rows keep their earlier state, so the image, buttons and indicator are
			// reset below before the row is filled.
			if (convertView == null) {
				v = fragment.getActivity().getLayoutInflater().inflate(R.layout.oita_post_list_cell, null);
			} else {
				v = convertView;
			}
			if (data1 != null) {
				View contentView1 = v.findViewById(R.id.content_view);
				ImageView imageView = contentView1.findViewById(androidx.preference.R.id.image);
				TextView title = contentView1.findViewById(androidx.media.R.id.title);
				TextView detail = contentView1.findViewById(R.id.detail);
				Button buttonSubmit = contentView1.findViewById(R.id.button_submit);
				Button buttonDelete = contentView1.findViewById(R.id.button_delete);
				ImageView indicator = contentView1.findViewById(R.id.accessory_disclosure_indicator);

				imageView.setImageResource(R.drawable.oita_post_photo_empty);
				buttonSubmit.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);

				try {
					// title
					if (data1.has("theme") && data1.get("theme") instanceof JSONObject) {
						title.setText(data1.getJSONObject("theme").getString("name"));
					}
					// detail
					if (data1.has("updated_at") && data1.get("updated_at") instanceof String) {
						detail.setText(data1.getString("updated_at"));
					}
					// By default a row is treated as a draft, showing the submit button and the
					// disclosure indicator. The branches below switch sent posts to the delete
					// button.
					buttonSubmit.setVisibility(View.VISIBLE);
					buttonSubmit.setOnClickListener(v1 -> {
						try {
							// Submitting one row replaces the queue with just this post, reusing
							// the same chain as submitAll.
							OitaPostListFragment.this.submittingPosts = new ArrayList<JSONObject>();
							OitaPostListFragment.this.submittingPosts.add(data1);
							OitaPostListFragment.this.submit(0);
						} catch (Exception e) {
							Log.e(OitaPostListFragment.TAG, "getAmazingView: ", e);
						}

					});
					indicator.setVisibility(View.VISIBLE);

					// image
					if (data1.getJSONArray("medias").length() > 0) {
						JSONObject media = data1.getJSONArray("medias").getJSONObject(0);
						// delete ボタンセットアップ
						if (data1.has("id") && media.has("url")) {
							buttonSubmit.setVisibility(View.GONE);
							indicator.setVisibility(View.GONE);

							buttonDelete.setVisibility(View.VISIBLE);
							String url = media.getString("url");
							// For mp4 video, the image comes from the first poster's url, or null
							// when there are no posters. That key is then looked up in listImages.
							if (media.has("mime_type") && media.getString("mime_type").equals("video/mp4")) {

								if (media.has("posters") && media.getJSONArray("posters").length() > 0) {
									// thumnail
									url = media.getJSONArray("posters").getJSONObject(0).getString("url");
								} else {
									// thumnail
									url = null;
								}

							}

							Log.e(OitaPostListFragment.TAG, "getAmazingView: " + url);
							if (OitaPostArticle.getInstance().listImages.get(url) != null) {
								imageView.setImageBitmap(OitaPostArticle.getInstance().listImages.get(url));
							}

							buttonDelete.setOnClickListener(v1 -> {
								try {
									OitaPostListFragment.this.delete(data1);
								} catch (JSONException e) {
									Log.e(OitaPostListFragment.TAG, "getAmazingView: ", e);
								}

							});
						} else {
							// thumnail
							if (data1.getJSONArray("medias").getJSONObject(0).has("thumbnail") && OitaPostArticle.getInstance().listImages.get(data1.getJSONArray("medias").getJSONObject(0).getString("thumbnail")) != null) {
								imageView.setImageBitmap(OitaPostArticle.getInstance().listImages.get(data1.getJSONArray("medias").getJSONObject(0).getString("thumbnail")));
							}
						}
					} else {
						// delete ボタンセットアップ
						if (data1.has("id")) {
							buttonSubmit.setVisibility(View.GONE);
							indicator.setVisibility(View.GONE);
							buttonDelete.setVisibility(View.VISIBLE);

							buttonDelete.setOnClickListener(v1 -> {
								try {
									OitaPostListFragment.this.delete(data1);
								} catch (JSONException e) {
									Log.e(OitaPostListFragment.TAG, "getAmazingView: ", e);
								}

							});
						}
					}

				} catch (Exception e) {
					Log.e(OitaPostListFragment.TAG, "getAmazingView: ", e);
				}
			}

			v.setTag(position);
			v.setOnClickListener(v1 -> {
				// The row's position is passed in, and the click ends in selectedAt.
				selectedAt(position);
			});
			return v;
		}

		private void selectedAt(int groupPosition) {
			JSONObject data = (JSONObject) this.getItem(groupPosition);
			try {
				// Only posts without an id, that is drafts, open the form. Taps on sent posts do
				// nothing.
				if (!data.has("id")) {
					presentForm(data);
				}
			} catch (Exception e) {
				Log.e(OitaPostListFragment.TAG, "getAmazingView: ", e);
			}
		}
	}
}
