/*
 * Shows a table of contents passed in the intent either as a bookshelf, where each row holds
 * several books, or as a list with one entry per row, and returns the chosen entry's position to
 * the caller as TOC_INDEX with RESULT_OK. The display type and the shelf background are read from
 * the settings_pref preferences and saved back there when changed from the options menu. Each such
 * change sets a new TOCAdapter, whose constructor sets the books-per-row count that row indexing
 * and scrolling depend on. Entries are drawn as title spines for the EPUB viewer type, or as
 * thumbnails read from assets through decrypt for the photo type.
 */
package net.melvono.daigaku001;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as its own row click listener, but only list mode reacts to row clicks; in shelf mode each
 * book slot gets its own listener in getView.
 */
public class TOCActivity extends Activity implements AdapterView.OnItemClickListener {
	/** 目次リスト */
	private ArrayList<TOC> list;
	/** リストビュー */
	private ListView listview;
	/** 表示種別 */
	private int type;
	/** 一行の本棚に陳列する文書数 */
	private int count;
	/** 現在のインデックス */
	private int index;
	/** 種別番号 */
	private int viewerType;
	/** 背景設定 */
	private int backgroundType;
	/** ダイアログで選択した背景 */
	private int selectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// viewerType comes from the application metadata key FORSIDE_COMMONVIEWER_TYPE; if the
			// package lookup fails it keeps its default of 0.
			Bundle metaData = getPackageManager().getApplicationInfo(
					getClass().getPackage().getName(),
					PackageManager.GET_META_DATA).metaData;
			viewerType = metaData.getInt("FORSIDE_COMMONVIEWER_TYPE");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The entries and the current position come from the caller; index defaults to 0 when
		// TOC_INDEX is absent.
		list = (ArrayList<TOC>) this.getIntent().getSerializableExtra(
				"TOC_LIST");
		index = this.getIntent().getIntExtra("TOC_INDEX", 0);

		// Both keys are also written back by the menu toggle and the background dialog.
		SharedPreferences pref = getSharedPreferences("settings_pref",
				MODE_PRIVATE);
		type = pref.getInt("settings_toc_display_type", 0);
		backgroundType = pref.getInt("settings_toc_background", 0);

		this.setContentView(R.layout.toc);
		listview = (ListView) this.findViewById(R.id.toc_list);
		// The adapter must be set before scrolling: count stays 0 until TOCAdapter's constructor
		// parses it from the shelf row layout, and index / count would then divide by zero.
		listview.setAdapter(new TOCAdapter(this));
		listview.setOnItemClickListener(this);

