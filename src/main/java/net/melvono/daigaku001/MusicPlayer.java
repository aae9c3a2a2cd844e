/*
 * Plays a list of tracks through one MediaPlayer and binds its controls and title and artist
 * labels to a given layout. While selectedList is empty, a bundled asset track plays instead. The
 * constructor reads the default track resources, loads the repeat and shuffle flags from the
 * "music_pref" preferences, creates the player, loads the current track and wires the buttons.
 * Every track change goes through setDataSource, which reloads and prepares the player without
 * starting it, so callers call start afterwards. The completion and error listeners call
 * setDataSource again, so currentIndex is shared state among all of them.
 */
package net.melvono.daigaku001;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MusicPlayer {
	/* フィールド変数 */
	private Context context;
	/**
	 * Only index 0 of the three default arrays is ever read, by setDataSource and setMusicLayout.
	 */
	private String[] def; // デフォルト音楽のアセットパス
	private String[] defTitles; // デフォルト音楽のタイトル
	private String[] defArtists; // デフォルト音楽の歌手名
	/**
	 * Created only in initList, which only the constructor calls, so after release() this instance
	 * cannot play again.
	 */
	MediaPlayer player;

	ArrayList<AudioMeta> mediaList = new ArrayList<AudioMeta>();
	/**
	 * Playback order of the chosen tracks; the shuffle button permutes it in place or sorts it by
	 * AudioMeta's natural order, so AudioMeta must be Comparable.
	 */
	ArrayList<AudioMeta> selectedList = new ArrayList<AudioMeta>();
	/**
	 * Position in selectedList of the loaded track; labels ignore it while the list is empty.
	 */
	int currentIndex = 0;
	LinearLayout musicLayout;
	boolean repeat = false;
	boolean shuffle = false;

	/* コンストラクタ */
	MusicPlayer(Context context, LinearLayout musicLayout) {
		// The arrays and musicLayout must be set before initList, because setDataSource looks up
		// the labels and shows defTitles[0] when the list is empty; initPref must run before
		// initButtons so the icons match the stored flags.
		super();
		this.context = context;
		this.musicLayout = musicLayout;

		// デフォルト音楽のパスとタイトルを設定
		def = context.getResources().getStringArray(R.array.default_musics);
		defTitles = context.getResources().getStringArray(
				R.array.default_musics_title);
		defArtists = context.getResources().getStringArray(
				R.array.default_musics_artist);

		initPref();
		initList();
		initButtons();
	}

	/**
	 * Frees the player's native resources; none of the other methods may be called on it
	 * afterwards.
	 */
	void release() {
		if (player.isPlaying())
			player.pause();
		player.stop();
		player.reset();
		player.release();
	}

	// 選択された音楽を設定する
	void setDataSource(int index) {

		// Stop and reset return the player to its idle state, which setDataSource on the player
		// requires.
		player.stop();
		player.reset();

		TextView tvTitle = ((TextView) musicLayout
				.findViewById(R.id.reader_music_title));
		TextView tvArtist = ((TextView) musicLayout
				.findViewById(R.id.reader_music_artist));

		// Any failure while loading or preparing is only printed, and the labels below are still
		// updated.
		try {
			if (selectedList.isEmpty()) {
				// 選択された音楽がなければ、デフォルトの音楽を設定する
				AssetFileDescriptor afd = context.getAssets().openFd(def[0]);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// Loads the track at the index argument; the labels below use currentIndex, and
				// every caller passes currentIndex.
				player.setDataSource(
						context,
						Uri.parse(selectedList
								.get(index).path));
			}

			// 再生が完了すると呼ばれるリスナを設定する
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// With 3 tracks, finishing index 1 loads and starts index 2; finishing index 2
					// fails 3 < 3, so index 0 is loaded and played only if repeat is on. With an
					// empty list the default track is reloaded the same way.
					if (currentIndex + 1 < selectedList.size()) {
						setDataSource(++currentIndex);
						player.start();
					} else {
						currentIndex = 0;
						setDataSource(currentIndex);

						if (repeat)
							player.start();
						else
							((Button) musicLayout
									.findViewById(R.id.reader_music_play))
									.setBackgroundResource(R.drawable.music_play_selector);
					}
				}
			});

			// エラー処理
			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The selected track that failed is dropped from the selection (the default
					// track has none to drop). If currentIndex then points past the end, it wraps
					// to 0. For example, with 3 tracks at index 2 and one removed, index 2 is not
					// below size 2, so it becomes 0. The track there is loaded, stopped.
					if (!selectedList.isEmpty())
						selectedList.remove(currentIndex);
					if (currentIndex >= selectedList.size())
						currentIndex = 0;
					setDataSource(currentIndex);
					((Button) musicLayout.findViewById(R.id.reader_music_play))
							.setBackgroundResource(R.drawable.music_play_selector);

					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});

			// 再生の準備をする
			player.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (selectedList.isEmpty()) {
			// デフォルト音楽を表示する
			tvTitle.setText(defTitles[0]);
			tvArtist.setText(defArtists[0]);
		} else {
			// 選択された音楽メタデータを表示する
			tvTitle.setText(selectedList.get(currentIndex).title);
			tvArtist.setText(selectedList.get(currentIndex).artist);
		}
		// Selecting the views is what lets a TextView set up for marquee scrolling start
		// scrolling.
		tvTitle.setSelected(true);
		tvArtist.setSelected(true);
	}

	// 新しいレイアウトを設定する
	void setMusicLayout(LinearLayout layout) {
		// Does not reload or stop the track; it only rebinds the buttons and refreshes the flags
		// and labels for the new views.
		this.musicLayout = layout;
		initPref(); // 設定ファイルから設定値を取得
		initButtons();

		// Guards get(currentIndex): with 2 tracks and currentIndex 2 the labels are left
		// untouched.
		if (selectedList.size() > 0 && currentIndex < selectedList.size()
				|| selectedList.isEmpty()) {

			TextView title = ((TextView) musicLayout
					.findViewById(R.id.reader_music_title));
			TextView artist = ((TextView) musicLayout
					.findViewById(R.id.reader_music_artist));

			if (selectedList.isEmpty()) {
				// デフォルト音楽を表示する
				title.setText(defTitles[0]);
				artist.setText(defArtists[0]);
			} else {
				// 選択された音楽メタデータを表示する
				title.setText(selectedList.get(currentIndex).title);
				artist.setText(selectedList.get(currentIndex).artist);
			}
			title.setSelected(true);
			artist.setSelected(true);
		}
	}

	// 設定ファイルから設定値を取得する
	private void initPref() {
		// The same file and keys that the repeat and shuffle buttons write.
		SharedPreferences pref = context.getSharedPreferences("music_pref",
				Context.MODE_PRIVATE);
		repeat = pref.getBoolean("music_repeat", false);
		shuffle = pref.getBoolean("music_shuffle", false);
	}

	private void initList() {
		player = new MediaPlayer();
		setDataSource(currentIndex);
	}

	// ボタンを初期化する
	private void initButtons() {
		// 前に戻るボタン
		Button prevBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_prev);
		prevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read before setDataSource stops the player, so playback resumes
				// only if it was running.
				boolean isPlay = player.isPlaying();

				// Wraps backwards: with 3 tracks, index 0 becomes 2.
				if (currentIndex == 0)
					currentIndex = selectedList.size() - 1;
				else
					--currentIndex;

				setDataSource(currentIndex);

				if (isPlay)
					player.start();
			}
		});

		// 再生ボタン
		Button playBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_play);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stop button only pauses, so start resumes from the paused position.
				if (!player.isPlaying() && selectedList.size() >= 0) {
					player.start();
					((Button) v).setBackgroundResource(R.drawable.music_playing);
				}
			}
		});

		// 停止ボタン
		Button stopBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_stop);
		stopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying())
					player.pause();

				((Button) musicLayout
						.findViewById(R.id.reader_music_play))
						.setBackgroundResource(R.drawable.music_play_selector);
			}
		});

		// 次に進むボタン
		Button nextBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_next);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPlay = player.isPlaying();

				// Wraps forwards: with 3 tracks, index 2 becomes 0.
				if (currentIndex == selectedList.size() - 1)
					currentIndex = 0;
				else
					++currentIndex;
				setDataSource(currentIndex);

				if (isPlay)
					player.start();
			}
		});

		// リピートボタン
		Button repeatBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_repeat);
		repeatBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon is chosen from the flag before it is flipped, so it shows the new
				// state.
				Button repeatBtn = (Button) v;

				// リピート表示の更新
				if (repeat)
					repeatBtn
							.setBackgroundResource(R.drawable.music_repeat_selector);
				else
					repeatBtn
							.setBackgroundResource(R.drawable.music_repeating_selector);

				// リピートのON/OFFを切り替える
				repeat = !repeat;

				SharedPreferences pref = context.getSharedPreferences(
						"music_pref", Context.MODE_PRIVATE);
				Editor e = pref.edit();
				e.putBoolean("music_repeat", repeat);
				// commit writes synchronously, so the stored flag matches before the click
				// returns.
				e.commit();
			}
		});

		// リピートの初期化
		if (repeat)
			repeatBtn
					.setBackgroundResource(R.drawable.music_repeating_selector);
		else
			repeatBtn.setBackgroundResource(R.drawable.music_repeat_selector);

		// シャッフルボタン
		Button shuffleBtn = (Button) musicLayout
				.findViewById(R.id.reader_music_shuffle);
		shuffleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPlay = player.isPlaying();

				Button shuffleBtn = (Button) v;
				// Turning shuffle off sorts rather than restoring the earlier order; either way
				// playback restarts at index 0.
				if (shuffle) {
					shuffleBtn
							.setBackgroundResource(R.drawable.music_shuffle_selector);
					Collections.sort(selectedList);

				} else {
					shuffleBtn
							.setBackgroundResource(R.drawable.music_shuffling_selector);
					Collections.shuffle(selectedList);
				}

				shuffle = !shuffle;
				currentIndex = 0;
				setDataSource(currentIndex);

				if (isPlay)
					player.start();

				SharedPreferences pref = context.getSharedPreferences(
						"music_pref", Context.MODE_PRIVATE);
				Editor e = pref.edit();
				e.putBoolean("music_shuffle", shuffle);
				e.commit();
			}
		});

		// シャッフルの初期化
		if (shuffle)
			shuffleBtn
					.setBackgroundResource(R.drawable.music_shuffling_selector);
		else
			shuffleBtn.setBackgroundResource(R.drawable.music_shuffle_selector);
	}
}
