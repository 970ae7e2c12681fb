/*
 * Builds the theme 1 post form: onCreateView inflates its layout, sets the theme number to 1 and
 * fetches that theme's data source, then reloadData restores each widget from that data and wires
 * listeners that write changes back. Four groups of check boxes act as single-choice groups:
 * checking one clears the others, and each change is reported with the group's data index and the
 * box's position. A free text field is copied into the data source on every edit. The submit and
 * save buttons call the base class's submit and save and log any exception. reloadData reads view
 * and dataSource, so onCreateView must run first.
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
import jp.talsaren.pref.bousai.R;

// 投稿フォーム（テーマ１）
public class OitaPostFormTheme1Fragment extends OitaPostFormFragment {
  /**
   * Tag for every Log.e call in this class.
   */
  private static String TAG = "OitaPostFormTheme1Fragment";

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    view = inflater.inflate( R.layout.oita_post_form_theme1_fragment, null );
    // The theme number selects which form data OitaPostArticle returns, so it has to match the
    // layout inflated above.
    themeIdentifier = 1;
    dataSource = OitaPostArticle.getDataSourceForForm( themeIdentifier );

    // view, themeIdentifier and dataSource are all assigned before this call, so they are already
    // set when the base onCreateView runs.
    super.onCreateView( inflater, container, savedInstanceState );

    return view;
  }

  @Override
  public void reloadData() throws Exception {
    // The base reload runs first; everything below reads widgets from view and state from
    // dataSource.
    super.reloadData();

    Log.e( TAG, "reloadData: " + dataSource );

    CheckBox checkBox0101 = view.findViewById( R.id.checkbox_01_01 );
    // Check box ids and data indices are offset. Group checkbox_01 maps to data index 2,
    // checkbox_02 to 3, checkbox_03 to 4, checkbox_04 to 5, and the text field to 6. The second
    // number is the box's position in its group, and the same pair must appear here and in the
    // box's listener.
    restoreCheckBox( checkBox0101, null, 2, 0 );

    CheckBox checkBox0102 = view.findViewById( R.id.checkbox_01_02 );
    restoreCheckBox( checkBox0102, null, 2, 1 );

    CheckBox checkBox0103 = view.findViewById( R.id.checkbox_01_03 );
    restoreCheckBox( checkBox0103, null, 2, 2 );

    CheckBox checkBox0104 = view.findViewById( R.id.checkbox_01_04 );
    restoreCheckBox( checkBox0104, null, 2, 3 );

    CheckBox checkBox0105 = view.findViewById( R.id.checkbox_01_05 );
    restoreCheckBox( checkBox0105, null, 2, 4 );

    // Makes the five boxes one choice group in which deselecting is allowed. Trace: 0102 is
    // checked and the user checks 0101. Clearing 0102 fires 0102's listener, which unchecks 0101
    // as a side effect and reports (false, 2, 1). setChecked notifies only on a real change and
    // not while that box's own listener is running, so no loop starts. The later
    // 0101.setChecked(b) then puts 0101 back before (true, 2, 0) is reported. Unchecking 0101
    // reports only (false, 2, 0) and leaves the group empty.
    checkBox0101.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      Log.e( TAG, "reloadData:A: " + ( b ? "true" : "false" ) );
      checkBox0102.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0104.setChecked( false );
      checkBox0105.setChecked( false );
      // Needed because a sibling's listener can uncheck this box while the others are being
      // cleared; this line restores the user's choice.
      checkBox0101.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 0 );
    } );
    checkBox0102.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      Log.e( TAG, "reloadData:B: " + ( b ? "true" : "false" ) );
      checkBox0101.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0104.setChecked( false );
      checkBox0105.setChecked( false );
      checkBox0102.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 1 );
    } );
    checkBox0103.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( false );
      checkBox0102.setChecked( false );
      checkBox0104.setChecked( false );
      checkBox0105.setChecked( false );
      checkBox0103.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 2 );
    } );
    checkBox0104.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( false );
      checkBox0102.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0105.setChecked( false );
      checkBox0104.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 3 );
    } );
    checkBox0105.setOnCheckedChangeListener( ( compoundButton, b ) -> {
      checkBox0101.setChecked( false );
      checkBox0102.setChecked( false );
      checkBox0103.setChecked( false );
      checkBox0104.setChecked( false );
      checkBox0105.setChecked( b );
      arrangeDataSourceOnRadioButtonCheckedChange( b, 2, 4 );
    } );

    // On screen this is group checkbox_03, but it stores at data index 4.
    CheckBox checkbox0301 = view.findViewById( R.id.checkbox_03_01 );
    restoreCheckBox( checkbox0301, null, 4, 0 );

    CheckBox checkbox0302 = view.findViewById( R.id.checkbox_03_02 );
    restoreCheckBox( checkbox0302, null, 4, 1 );

    // Two-box version of the same clear-others-then-restore pattern. Listeners are attached only
    // after the restores, so a check state set while restoring reports nothing back.
    checkbox0301.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0302.setChecked( false );
      checkbox0301.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 4, 0 );
    } );

    checkbox0302.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0301.setChecked( false );
      checkbox0302.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 4, 1 );
    } );

    // Group checkbox_02 stores at data index 3; its three boxes follow the same single-choice
    // pattern.
    CheckBox checkbox0201 = view.findViewById( R.id.checkbox_02_01 );
    restoreCheckBox( checkbox0201, null, 3, 0 );

    CheckBox checkbox0202 = view.findViewById( R.id.checkbox_02_02 );
    restoreCheckBox( checkbox0202, null, 3, 1 );
    CheckBox checkbox0203 = view.findViewById( R.id.checkbox_02_03 );
    restoreCheckBox( checkbox0203, null, 3, 2 );

    checkbox0201.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0202.setChecked( false );
      checkbox0203.setChecked( false );
      checkbox0201.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 3, 0 );
    } );

    checkbox0202.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0201.setChecked( false );
      checkbox0203.setChecked( false );
      checkbox0202.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 3, 1 );
    } );

    checkbox0203.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0201.setChecked( false );
      checkbox0202.setChecked( false );
      checkbox0203.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 3, 2 );
    } );

    // Group checkbox_04 stores at data index 5 and has four boxes.
    CheckBox checkbox0401 = view.findViewById( R.id.checkbox_04_01 );
    restoreCheckBox( checkbox0401, null, 5, 0 );

    CheckBox checkbox0402 = view.findViewById( R.id.checkbox_04_02 );
    restoreCheckBox( checkbox0402, null, 5, 1 );

    CheckBox checkbox0403 = view.findViewById( R.id.checkbox_04_03 );
    restoreCheckBox( checkbox0403, null, 5, 2 );

    CheckBox checkbox0404 = view.findViewById( R.id.checkbox_04_04 );
    restoreCheckBox( checkbox0404, null, 5, 3 );

    checkbox0401.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0402.setChecked( false );
      checkbox0403.setChecked( false );
      checkbox0404.setChecked( false );
      checkbox0401.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 5, 0 );
    } );

    checkbox0402.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0401.setChecked( false );
      checkbox0403.setChecked( false );
      checkbox0404.setChecked( false );
      checkbox0402.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 5, 1 );
    } );

    checkbox0403.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0401.setChecked( false );
      checkbox0402.setChecked( false );
      checkbox0404.setChecked( false );
      checkbox0403.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 5, 2 );
    } );

    checkbox0404.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {
      checkbox0401.setChecked( false );
      checkbox0402.setChecked( false );
      checkbox0403.setChecked( false );
      checkbox0404.setChecked( isChecked );
      arrangeDataSourceOnRadioButtonCheckedChange( isChecked, 5, 3 );
    } );

    EditText editText = view.findViewById( R.id.edit_text_text );
    // Restored before the watcher is attached, so any text the restore puts in the field is not
    // sent back through setTextToDataSource.
    restoreTextArea( editText, 6, 0 );
    editText.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // Runs on every change, before the new text is stored. The whole current text goes to
        // index 6 under key "value"; an emptied field stores an empty string.
        setupNavigation();
        setTextToDataSource( 6, 0, "value", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );

    // 投稿ボタン
    View buttonSubmit = view.findViewById( R.id.button_submit );
    // Any exception from submit is caught and logged here, so it does not propagate out of the
    // click handler.
    buttonSubmit.setOnClickListener( ( v ) -> {
      try {
        submit();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );

    View buttonSave = view.findViewById( R.id.button_save );
    // Same pattern as submit: an exception from save is logged and the click handler returns
    // normally.
    buttonSave.setOnClickListener( ( v ) -> {
      try {
        save();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );


  }
}