		// 本棚を一番上になるようにする
		if (type == 0) {
			// Shelf rows hold count books each, so the current entry sits in row index / count;
			// for example, index 12 with count 5 scrolls to row 2.
			listview.setSelectionFromTop(index / count, 0);
		} else {
			listview.setSelectionFromTop(index, 0);
		}

	}

	/**
	 * Only the bookshelf is rebuilt. A new adapter re-reads count from a freshly inflated shelf
	 * row, so books per row follow the row layout of the new configuration, and the view is
	 * scrolled back to the current entry.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (type == 0) {
			// 本棚なら再表示
			this.setContentView(R.layout.toc);
			listview = (ListView) this.findViewById(R.id.toc_list);
			listview.setAdapter(new TOCAdapter(this));
			listview.setOnItemClickListener(this);

			// 本棚を一番上になるようにする
			if (type == 0) {
				listview.setSelectionFromTop(index / count, 0);
			} else {
				listview.setSelectionFromTop(index, 0);
			}

		}
	}

	/**
	 * Back finishes with RESULT_CANCELED and no TOC_INDEX extra, and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * In list mode the row position equals the entry index, so it is returned directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (type == 1) {
			// リスト一覧なら問答無用で移動
			Intent intent = new Intent();
			intent.putExtra("TOC_INDEX", position);
			setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	/**
	 * Item 0 (switch display type) is offered only for the EPUB viewer type, while item 1 (shelf
	 * background) is always added. The local index is only the menu order, so the background item
	 * comes first when item 0 is absent.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int index = 0;
		if (viewerType == Constants.VIEWER_TYPE_EPUB) {
			menu.add(0, 0, index++, R.string.option_menu_toc_list_change)
					.setIcon(R.drawable.toc_change_type);
		}
		// 背景画像変更
		menu.add(0, 1, index++, R.string.option_menu_toc_back_change).setIcon(
				android.R.drawable.ic_menu_gallery);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing of the menu; the background only applies to the shelf, so the
		// item is disabled in list mode.
		menu.findItem(1).setEnabled(type == 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// 表示切り替え
			type = (type == 0) ? 1 : 0;

			// 保存
			SharedPreferences pref = getSharedPreferences("settings_pref",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("settings_toc_display_type", type);
			editor.commit();

			// 再表示
			listview.setAdapter(new TOCAdapter(this));
			// 本棚を一番上になるようにする
			if (type == 0) {
				listview.setSelectionFromTop(index / count, 0);
			} else {
				listview.setSelectionFromTop(index, 0);
			}
			break;
		case 1:
			// 背景画像選択ダイアログ出力
			this.showDialog(0);
			break;
		}
		return true;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// 本棚画像選択
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.option_menu_index);

			// 現設定の背景を取得
			SharedPreferences pref = getSharedPreferences("settings_pref",
					MODE_PRIVATE);
			// The initially checked item is the saved preference; selectedIndex only changes when
			// the user taps an item.
			builder.setSingleChoiceItems(getResources().getStringArray(
					R.array.toc_bookshelf_list), pref.getInt(
					"settings_toc_background", 0),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
						}
					});
			builder.setNegativeButton(R.string.label_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.label_set,
					new DialogInterface.OnClickListener() {

						// Persist the choice, copy it into backgroundType, which getView reads,
						// and rebuild the shelf. This button is only reachable in shelf mode
						// because the menu item is disabled otherwise, hence the row-based scroll.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 保存
							SharedPreferences pref = getSharedPreferences(
									"settings_pref", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("settings_toc_background",
									selectedIndex);
							editor.commit();

							dialog.dismiss();
							backgroundType = selectedIndex;
							listview.setAdapter(new TOCAdapter(
									TOCActivity.this));
							listview.setSelectionFromTop(index / count, 0);
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * The dialog is kept after its first creation, so each showing resets the pending choice and
	 * the checked item to the current background. This discards a choice left by a cancelled
	 * showing, and pressing Set without tapping keeps the current background.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			AlertDialog ad = (AlertDialog) dialog;
			selectedIndex = backgroundType;
			ad.getListView().setItemChecked(backgroundType, true);
			break;
		}
	}

	/**
	 * Reads the activity's type, list, index, backgroundType and viewerType on every call, so a
	 * change to any of them shows once a new adapter is set.
	 */
	private class TOCAdapter extends BaseAdapter {
		private Context context;

		private TOCAdapter(Context context) {
			this.context = context;
			View v = View.inflate(context, R.layout.toc_row_bookshelf, null);
			// The shelf row layout carries its books-per-row as a string tag, which must parse as
			// an integer.
			count = Integer.parseInt((String) v.getTag());
		}

		/**
		 * Disabling every row in shelf mode keeps whole rows from being selected or clicked,
		 * leaving clicks to the individual book views.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return type > 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return type > 0;
		}

		@Override
		public int getCount() {
			// Shelf rows round up: 11 entries with count 5 give 2 + 1 = 3 rows, the last holding
			// one book.
			return type == 0 ? list.size() / count
					+ (list.size() % count == 0 ? 0 : 1) : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (type == 0) {
				FrameLayout layout;
				if (convertView == null) {
					layout = (FrameLayout) View.inflate(context,
							R.layout.toc_row_bookshelf, null);
				} else {
					layout = (FrameLayout) convertView;
				}
				// 背景画像を変更
				ImageView imageview = (ImageView) layout
						.findViewById(R.id.toc_row_bookshelf_background);
				// Background values 1 to 4 pick their own image; 0 and any other value use
				// bookshelf0.
				switch (backgroundType) {
				case 1:
					imageview.setImageResource(R.drawable.bookshelf1);
					break;
				case 2:
					imageview.setImageResource(R.drawable.bookshelf2);
					break;
				case 3:
					imageview.setImageResource(R.drawable.bookshelf3);
					break;
				case 4:
					imageview.setImageResource(R.drawable.bookshelf4);
					break;
				default:
					imageview.setImageResource(R.drawable.bookshelf0);
					break;
				}

				// 書籍の背表紙矩形
				TextView title;
				// 書籍のサムネイル画像
				ImageView image;
				// 書籍自体
				ImageView bookImage;

				// i is the slot within the row: i of 1 to 4 address slots 2 to 5, and the default
				// branch maps i of 0, and any value above 4, to the first slot.
				for (int i = 0; i < count; i++) {
					switch (i) {
					case 1:
						title = (TextView) layout
								.findViewById(R.id.toc_row_bookshelf2);
						image = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf2_image);
						bookImage = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf2_book);
						break;
					case 2:
						title = (TextView) layout
								.findViewById(R.id.toc_row_bookshelf3);
						image = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf3_image);
						bookImage = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf3_book);
						break;
					case 3:
						title = (TextView) layout
								.findViewById(R.id.toc_row_bookshelf4);
						image = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf4_image);
						bookImage = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf4_book);
						break;
					case 4:
						title = (TextView) layout
								.findViewById(R.id.toc_row_bookshelf5);
						image = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf5_image);
						bookImage = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf5_book);
						break;
					default:
						title = (TextView) layout
								.findViewById(R.id.toc_row_bookshelf1);
						image = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf1_image);
						bookImage = (ImageView) layout
								.findViewById(R.id.toc_row_bookshelf1_book);
						break;
					}

					// Visibility, tag, listener and book image are set for each slot on every
					// call, because a recycled row still carries the state of the row it last
					// showed.
					if (viewerType == Constants.VIEWER_TYPE_EPUB) {
						image.setVisibility(View.INVISIBLE);

						// The entry for this slot is count * position + i; with count 5, row 2 and
						// slot 3 give entry 13. Slots past the end of the list, as on a partly
						// filled last row, are hidden.
						if (count * position + i < list.size()) {
							// 背表紙を表示
							bookImage.setVisibility(View.VISIBLE);
							// 背表紙を表示
							title.setVisibility(View.VISIBLE);
							title.setText(list.get(count * position + i).label);
							title.setClickable(true);
							// indexをセット
							title.setTag(count * position + i);
							// The listener reads the entry index from the view's tag instead of
							// capturing it, and returns it as TOC_INDEX.
							title.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// テキストに移動
									Intent intent = new Intent();
									intent.putExtra(
											"TOC_INDEX",
											((Integer) v.getTag()).intValue());
									setResult(RESULT_OK, intent);
									TOCActivity.this.finish();

								}
							});
						} else {
							bookImage.setVisibility(View.INVISIBLE);
							title.setVisibility(View.INVISIBLE);
						}
						// 現在閲覧中の書籍を選択する
						if (index == count * position + i) {
							bookImage.setImageResource(R.drawable.book_02);
						} else {
							bookImage.setImageResource(R.drawable.book_01);
						}

					} else if (viewerType == Constants.VIEWER_TYPE_PHOTO) {
						title.setVisibility(View.INVISIBLE);

						if (count * position + i < list.size()) {
							// 背表紙を表示
							bookImage.setVisibility(View.VISIBLE);
							image.setVisibility(View.VISIBLE);
							image.setClickable(true);
							// indexをセット
							image.setTag(count * position + i);
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// テキストに移動
									Intent intent = new Intent();
									intent.putExtra(
											"TOC_INDEX",
											((Integer) v.getTag()).intValue());
									setResult(RESULT_OK, intent);
									TOCActivity.this.finish();

								}
							});

							// The thumbnail is read, decrypted and decoded each time the row is
							// bound, on the calling thread.
							byte[] b = decrypt(count * position + i);
							Bitmap bmp = BitmapFactory.decodeByteArray(b, 0,
									b.length);
							image.setImageBitmap(bmp);

						} else {
							bookImage.setVisibility(View.INVISIBLE);
							image.setVisibility(View.INVISIBLE);
						}
						// 現在閲覧中の書籍を選択する
						if (index == count * position + i) {
							bookImage.setImageResource(R.drawable.book_02);
						} else {
							bookImage.setImageResource(R.drawable.book_01);
						}
					}
				}
				return layout;
			} else {
				LinearLayout layout;
				if (convertView == null) {
					layout = (LinearLayout) View.inflate(context,
							R.layout.toc_row_list, null);
				} else {
					layout = (LinearLayout) convertView;
				}
				layout = (LinearLayout) View.inflate(context,
						R.layout.toc_row_list, null);
				final TextView title = (TextView) layout
						.findViewById(R.id.toc_row_title);

				if (viewerType == Constants.VIEWER_TYPE_EPUB) {
					title.setText(list.get(position).label);
				} else if (viewerType == Constants.VIEWER_TYPE_PHOTO) {
					// Photo entries show their 1-based number as the title: position 0 reads 1.
					title.setText(String.valueOf(position + 1));
				}

				// 選択行の場合は背景色を変更
				if (index == position) {
					// The current entry's row gets a translucent red (alpha 192); other rows are
					// set transparent explicitly.
					layout.setBackgroundColor(Color.argb(192, 192, 0, 0));
				} else {
					layout.setBackgroundColor(Color.TRANSPARENT);
				}
				return layout;
			}
		}

		/** アセットの画像を読み込み、4バイトごとにCRYPT_FLAGを引いて復号する */
		private byte[] decrypt(int index) {

			InputStream is = null;
			byte[] byteData = null;
			try {
				is = getAssets().open(list.get(index).src);
				// The buffer is sized from available() and filled with a single read call.
				byteData = new byte[is.available()];
				is.read(byteData);
				// Only bytes 0, 4, 8 and so on change. j advances once per changed byte and wraps
				// around the key, so byte 8 has key entry 2 (mod the key length) subtracted, with
				// byte arithmetic wrapping.
				for (int i = 0, j = 0; i < byteData.length; i += 4) {
					byteData[i] -= CommonViewActivity.CRYPT_FLAG[j++
							% CommonViewActivity.CRYPT_FLAG.length];
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
					}
				}
			}

			return byteData;
		}

	}
}
