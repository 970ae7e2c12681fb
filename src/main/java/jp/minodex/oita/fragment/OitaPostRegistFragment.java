/*
 * Shows the post registration screen, which shows either a registered view or a sign-in form
 * depending on whether a stored user exists. onCreateView inflates the layout, creates the handler
 * and wires the navigation bar, and onResume rebuilds the visibility, text and listeners each time
 * it runs. In the form state, typed text is copied into fields of the shared OitaPostAuth
 * instance; the submit button validates those values, then authenticates, posting each result
 * through the handler before touching views. A successful authentication calls onResume again so
 * the screen redraws in its registered state, and four taps on the title clear the stored user and
 * return to the form.
 */
package jp.minodex.oita.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.oita.model.OitaPostAuth;
import jp.minodex.oita.model.realm.OitaPostUser;
import jp.talsaren.pref.bousai.R;

public class OitaPostRegistFragment extends CoreFragment {

	private static String TAG = "OitaPostRegistFragment";
	/**
	 * Counts taps on the navigation title; it goes back to 0 once it reaches 4.
	 */
	private int debug = 0;
	/**
	 * Created in onCreateView, so runnables posted from the validation and authentication
	 * callbacks run on the thread that built the view.
	 */
	private Handler handler;

	public OitaPostRegistFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.oita_post_regist_fragment, null);
		this.handler = new Handler();
		setupNavigation();
		return this.view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both panels are hidden first so that a repeated onResume, after sign-in or after the tap
		// reset, starts blank and then shows only the panel for the current state.
		view.findViewById(R.id.auth_form).setVisibility(View.GONE);
		view.findViewById(R.id.logged_in).setVisibility(View.GONE);
		final Button registButton = view.findViewById(R.id.regist_button);
		// Setting the listener again on each resume replaces the previous one. The cast requires
		// the parent fragment to be a BaseContainerFragment, which pushes the form screen.
		registButton.setOnClickListener((View view) -> {
			final OitaPostRegistFormFragment presentFragment = new OitaPostRegistFormFragment();
			final BaseContainerFragment containerFragment = (BaseContainerFragment) getParentFragment();
			containerFragment.pushFragment(presentFragment, true);
		});
		// Whether a stored user exists decides which of the two branches below runs.
		final OitaPostUser user = OitaPostUser.getUser();
		if (user != null) {
			final TextView monitorCaption = view.findViewById(R.id.monitor_caption);
			monitorCaption.setText(getString(R.string.oita_post_text_for_registered_caption));
			registButton.setText(getString(R.string.oita_post_text_for_regist_editting_button));
			view.findViewById(R.id.logged_in).setVisibility(View.VISIBLE);
			final TextView registCaption = view.findViewById(R.id.regist_caption);
			registCaption.setText(getString(R.string.oita_post_text_for_regist_editting_caution));
			final TextView loggedInID = view.findViewById(R.id.logged_in_id);
			loggedInID.setText(OitaPostAuth.getInstance().getHumanizedCode());
		} else {
			registButton.setText(getString(R.string.oita_post_text_for_regist_button));
			view.findViewById(R.id.auth_form).setVisibility(View.VISIBLE);
			final EditText authIDField = view.findViewById(R.id.auth_id);
			authIDField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every change copies the whole field text into the singleton, so the submit
					// step reads the singleton rather than this field.
					OitaPostAuth.getInstance().modelChangeIdentifier = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			final EditText authNameField = view.findViewById(R.id.auth_name);
			authNameField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					OitaPostAuth.getInstance().modelChangeName = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			final View authSubmitButton = view.findViewById(R.id.auth_submit);
			authSubmitButton.setOnClickListener((View view) -> {
				// Hides the keyboard and shows the indicator before the asynchronous validation
				// starts; every result path below calls hideIndicator.
				closeKeyboard();
				presentIndicator();
				OitaPostAuth.getInstance().validateForAuthenticationOfModelChanging(validateError -> {
					if (validateError != null) {
						handler.post(() -> {
							// Starts with a generic message that each matching error code
							// replaces. For example, a code equal to
							// modelChangingErrorNameRequired ends with the name-required text, and
							// an unknown code keeps this default.
							String message = getString(R.string.oita_post_error_message_for_regist_form_enroll_invalid_user);
							if (validateError.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.modelChangingErrorIdentifierRequired.getCode())) {
								message = getString(R.string.oita_post_error_message_for_regist_auth_model_changing_identifier_required);
							}
							if (validateError.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.modelChangingErrorIdentifierInvalid.getCode())) {
								message = getString(R.string.oita_post_error_message_for_regist_auth_model_changing_identifier_invalid);
							}
							if (validateError.getCode().equals(OitaPostAuth.OitaPostAuthErrorCode.modelChangingErrorNameRequired.getCode())) {
								message = getString(R.string.oita_post_error_message_for_regist_auth_model_changing_name_required);
							}
							hideIndicator();
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						});
					} else {
						// Runs only after validation returns no error, and receives the handler
						// along with the callback.
						OitaPostAuth.getInstance().authForModelChanging(handler, authError -> {
							if (authError != null) {
								handler.post(() -> {
									hideIndicator();
									final String message = getString(R.string.oita_post_error_message_for_regist_auth_model_changing_failure);
									Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
								});
							} else {
								handler.post(() -> {
									hideIndicator();
									// Running onResume again finds the user that sign-in stored
									// and switches the screen to the registered state.
									onResume();
								});
							}
						});
					}
				});
			});
			final TextView authInfo = view.findViewById(R.id.auth_info);
			// Inserts the phone string into the info template through its format placeholder.
			authInfo.setText(String.format(getString(R.string.oita_post_text_for_model_change_info), getString(R.string.oita_post_text_for_model_change_info_phone)));
		}
	}

	private void setupNavigation() {
		final LinearLayout navigationBar = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
		final View titleContainer = navigationBar.findViewById(R.id.navigation_title);
		final TextView titleView = titleContainer.findViewById(androidx.media.R.id.title);
		titleView.setText(getString(R.string.oita_post_title_for_auth));
		// Tapping the title four times clears the registered user.
		titleView.setOnClickListener(v -> {
			// Pre-increment means the fourth tap reaches 4. The counter resets even when there is
			// no user, in which case nothing is cleared.
			if (++this.debug >= 4) {
				this.debug = 0;
				final OitaPostUser user = OitaPostUser.getUser();
				if (user != null) {
					OitaPostUser.delete();
					// Clears the stored post API key and code along with the user, then calls the
					// auth singleton's foreground hook and redraws the screen through onResume.
					UserDefaults.getInstance().setAPIKeyForPost(null);
					UserDefaults.getInstance().setCodeForPost(null);
					OitaPostAuth.getInstance().applicationWillEnterForeground(getActivity());
					onResume();
				}
			}
		});
		final View leftButton = navigationBar.findViewById(R.id.left_button);
		final String label = getString(R.string.navigation_back_button_label);
		final TextView leftButtonLabel = leftButton.findViewById(androidx.media.R.id.title);
		leftButtonLabel.setText(label);
		final ImageView leftButtonImage = leftButton.findViewById(androidx.preference.R.id.image);
		leftButtonImage.setImageResource(R.drawable.navigation_back_indicator);
		leftButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
		final View rightButton = navigationBar.findViewById(R.id.right_button);
		// This screen has no right-side action, so that button is hidden.
		rightButton.setVisibility(View.GONE);
	}

	protected void closeKeyboard() {
		// Runs only when there is an activity and a focused view to take the window token from.
		// Requesting focus on the root view then moves focus off the text field.
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			this.view.requestFocus();
		}
	}
}
