/*
 * Builds a paged reader over images kept in numbered asset folders, with the page and thumbnail
 * lists gathered first and the inherited reader setup run after them. Pages are shown in a
 * ViewSwitcher holding two PhotoImageView children. load decodes a page's bytes into either child,
 * and left and right move the index and slide the other child in. Each PhotoImageView turns
 * touches into page turns, a double-tap zoom toggle, clamped scrolling while zoomed and a delayed
 * single-tap action. A gallery menu built from application meta-data is dispatched by the tag of
 * each item.
 */
package net.melvono.daigaku001;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reader that shows the images stored in the assets as pages.
 */
public class PhotoActivity extends CommonViewActivity {

    /** True while the current image is shown unscaled and can be scrolled */
    private boolean zooming;
    /** Size of the bitmap last loaded */
    private int imageWidth, imageHeight;

    /**
     * The page list is complete and pageCount is set before any of the inherited init calls run,
     * and initViews runs between initMenu and initSearch.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which Android enforces by
        // throwing if the content was already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reader);

        // Collect the page images from the numbered asset folders
        try {
            // dirCount is incremented before use, so the folders read are imgs1, imgs2 and so on.
            // The loop stops at the first number whose listing is empty, so a gap in the numbering
            // ends the scan.
            list = new ArrayList<TOC>();
            int dirCount = 0;
            int bookCount = 0;
            // The label lets the free-page limit leave both the file loop and the folder loop at
            // once.
            OUT:
            while (true) {
                dirCount++;
                final String[] arr = getAssets().list("imgs" + dirCount);
                if (arr.length <= 0) {
                    // no more folders
                    break;
                }
                for (final String str : arr) {
                    final TOC toc = new TOC();
                    // Every entry gets the source-path sort category before Collections.sort,
                    // which uses TOC's own ordering.
                    toc.sortCategory = TOC.SORT_CATEGORY_BY_SRC;
                    // playOrder is the list size before the add, so entries are numbered 0, 1, 2
                    // in discovery order across all folders.
                    toc.playOrder = list.size();
                    toc.src = "imgs" + dirCount + "/" + str;
                    list.add(toc);
                    // the limited edition stops after the free pages
                    if (paidType == 1) {
                        // bookCount runs across folders and is checked after each add. With
                        // freePages 5 and folders of 3 and 4 files, all 3 files of imgs1 and the
                        // first 2 of imgs2 are kept. A freePages of 0 or less still keeps one
                        // entry.
                        bookCount++;
                        if (bookCount >= freePages) {
                            break OUT;
                        }
                    }
                }
            }
            // The cut happens before the sort, so the kept pages are the first ones found in
            // folder listing order, not the first ones in sorted order.
            Collections.sort(list);
        } catch (final IOException e) {
            // On an IOException only the trace is printed, and list keeps the entries added before
            // the failure.
            e.printStackTrace();
        }
        // Collect the thumbnails the same way
        try {
            // Thumbnails come from thumbs1, thumbs2 and so on, with their own counters but the
            // same free-page cap.
            thumbList = new ArrayList<TOC>();
            int dirCount = 0;
            int bookCount = 0;
            OUT:
            while (true) {
                dirCount++;
                final String[] arr = getAssets().list("thumbs" + dirCount);
                if (arr.length <= 0) {
                    // no more folders
                    break;
                }
                for (final String str : arr) {
                    final TOC toc = new TOC();
                    toc.sortCategory = TOC.SORT_CATEGORY_BY_SRC;
                    toc.playOrder = thumbList.size();
                    toc.src = "thumbs" + dirCount + "/" + str;
                    thumbList.add(toc);
                    // the limited edition stops after the free pages
                    if (paidType == 1) {
                        bookCount++;
                        if (bookCount >= freePages) {
                            break OUT;
                        }
                    }
                }
            }
            Collections.sort(thumbList);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // The page count comes from the page images only, not from the thumbnails.
        pageCount = list.size();

        super.initPage();

        super.initMenu(new MenuAdapter(this), new MenuOnItemClickListener());
        initViews();
        super.initSearch();
        super.initMusic();
        super.initMusicList();
        super.initMusicButtons();
        super.initPageViews();
    }

    /**
     * Rebuilds the content view and its widgets without rerunning initPage or initMusic, so the
     * page state and the existing music player carry over to the new layout.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the new page views are fitted, so the zoom is left with them
        zooming = false;

        setContentView(R.layout.reader);
        // swipe distance needed to turn a page
        baseWidth = getWindowManager().getDefaultDisplay().getWidth() / (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0 ? 4.0f : 6.0f);
        super.initMenu(new MenuAdapter(this), new MenuOnItemClickListener());
        initViews();
        super.initSearch();
        // reattach the music layout of the new content view
        musicLayout = (LinearLayout) findViewById(R.id.reader_music_layout);
        // The new layout has a new music view, so the existing player is pointed at it.
        musicPlayer.setMusicLayout(musicLayout);
        super.initMusicButtons();
        // The freshly inflated play button shows its default background, so the playing look is
        // restored while playback continues.
        if (musicPlayer.player.isPlaying()) {
            ((Button) findViewById(R.id.reader_music_play)).setBackgroundResource(R.drawable.music_playing_selector);
        }
        // The visibility of the music panel is carried over from before the rebuild.
        if (musicLayoutVisible) {
            super.showMusicLayout(true);
        }
        super.initPageViews();
    }

    /**
     * Puts the bitmap of currentIndex into the current child and records its decoded size in
     * imageWidth and imageHeight, which the zoom scrolling later uses as its bounds.
     */
    @Override
    protected void initViews() {

        switcher = (ViewSwitcher) findViewById(R.id.reader_switcher);
        // setFactory calls makeView for both children right away, which is why getCurrentView and
        // getNextView return views below.
        switcher.setFactory(this);

        PhotoImageView imageview = null;
        // Asks for a collection before decoding, so that bitmaps from a previous layout can be
        // freed first.
        System.gc();
        try {
        imageview = (PhotoImageView) switcher.getCurrentView();
        final byte[] buffer = decrypt(currentIndex);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        imageview.setImageBitmap(bitmap);
        } catch (final OutOfMemoryError e) {
            // retry with growing sample sizes
        	int sampleSize = 2;
            boolean repeat = true;
            while (repeat) {
                try {
                    final byte[] buffer = decrypt(currentIndex);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize++;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    imageview.setImageBitmap(bitmap);
                    repeat = false;
                } catch (final OutOfMemoryError ex) {
                    if (sampleSize > 10) {
                        break;
                    }
                }
            }
        }
        // Both children get the display width as their minimum width, so the child that is swapped
        // in next is sized like the shown one.
        imageview = (PhotoImageView) switcher.getCurrentView();
        imageview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
        imageview = (PhotoImageView) switcher.getNextView();
        imageview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
    }

