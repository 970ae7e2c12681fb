/*
 * Builds the theme 3 post form. It has three independent check boxes, each paired with an edit
 * text that is enabled only while its box is checked, plus a two-box single-choice group and a
 * free text field. Widgets are restored from the theme 3 data source and then wired so each change
 * goes back into it. The paired boxes report through arrangeDataSourceOnCheckBoxCheckedChange and
 * the choice group through arrangeDataSourceOnRadioButtonCheckedChange. Paired texts are stored
 * under key "text" and the main text under "value".
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.model.OitaPostMedia;
import jp.talsaren.pref.bousai.R;

// 投稿フォーム（テーマ３）
public class OitaPostFormTheme3Fragment extends OitaPostFormFragment {
  private static String TAG = "OitaPostFormTheme3Fragment";
  private Handler handler;

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    view = inflater.inflate( R.layout.oita_post_form_theme3_fragment, null );
    themeIdentifier = 3;
    // Assigned before super.onCreateView so the base setup sees theme 3's data.
    dataSource = OitaPostArticle.getDataSourceForForm( themeIdentifier );

    super.onCreateView( inflater, container, savedInstanceState );

    return view;
  }

  @Override
  public void reloadData() throws Exception {
    super.reloadData();

    Log.e( TAG, "reloadData: " + OitaPostMedia.getInstance().getMedias().toString() );

    // ── checkbox_01 ────────────────────────────────────────────────────────────
    CheckBox checkBox0101 = view.findViewById( R.id.checkbox_01_01 );
    EditText editText0101 = view.findViewById( R.id.edit_text_01_01 );
    // The paired edit text is passed to restoreCheckBox as well. The enable state is read from the
    // box only after the restore, so the field starts enabled exactly when the restored box is
    // checked.
    restoreCheckBox( checkBox0101, editText0101, 2, 0 );
    editText0101.setEnabled( checkBox0101.isChecked() );
    editText0101.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        setupNavigation();
        // Stores the paired text at the same (2, 0) slot as its box, under key "text" and not the
        // main field's "value".
        setTextToDataSource( 2, 0, "text", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );
    // Unlike the choice groups, this box clears no siblings, so any number of the three may be
    // checked. setChecked(b) changes nothing because the box already holds b. The edit text
    // follows the box, and text typed earlier stays in the field after it is disabled.
    checkBox0101.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( b );
      editText0101.setEnabled( checkBox0101.isChecked() );
      arrangeDataSourceOnCheckBoxCheckedChange( b, 2, 0 );
    } );

    CheckBox checkBox0102 = view.findViewById( R.id.checkbox_01_02 );
    EditText editText0102 = view.findViewById( R.id.edit_text_01_02 );
    restoreCheckBox( checkBox0102, editText0102, 2, 1 );
    editText0102.setEnabled( checkBox0102.isChecked() );
    editText0102.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        setupNavigation();
        // Same as above for the second box, at slot (2, 1).
        setTextToDataSource( 2, 1, "text", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );
    checkBox0102.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0102.setChecked( b );
      editText0102.setEnabled( checkBox0102.isChecked() );
      arrangeDataSourceOnCheckBoxCheckedChange( b, 2, 1 );
    } );

    CheckBox checkBox0103 = view.findViewById( R.id.checkbox_01_03 );
    EditText editText0103 = view.findViewById( R.id.edit_text_01_03 );
    restoreCheckBox( checkBox0103, editText0103, 2, 2 );
    editText0103.setEnabled( checkBox0103.isChecked() );
    editText0103.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        setupNavigation();
        // Same as above for the third box, at slot (2, 2).
        setTextToDataSource( 2, 2, "text", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );
    checkBox0103.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0103.setChecked( b );
      editText0103.setEnabled( checkBox0103.isChecked() );
      arrangeDataSourceOnCheckBoxCheckedChange( b, 2, 2 );
    } );

    // ── checkbox_02 ────────────────────────────────────────────────────────────
    CheckBox checkBox0201 = view.findViewById( R.id.checkbox_02_01 );
    restoreCheckBox( checkBox0201, null, 3, 0 );

    CheckBox checkBox0202 = view.findViewById( R.id.checkbox_02_02 );
    restoreCheckBox( checkBox0202, null, 3, 1 );

    // Two-box choice group at data index 3. Checking one clears the other, and the trailing
    // setChecked(b) restores this box after the other box's listener unchecks it.
    checkBox0201.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0202.setChecked( false );
      checkBox0201.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 3, 0 );
    } );
    checkBox0202.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0201.setChecked( false );
      checkBox0202.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 3, 1 );
    } );

    // ── text ───────────────────────────────────────────────────────────────────
    EditText editText = view.findViewById( R.id.edit_text_text );
    // The main text is at index 5; no widget in this method uses index 4.
    restoreTextArea( editText, 5, 0 );
    editText.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // Runs on every change, before the whole current text is stored under "value".
        setupNavigation();
        setTextToDataSource( 5, 0, "value", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );

    // ── button ──────────────────────────────────────────────────────────
    // 投稿ボタン
    View buttonSubmit = view.findViewById( R.id.button_submit );
    // Exceptions from submit and save are logged and stop at the click handler.
    buttonSubmit.setOnClickListener( ( v ) -> {
      try {
        submit();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );

    View buttonSave = view.findViewById( R.id.button_save );
    buttonSave.setOnClickListener( ( v ) -> {
      try {
        save();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );
  }

}
