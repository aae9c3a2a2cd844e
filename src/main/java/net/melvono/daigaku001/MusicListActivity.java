/*
 * Shows the device's tracks as a checkable list and returns the user's choice. mediaList and
 * checkedList come from the MEDIA_LIST and SELECTED_LIST extras. The adapter draws every row from
 * mediaList and checks the ones found in checkedList, and tapping a row toggles that track's
 * membership in checkedList. Set builds its result by walking mediaList and sends it back with
 * RESULT_OK together with mediaList. Cancel and the Back key finish with RESULT_CANCELED and no
 * data.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user pick tracks from MEDIA_LIST. Rows start checked when SELECTED_LIST holds them; Set
 * returns the checked tracks in MEDIA_LIST's order, Cancel and Back return nothing.
 */
public class MusicListActivity extends Activity implements OnItemClickListener {
	/** 端末の音楽リスト */
	private ArrayList<AudioMeta> mediaList;
	/** チェック中の音楽（リストで保持） */
	private ArrayList<AudioMeta> checkedList;
	/** リストビュー */
	private ListView listview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.reader_musiclist_title);

		mediaList = (ArrayList<AudioMeta>) getIntent().getSerializableExtra("MEDIA_LIST");
		// The selection lives in a list of its own that the taps change. contains and remove go by
		// AudioMeta's equals, so a track counts as checked when an equal one is in this list.
		checkedList = new ArrayList<AudioMeta>((ArrayList<AudioMeta>) getIntent().getSerializableExtra("SELECTED_LIST"));

		setContentView(R.layout.musiclist);
		listview = (ListView) findViewById(R.id.musiclist_list);
		listview.setAdapter(new MusicListAdapter(this));
		listview.setOnItemClickListener(this);

		// 決定ボタン
		Button setButton = (Button) findViewById(R.id.musiclist_set);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<AudioMeta> selectedList = new ArrayList<AudioMeta>();
				// Walking mediaList rather than checkedList gives the result in list order,
				// whatever order the taps came in. Tapping row 2 and then row 1 still returns row
				// 1's track first. A checked track that is not in mediaList is dropped.
				for (AudioMeta meta : mediaList) {
					if (checkedList.contains(meta)) {
						selectedList.add(meta);
					}
				}
				Intent intent = new Intent();
				intent.putExtra("SELECTED_LIST", selectedList);
				intent.putExtra("MEDIA_LIST", mediaList);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// キャンセルボタン
		Button cancelButton = (Button) findViewById(R.id.musiclist_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the same way as the Cancel button and is reported as consumed; every other
		// key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 行のタップでチェックを切り替える
		AudioMeta meta = mediaList.get(position);
		// The tap flips the track in or out of checkedList, and only the tapped row's checkbox is
		// then updated. getView reads the same list, so a redrawn row shows the same state.
		if (checkedList.contains(meta)) {
			checkedList.remove(meta);
		} else {
			checkedList.add(meta);
		}
		((CheckBox) view.findViewById(R.id.musiclist_row_check)).setChecked(checkedList.contains(meta));
	}

	private class MusicListAdapter extends BaseAdapter {
		private Context context;

		private MusicListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mediaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the positions themselves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so every field, the checkbox included, is set again
			// for the new position.
			LinearLayout layout = (LinearLayout) (convertView == null ? View.inflate(context, R.layout.musiclist_row, null) : convertView);
			AudioMeta meta = mediaList.get(position);
			((TextView) layout.findViewById(R.id.musiclist_row_top)).setText(meta.title);
			((TextView) layout.findViewById(R.id.musiclist_row_bottom)).setText(meta.artist);
			((CheckBox) layout.findViewById(R.id.musiclist_row_check)).setChecked(checkedList.contains(meta));
			return layout;
		}
	}
}