    /**
     * Creates a page view for the ViewSwitcher.
     * 
     * @return View the page view
     */
    @Override
    public View makeView() {
        // Each child starts at FIT_CENTER, which matches zooming being false.
        final PhotoImageView imageView = new PhotoImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(params);
        return imageView;
    }

    /**
     * Loads a page into the current or the next view.
     * 
     * @param index
     * @param currentview
     */
    @Override
    protected void load(final int index, final boolean currentview) {
        // currentview picks the shown child. Otherwise the hidden child is filled, so left and
        // right can switch to it afterwards.
        PhotoImageView imageview;
        if (currentview) {
            imageview = (PhotoImageView) switcher.getCurrentView();
        } else {
            imageview = (PhotoImageView) switcher.getNextView();
        }

        System.gc();
        int sampleSize = 2;
        boolean repeat = true;
        try {
        final byte[] buffer = decrypt(index);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        // imageWidth and imageHeight always describe the page loaded last, even into the hidden
        // child. Because left and right show that child right after loading it, the bounds match
        // the page on screen.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        imageview.setImageBitmap(bitmap);
        } catch (final OutOfMemoryError e) {
            // retry with growing sample sizes
            while (repeat) {
                try {
                    final byte[] buffer = decrypt(index);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize++;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    imageview.setImageBitmap(bitmap);
                    repeat = false;
                } catch (final OutOfMemoryError ex) {
                    if (sampleSize > 10) {
                        break;
                    }
                }
            }
        }
        // Clears any scroll left from a zoomed earlier page, so the new page starts at its
        // centered position.
        imageview.scrollTo(0, 0);
        // The index moves as soon as the page is loaded, before the switcher shows it.
        setCurrentIndex(index);
    }

