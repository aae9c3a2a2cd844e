/*
 * Holds shared constant values in four groups: preference file names, each followed by the entry
 * keys listed under it, intent extra keys, metadata keys, and int codes for viewer type and paid
 * type. The group a key belongs to is shown only by where it sits after a PREF marker and by its
 * prefix. Nothing here runs; the values matter only as keys or codes that other code compares.
 */
package net.melvono.daigaku001;

/**
 * The interface is package-private, so only code in this package can refer to it by name; every
 * field in an interface is implicitly public, static and final, so the modifiers add nothing.
 */
interface Constants {
    // PREF
    public static final String PREF_NAME_READER = "reader_pref";
    public static final String PREF_KEY_SETTINGS_READER_DIRECTION =
            "settings_reader_direction";
    public static final String PREF_KEY_SETTINGS_READER_PAGE_ANIMATION =
            "settings_reader_page_animation";
    public static final String PREF_KEY_SETTINGS_READER_RUBY =
            "reader_ruby";
    public static final String PREF_KEY_SETTINGS_READER_KUMI =
            "reader_kumi";
    public static final String PREF_KEY_SETTINGS_READER_PAGE_MEMORY =
            "settings_reader_page_memory";
    public static final String PREF_KEY_READER_FONT_SIZE =
            "reader_font_size";
    public static final String PREF_KEY_READER_LAST_INDEX =
            "reader_last_index";
    /**
     * The key string ends in "reader_last_location" without the EPUB suffix that the constant name
     * carries, so lookups by this constant use that shorter string.
     */
    public static final String PREF_KEY_READER_LAST_LOCATION_FOR_EPUB =
            "reader_last_location";
    /**
     * The three bookmark keys are separate entries: a location string key and a page plus vertical
     * position pair.
     */
    public static final String PREF_KEY_READER_BOOKMARK_LOCATION_FOR_EPUB =
            "reader_bookmark_location";
    public static final String PREF_KEY_READER_BOOKMARK_PAGE =
            "reader_bookmark_page";
    public static final String PREF_KEY_READER_BOOKMARK_POSITION_Y =
            "reader_bookmark_position_y";
    // PREF
    public static final String PREF_NAME_MUSIC = "music_pref";
    public static final String PREF_KEY_MUSIC_SHUFFLE = "music_shuffle";
    public static final String PREF_KEY_MUSIC_REPEAT = "music_repeat";
    public static final String PREF_KEY_MUSIC_MUSICLIST_MODE =
            "musiclist_mode";
    // PREF
    public static final String PREF_NAME_SETTINGS = "settings_pref";
    public static final String PREF_KEY_SETTINGS_TOC_BACKGROUND =
            "settings_toc_background";
    public static final String PREF_KEY_SETTINGS_TOC_DISPLAY_TYPE =
            "settings_toc_display_type";
    // PREF
    public static final String PREF_NAME_SHARE = "share_pref";
    public static final String PREF_KEY_SHARE_FACEBOOK_ACCESS_TOKEN =
            "share_facebook_access_token";
    public static final String PREF_KEY_SHARE_TWITTER_ACCESS_TOKEN =
            "share_twitter_access_token";
    public static final String PREF_KEY_SHARE_TWITTER_TOKEN_SECRET =
            "share_twitter_token_secret";
    public static final String PREF_KEY_SHARE_TWITTER_PIN =
            "share_twitter_pin";
    // EXTRA
    public static final String EXTRA_KEY_TOC_IMAGE_LIST = "TOC_IMAGE_LIST";
    public static final String EXTRA_KEY_TOC_INDEX = "TOC_INDEX";
    public static final String EXTRA_KEY_TOC_LIST = "TOC_LIST";
    public static final String EXTRA_KEY_SELECTED_LIST = "SELECTED_LIST";
    public static final String EXTRA_KEY_MEDIA_LIST = "MEDIA_LIST";

    /**
     * Every metadata key shares one common upper-case prefix and differs only in its suffix.
     */
    public static final String META_KEY_VIEWER_TYPE =
            "FORSIDE_COMMONVIEWER_TYPE";
    public static final String META_KEY_DEFAULT_DIRECTION =
            "FORSIDE_COMMONVIEWER_DEFAULT_DIRECTION";
    public static final String META_KEY_USE_SNS =
            "FORSIDE_COMMONVIEWER_USE_SNS";
    public static final String META_KEY_USE_SEARCH =
            "FORSIDE_COMMONVIEWER_USE_SEARCH";
    public static final String META_KEY_USE_TRANSLATION =
            "FORSIDE_COMMONVIEWER_USE_TRANSLATION";
    public static final String META_KEY_LINK_RECOMMENDED =
            "FORSIDE_COMMONVIEWER_LINK_RECOMMENDED";
    public static final String META_KEY_LINK_GET_FULL =
            "FORSIDE_COMMONVIEWER_LINK_GET_FULL";
    public static final String META_KEY_LINK_MORE_EBOOKS =
            "FORSIDE_COMMONVIEWER_LINK_MORE_EBOOKS";
    public static final String META_KEY_LINK_NEW_RELEASE =
            "FORSIDE_COMMONVIEWER_LINK_NEW_RELEASE";
    public static final String META_KEY_PAID =
            "FORSIDE_COMMONVIEWER_PAID_TYPE";
    public static final String META_KEY_FREE_PAGES =
            "FORSIDE_COMMONVIEWER_FREE_PAGES";

    /**
     * Four distinct viewer codes, 0 to 3. Code compares against these numbers, so renumbering them
     * changes which viewer a stored value selects.
     */
    public static final int VIEWER_TYPE_EPUB = 0;
    public static final int VIEWER_TYPE_PHOTO = 1;
    public static final int VIEWER_TYPE_EPUB_VERTICAL = 2;
    public static final int VIEWER_TYPE_AOZORA_XHTML = 3;

    /**
     * Paid is 0 and free is 1.
     */
    public static final int PAID_TYPE_PAID = 0;
    public static final int PAID_TYPE_FREE = 1;

}
