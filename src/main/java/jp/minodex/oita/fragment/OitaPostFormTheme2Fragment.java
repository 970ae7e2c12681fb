/*
 * Builds the theme 2 post form on the same pattern as the other themes. onCreateView sets the
 * layout, theme number 2 and that theme's data source before the base setup runs. reloadData then
 * restores and wires one three-box single-choice group at data index 2 and a free text field at
 * index 3, stored under key "value". Submit and save delegate to the base class and log any
 * exception.
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;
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

// 投稿フォーム（テーマ２）
public class OitaPostFormTheme2Fragment extends OitaPostFormFragment {
  private static String TAG = "OitaPostFormTheme2Fragment";

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    view = inflater.inflate( R.layout.oita_post_form_theme2_fragment, null );
    themeIdentifier = 2;
    // Set before super.onCreateView so the base setup sees this theme's data.
    dataSource = OitaPostArticle.getDataSourceForForm( themeIdentifier );

    super.onCreateView( inflater, container, savedInstanceState );

    return view;
  }

  @Override
  public void reloadData() throws Exception {
    super.reloadData();

    // Logs the contents of the shared OitaPostMedia list on each reload.
    Log.e( TAG, "reloadData: " + OitaPostMedia.getInstance().getMedias().toString() );

    CheckBox checkBox0101 = view.findViewById( R.id.checkbox_01_01 );
    restoreCheckBox( checkBox0101, null, 2, 0 );

    CheckBox checkBox0102 = view.findViewById( R.id.checkbox_01_02 );
    restoreCheckBox( checkBox0102, null, 2, 1 );

    CheckBox checkBox0103 = view.findViewById( R.id.checkbox_01_03 );
    restoreCheckBox( checkBox0103, null, 2, 2 );

    // Checking a box clears the other two. A sibling's listener unchecks this box as a side
    // effect, so the final setChecked(b) restores it. The unchecked report for the old choice
    // arrives before the checked report for the new one.
    checkBox0101.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0102.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0101.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 0 );
    } );
    checkBox0102.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0102.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 1 );
    } );
    checkBox0103.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( false );
      checkBox0102.setChecked( false );
      checkBox0103.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 2 );
    } );


    EditText editText = view.findViewById( R.id.edit_text_text );
    // In this theme the text field uses data index 3, while theme 1 uses 6.
    restoreTextArea( editText, 3, 0 );
    editText.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // Called on every edit, before the text is stored under "value".
        setupNavigation();
        setTextToDataSource( 3, 0, "value", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );

    // 投稿ボタン
    View buttonSubmit = view.findViewById( R.id.button_submit );
    // Exceptions from submit and save are caught and logged and go no further than the click
    // handler.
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