    /**
     * Sets the current page and updates the page label.
     * 
     * @param index
     */
    @Override
    protected void setCurrentIndex(final int index) {
        super.setCurrentIndex(index);
        // The label is one-based: index 0 of 12 pages shows "1 / 12".
        pageLabel.setText(String.format("%d / %d", index + 1, list.size()));
    }

    /**
     * Turns the page for a swipe to the left.
     */
    private void right() {
        // DIRECTION_RIGHT means a left swipe moves forward. DIRECTION_LEFT reverses this for
        // right-to-left reading.
        if (defaultDirection == DIRECTION_RIGHT) {
            // At the last page only a toast is shown and nothing is loaded.
            if (currentIndex >= list.size() - 1) {
                Toast.makeText(this, R.string.message_end, Toast.LENGTH_SHORT).show();
            } else {
                // Loads into the hidden child, then switches to it. With two children, showNext
                // and showPrevious both display the other child.
                load(currentIndex + 1, false);
                if (animationFlag) {
                    // Drops children still animating out from an earlier turn before new
                    // animations are set.
                    switcher.clearDisappearingChildren();
                    // With false, the new page slides in from the right and the old one leaves to
                    // the left, each over 500 ms. When animationFlag is off, the animations set on
                    // an earlier turn stay on the switcher.
                    Animation ani = AnimationUtils.makeInAnimation(this, false);
                    ani.setDuration(500);
                    switcher.setInAnimation(ani);
                    ani = AnimationUtils.makeOutAnimation(this, false);
                    ani.setDuration(500);
                    switcher.setOutAnimation(ani);
                }
                switcher.showNext();
            }

        } else if (defaultDirection == DIRECTION_LEFT) {
            // In right-to-left reading a leftward swipe goes back, and it stops at the first page.
            if (currentIndex <= 0) {
                Toast.makeText(this, R.string.message_first, Toast.LENGTH_SHORT).show();
            } else {
                load(currentIndex - 1, false);
                if (animationFlag) {
                    switcher.clearDisappearingChildren();
                    Animation ani = AnimationUtils.makeInAnimation(this, false);
                    ani.setDuration(500);
                    switcher.setInAnimation(ani);
                    ani = AnimationUtils.makeOutAnimation(this, false);
                    ani.setDuration(500);
                    switcher.setOutAnimation(ani);
                }
                switcher.showPrevious();
            }
        }
    }

