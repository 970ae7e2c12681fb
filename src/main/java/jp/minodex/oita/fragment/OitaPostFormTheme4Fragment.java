/*
 * Builds the theme 4 post form, which has only a free text field and the submit and save buttons.
 * onCreateView sets theme number 4 and its data source before the base setup runs. reloadData
 * restores the text at data index 2 and copies every edit back under key "value". It also wires
 * both buttons to the base class's submit and save, logging any exception.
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
import android.widget.EditText;

import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.model.OitaPostMedia;
import jp.talsaren.pref.bousai.R;

// 投稿フォーム（テーマ４）
public class OitaPostFormTheme4Fragment extends OitaPostFormFragment {
  private static String TAG = "OitaPostFormTheme4Fragment";
  private Handler       handler;

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    view = inflater.inflate( R.layout.oita_post_form_theme4_fragment, null );
    themeIdentifier = 4;
    // Set before super.onCreateView so the base setup sees theme 4's data.
    dataSource = OitaPostArticle.getDataSourceForForm( themeIdentifier );

    super.onCreateView( inflater, container, savedInstanceState );

    return view;
  }

  @Override
  public void reloadData() throws Exception {
    super.reloadData();

    // Logs the shared media list on each reload.
    Log.e( TAG, "reloadData: " + OitaPostMedia.getInstance().getMedias().toString() );

    // ── text ───────────────────────────────────────────────────────────────────
    EditText editText = view.findViewById( R.id.edit_text_text );
    // Restored before the watcher is attached, so any text the restore puts in the field is not
    // written back.
    restoreTextArea( editText, 2, 0 );
    editText.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // setupNavigation runs on every change, before the full current text is stored.
        setupNavigation();
        setTextToDataSource(  2, 0, "value", s.toString() );
      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );

    // ── button ──────────────────────────────────────────────────────────
    // 投稿ボタン
    View buttonSubmit = view.findViewById( R.id.button_submit );
    // Any exception from submit is logged and goes no further than the click handler.
    buttonSubmit.setOnClickListener( ( v ) -> {
      try {
        submit();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );

    View buttonSave = view.findViewById( R.id.button_save );
    // Same handling for save.
    buttonSave.setOnClickListener( ( v ) -> {
      try {
        save();
      } catch ( Exception e ) {
        Log.e( TAG, "submit: ", e );
      }
    } );
  }

}