    /**
     * Turns the page for a swipe to the right.
     */
    private void left() {
        // The mirror of right: a rightward swipe goes back in DIRECTION_RIGHT and forward in
        // DIRECTION_LEFT, with the bounds checked the same way.
        if (defaultDirection == DIRECTION_RIGHT) {
            if (currentIndex <= 0) {
                Toast.makeText(this, R.string.message_first, Toast.LENGTH_SHORT).show();
            } else {
                load(currentIndex - 1, false);
                if (animationFlag) {
                    switcher.clearDisappearingChildren();
                    // With true, the new page slides in from the left and the old one leaves to
                    // the right.
                    Animation ani = AnimationUtils.makeInAnimation(this, true);
                    ani.setDuration(500);
                    switcher.setInAnimation(ani);
                    ani = AnimationUtils.makeOutAnimation(this, true);
                    ani.setDuration(500);
                    switcher.setOutAnimation(ani);
                }
                switcher.showPrevious();
            }
        } else if (defaultDirection == DIRECTION_LEFT) {
            if (currentIndex >= list.size() - 1) {
                Toast.makeText(this, R.string.message_end, Toast.LENGTH_SHORT).show();
            } else {
                load(currentIndex + 1, false);
                if (animationFlag) {
                    switcher.clearDisappearingChildren();
                    Animation ani = AnimationUtils.makeInAnimation(this, true);
                    ani.setDuration(500);
                    switcher.setInAnimation(ani);
                    ani = AnimationUtils.makeOutAnimation(this, true);
                    ani.setDuration(500);
                    switcher.setOutAnimation(ani);
                }
                switcher.showNext();
            }
        }
    }

    /**
     * Handles taps on the menu items by their tag.
     */
    private class MenuOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The tag is the Integer that MenuAdapter.addMenu set on the item. Only the tags 0, 1,
            // 2, 4 and 5 can be added, and any other value does nothing.
            switch ((Integer) view.getTag()) {
            case 0:
                int type = 0;
                try {
                    // The paid type is read again from the application meta-data. Bundle.getInt
                    // gives 0 for a missing key, so a missing entry opens the new-release link.
                    type = getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA)
                            .metaData.getInt("FORSIDE_COMMONVIEWER_PAID_TYPE");
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (type == 0) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_check_new_release)));
                    PhotoActivity.this.startActivity(intent);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_get_full)));
                    PhotoActivity.this.startActivity(intent);
                }
                break;
            case 1:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_get_more)));
                PhotoActivity.this.startActivity(intent);
                break;
            case 2:
                showDialog(DIALOG_ID_SEARCH);
                break;
            case 4:
                // The search layout is hidden before the recommended link opens.
                showSearchLayout(false, -1);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_recommended)));
                PhotoActivity.this.startActivity(intent);
                break;
            case 5:
                // The music panel is shown only when it is INVISIBLE, so a panel that is VISIBLE
                // or GONE is hidden.
                showMusicLayout(musicLayout.getVisibility() == View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * Supplies the menu items.
     */
    private class MenuAdapter extends BaseAdapter {

        /**
         * The item views are built once in the constructor and handed out as they are, since
         * getView ignores convertView.
         */
        private ArrayList<LinearLayout> list;
        private int width, height;
        private Context context;

        private MenuAdapter(final Context context) {
            list = new ArrayList<LinearLayout>();
            width = getResources().getDimensionPixelSize(R.dimen.reader_menu_width);
            height = getResources().getDimensionPixelSize(R.dimen.reader_menu_height);
            this.context = context;
            makeList();
        }

        /**
         * Chooses the items from the meta-data flags, whose missing booleans read as false. The
         * first item gets tag 0 whether it is the new-release link for type 0 or the get-full link
         * for type 1, and any other type adds no first item. The music item is always added last.
         */
        private void makeList() {
            int type = 0;
            Bundle bundle = null;
            try {
                bundle = getPackageManager().getApplicationInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA).metaData;
                type = bundle.getInt("FORSIDE_COMMONVIEWER_PAID_TYPE");
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(type == 0 && bundle.getBoolean("FORSIDE_COMMONVIEWER_LINK_NEW_RELEASE")) {
                addMenu(R.drawable.reader_get_full_selector, R.string.reader_check_new_release, 0);
            }else if(type == 1 && bundle.getBoolean("FORSIDE_COMMONVIEWER_LINK_GET_FULL")) {
                addMenu(R.drawable.reader_get_full_selector, R.string.reader_get_full, 0);
            }
            
            if(bundle.getBoolean("FORSIDE_COMMONVIEWER_LINK_MORE_EBOOKS")) {
                addMenu(R.drawable.reader_get_more_selector, R.string.reader_get_more, 1);
            }
            if(bundle.getBoolean("FORSIDE_COMMONVIEWER_USE_SEARCH")) {
                addMenu(R.drawable.reader_search_title_selector, R.string.label_search, 2);
            }
            if (bundle.getBoolean("FORSIDE_COMMONVIEWER_LINK_RECOMMENDED")) {
                addMenu(R.drawable.reader_recommended_selector, R.string.reader_recommended, 4);
            }
            addMenu(R.drawable.reader_music_selector, R.string.reader_music, 5);
        }

        /**
         * Adds an icon with a label to the menu.
         * 
         * @param id
         *        Drawable
         * @param stringId
         *        String
         * @param tag
         *        Integer identifying the item
         */
        private void addMenu(final int id, final int stringId, final int tag) {
            // Stacks the icon above the label, both centered horizontally, in an item of the fixed
            // menu width and height.
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            final ImageView iv = new ImageView(context);
            iv.setImageResource(id);
            final TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(stringId);
            // The pixel size is applied in COMPLEX_UNIT_PX, so the dimension is not scaled for
            // density a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.reader_menu_text));
            tv.setTextColor(Color.WHITE);
            layout.addView(iv, params);
            layout.addView(tv, params);
            layout.setLayoutParams(new Gallery.LayoutParams(width, height));
            // The tag is what MenuOnItemClickListener switches on, so the same numbers must be
            // used in both places.
            layout.setTag(tag);
            list.add(layout);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(final int position) {
            // getItem returns the position itself rather than a view, and no menu code here uses
            // it.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return list.get(position);
        }

    }

    /**
     * Page view handling swipes, taps, double taps and scrolling while zoomed.
     */
    private class PhotoImageView extends ImageView {

        /**
         * prevX and prevY hold where the touch went down, and prevX2 and prevY2 hold the last move
         * position, which the zoom scroll measures against.
         */
        private float prevX, prevY;
        /** Set while the zoomed image is scrolled to its left or right edge */
        private boolean edgeFlag;
        /** Whether the reached edge is the right one */
        private boolean edgeRight;
        /**
         * edgeCount counts releases made while the zoomed image sits at a horizontal edge.
         * touchCount counts short taps for the single and double tap logic.
         */
        private int edgeCount, touchCount;
        private float prevX2, prevY2;
        private final Handler handler = new Handler();

        /**
         * @param context the context
         */
        public PhotoImageView(final Context context) {
            super(context);
            // ImageView is not clickable by default. Once it is, super.onTouchEvent returns true,
            // so this view keeps getting the MOVE and UP events of a gesture.
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            final int action = event.getAction();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                prevY = event.getY();
                // last position while moving
                prevX2 = prevX;
                prevY2 = prevY;
                break;
            case MotionEvent.ACTION_UP:
                final float newX = event.getX();
                final float newY = event.getY();
                // When not zoomed, a horizontal drag of at least baseWidth turns the page. With
                // baseWidth 120, a drag from x 300 to 450 (+150) calls left().
                if (!zooming && newX - prevX >= baseWidth) {
                    left();
                } else if (!zooming && newX - prevX <= -baseWidth) {
                    right();
                } else if (zooming && edgeFlag) {
                    // turn the page after the second release at an edge
                    if (++edgeCount >= 2) {
                        edgeFlag = false;
                        edgeCount = 0;
                        if (edgeRight) {
                            right();
                        } else {
                            left();
                        }
                    }
                } else if (Math.abs(newX - prevX) < 10 && Math.abs(newY - prevY) < 10) {
                    if (++touchCount == 1) {
                        handler.postDelayed(touchRunnable, 300);
                    } else if (touchCount == 2) {
                        // double tap toggles zooming
                        PhotoImageView imageview = (PhotoImageView) switcher.getCurrentView();
                        // Leaving zoom returns both children to FIT_CENTER at scroll (0, 0).
                        // Entering zoom sets both to CENTER, which shows the bitmap unscaled, so
                        // the page loaded next opens in the same mode.
                        if (zooming) {
                            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageview.scrollTo(0, 0);
                            imageview = (PhotoImageView) switcher.getNextView();
                            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageview.scrollTo(0, 0);
                        } else {
                            imageview.setScaleType(ImageView.ScaleType.CENTER);
                            imageview = (PhotoImageView) switcher.getNextView();
                            imageview.setScaleType(ImageView.ScaleType.CENTER);
                        }
                        zooming = !zooming;
                        touchCount = 0;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming) {
                    final float newX2 = event.getX();
                    final float newY2 = event.getY();
                    int newXInt = 0;
                    int newYInt = 0;

                    final PhotoImageView imageview = (PhotoImageView) switcher.getCurrentView();
                    // Scrolls against the finger motion, only on axes where the bitmap is larger
                    // than the view.
                    imageview.scrollBy(imageview.getWidth() >= imageWidth ? 0 : (int) (prevX2 - newX2), imageview.getHeight() >= imageHeight ? 0 : (int) (prevY2 - newY2));
                    // keep the scroll position within the image
                    if (imageview.getWidth() < imageWidth || imageview.getHeight() < imageHeight) {
                        // CENTER centers the bitmap, so the scroll range on an axis is ±(image −
                        // view) / 2. A 480 px view on an 800 px image allows −160 to 160, and a
                        // scroll of −170 is clamped to −160 with edgeRight false. On x, landing
                        // exactly on a limit also counts as an edge.
                        if (imageview.getWidth() < imageWidth) {
                            if (imageview.getScrollX() <= (imageview.getWidth() - imageWidth) / 2) {
                                newXInt = (imageview.getWidth() - imageWidth) / 2;
                                edgeRight = false;
                            } else if (imageview.getScrollX() >= (imageWidth - imageview.getWidth()) / 2) {
                                newXInt = (imageWidth - imageview.getWidth()) / 2;
                                edgeRight = true;
                            }
                        }
                        if (imageview.getHeight() < imageHeight) {
                            if (imageview.getScrollY() < (imageview.getHeight() - imageHeight) / 2) {
                                newYInt = (imageview.getHeight() - imageHeight) / 2;
                            } else if (imageview.getScrollY() > (imageHeight - imageview.getHeight()) / 2) {
                                newYInt = (imageHeight - imageview.getHeight()) / 2;
                            }
                        }
                        // A horizontal clamp marks the edge for the page-turn count. A move with
                        // no horizontal clamp clears both the flag and the count, so the two
                        // releases must both come at an edge.
                        if (newXInt != 0) {
                            edgeFlag = true;
                            if (newYInt != 0) {
                                imageview.scrollTo(newXInt, newYInt);
                            } else {
                                imageview.scrollTo(newXInt, imageview.getScrollY());
                            }
                        } else {
                            edgeFlag = false;
                            edgeCount = 0;
                            if (newYInt != 0) {
                                imageview.scrollTo(imageview.getScrollX(), newYInt);
                            }
                        }
                    }
                    // The move position is kept so that the next move scrolls only by the new
                    // delta.
                    prevX2 = newX2;
                    prevY2 = newY2;
                }
                break;
            }
            return super.onTouchEvent(event);
        }

        /**
         * A single tap hides the page layout.
         */
        private final Runnable touchRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs only if no second tap came within the delay. It hides the page layout when
                // that layout is visible and never shows it.
                if (touchCount == 1) {
                    if (pageEntireView.getVisibility() == View.VISIBLE) {
                        showPageLayout(false);
                    }
                    touchCount = 0;
                }
            }
        };
    }

}
