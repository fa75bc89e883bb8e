package com.example.karma;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f06003d;
        public static int karma_bg_dark = 0x7f06003e;
        public static int karma_bg_darker = 0x7f06003f;
        public static int karma_blue_accent = 0x7f060040;
        public static int karma_card = 0x7f060041;
        public static int karma_card_pressed = 0x7f060042;
        public static int karma_gold = 0x7f060043;
        public static int karma_gold_dark = 0x7f060044;
        public static int karma_gold_glow = 0x7f060045;
        public static int karma_gold_light = 0x7f060046;
        public static int karma_green = 0x7f060047;
        public static int karma_orange = 0x7f060048;
        public static int karma_peach = 0x7f060049;
        public static int karma_peach_light = 0x7f06004a;
        public static int karma_red = 0x7f06004b;
        public static int karma_text_muted = 0x7f06004c;
        public static int karma_white = 0x7f06004d;
        public static int karma_yellow = 0x7f06004e;
        public static int text_pill_label = 0x7f060072;
        public static int tint_button_icon = 0x7f060073;
        private color() {}
    }

    public static final class dimen {
        public static int poster_column_width = 0x7f07009a;
        public static int poster_title_height = 0x7f07009b;
        public static int series_btn_gap = 0x7f07009c;
        public static int series_btn_size = 0x7f07009d;
        public static int series_poster_height = 0x7f07009e;
        public static int tv_safe_h = 0x7f0700a7;
        public static int tv_safe_v = 0x7f0700a8;
        private dimen() {}
    }

    public static final class drawable {
        public static int bg_action_button = 0x7f080050;
        public static int bg_category_item = 0x7f080051;
        public static int bg_channel_item = 0x7f080052;
        public static int bg_circle_button = 0x7f080053;
        public static int bg_circle_red = 0x7f080054;
        public static int bg_fs_scrim = 0x7f080055;
        public static int bg_home_card = 0x7f080056;
        public static int bg_item_focused_border = 0x7f080057;
        public static int bg_item_selected = 0x7f080058;
        public static int bg_item_unselected = 0x7f080059;
        public static int bg_karma_gradient = 0x7f08005a;
        public static int bg_movie_card = 0x7f08005b;
        public static int bg_movie_fallback = 0x7f08005c;
        public static int bg_overscan_border = 0x7f08005d;
        public static int bg_pill_button = 0x7f08005e;
        public static int bg_settings_row = 0x7f08005f;
        public static int bg_skeleton = 0x7f080060;
        public static int grid_selector = 0x7f0800b8;
        public static int ic_back = 0x7f0800b9;
        public static int ic_fav_border = 0x7f0800c0;
        public static int ic_fav_filled = 0x7f0800c1;
        public static int ic_forward_10 = 0x7f0800c2;
        public static int ic_fullscreen = 0x7f0800c3;
        public static int ic_launcher_background = 0x7f0800c4;
        public static int ic_launcher_foreground = 0x7f0800c5;
        public static int ic_movie_placeholder = 0x7f0800c6;
        public static int ic_pause = 0x7f0800c7;
        public static int ic_play = 0x7f0800c8;
        public static int ic_replay = 0x7f0800c9;
        public static int ic_rewind_10 = 0x7f0800ca;
        public static int ic_skip_next = 0x7f0800cb;
        public static int ic_skip_prev = 0x7f0800cc;
        public static int karma_bg = 0x7f0800cd;
        public static int karma_logo = 0x7f0800ce;
        public static int poster_item_bg = 0x7f0800dc;
        public static int seekbar_progress = 0x7f0800dd;
        public static int seekbar_thumb = 0x7f0800de;
        public static int selector_category = 0x7f0800df;
        public static int selector_channel = 0x7f0800e0;
        public static int selector_focus = 0x7f0800e1;
        private drawable() {}
    }

    public static final class id {
        public static int bottomActions = 0x7f0a0062;
        public static int btnCalibrateScreen = 0x7f0a0068;
        public static int btnChangePIN = 0x7f0a0069;
        public static int btnCheckUpdate = 0x7f0a006a;
        public static int btnDetailFavorite = 0x7f0a006b;
        public static int btnDetailFullscreen = 0x7f0a006c;
        public static int btnDetailPlayPause = 0x7f0a006d;
        public static int btnDetailReplay = 0x7f0a006e;
        public static int btnDetailReturn = 0x7f0a006f;
        public static int btnFsAspect = 0x7f0a0070;
        public static int btnFsAudio = 0x7f0a0071;
        public static int btnFsNextEp = 0x7f0a0072;
        public static int btnFsPlayPause = 0x7f0a0073;
        public static int btnFsPrevEp = 0x7f0a0074;
        public static int btnFsReplay = 0x7f0a0075;
        public static int btnFsRewind = 0x7f0a0076;
        public static int btnFsSeekFwd = 0x7f0a0077;
        public static int btnGuideClose = 0x7f0a0078;
        public static int btnHomeChangePlaylist = 0x7f0a0079;
        public static int btnHomeInfo = 0x7f0a007a;
        public static int btnHomeLanguage = 0x7f0a007b;
        public static int btnHomePower = 0x7f0a007c;
        public static int btnHomeRefresh = 0x7f0a007d;
        public static int btnHomeSettings = 0x7f0a007e;
        public static int btnInfoClose = 0x7f0a007f;
        public static int btnLanguage = 0x7f0a0080;
        public static int btnLiveTV = 0x7f0a0081;
        public static int btnMediaCodec = 0x7f0a0082;
        public static int btnMovies = 0x7f0a0083;
        public static int btnNotActivatedPower = 0x7f0a0084;
        public static int btnPlayerRetry = 0x7f0a0085;
        public static int btnPower = 0x7f0a0086;
        public static int btnRadios = 0x7f0a0087;
        public static int btnRefresh = 0x7f0a0088;
        public static int btnReload = 0x7f0a0089;
        public static int btnSeries = 0x7f0a008a;
        public static int btnSeriesFavorite = 0x7f0a008b;
        public static int btnSeriesFullscreen = 0x7f0a008c;
        public static int btnSeriesPlayPause = 0x7f0a008d;
        public static int btnSeriesReplay = 0x7f0a008e;
        public static int btnSeriesReturn = 0x7f0a008f;
        public static int btnSettings = 0x7f0a0090;
        public static int btnSettingsClose = 0x7f0a0091;
        public static int btnSideFavorites = 0x7f0a0092;
        public static int btnSideFullscreen = 0x7f0a0093;
        public static int btnSideGuide = 0x7f0a0094;
        public static int btnSideHome = 0x7f0a0095;
        public static int btnSideSearch = 0x7f0a0096;
        public static int btnSortCategories = 0x7f0a0097;
        public static int btnSortContent = 0x7f0a0098;
        public static int categoryText = 0x7f0a009e;
        public static int centerBlock = 0x7f0a00a0;
        public static int centerBlockNotActivated = 0x7f0a00a1;
        public static int channelLogo = 0x7f0a00a7;
        public static int channelName = 0x7f0a00a8;
        public static int channelNumber = 0x7f0a00a9;
        public static int channelsColumn = 0x7f0a00aa;
        public static int continueWatchingRow = 0x7f0a00b9;
        public static int continueWatchingSection = 0x7f0a00ba;
        public static int cwItemRoot = 0x7f0a00c0;
        public static int cwPoster = 0x7f0a00c1;
        public static int cwProgress = 0x7f0a00c2;
        public static int cwTitle = 0x7f0a00c3;
        public static int detailBtnBack = 0x7f0a00ca;
        public static int detailFallback = 0x7f0a00cb;
        public static int detailFallbackTitle = 0x7f0a00cc;
        public static int detailHeart = 0x7f0a00cd;
        public static int detailPlayerView = 0x7f0a00ce;
        public static int detailPoster = 0x7f0a00cf;
        public static int detailTitle = 0x7f0a00d0;
        public static int epgGuideLayout = 0x7f0a00e9;
        public static int epgGuideRows = 0x7f0a00ea;
        public static int epgLayout = 0x7f0a00eb;
        public static int epgProgress = 0x7f0a00ec;
        public static int etSearch = 0x7f0a00ed;
        public static int footerInfo = 0x7f0a0129;
        public static int footerInfoNotActivated = 0x7f0a012a;
        public static int fullscreenControlsBar = 0x7f0a012e;
        public static int gridChannels = 0x7f0a0135;
        public static int guideProgRow = 0x7f0a0139;
        public static int headerLayout = 0x7f0a013a;
        public static int homeLayout = 0x7f0a0140;
        public static int imgDetailPoster = 0x7f0a014a;
        public static int imgLogo = 0x7f0a014b;
        public static int imgLogoNotActivated = 0x7f0a014c;
        public static int ivSeriesPoster = 0x7f0a0155;
        public static int listCategories = 0x7f0a015f;
        public static int listChannels = 0x7f0a0160;
        public static int lvSeriesEpisodes = 0x7f0a0165;
        public static int lvSeriesSeasons = 0x7f0a0166;
        public static int movieDetailButtons = 0x7f0a016e;
        public static int movieDetailHeader = 0x7f0a016f;
        public static int movieDetailLayout = 0x7f0a0170;
        public static int nextProgramsContainer = 0x7f0a0175;
        public static int nextProgress = 0x7f0a0176;
        public static int notActivatedLayout = 0x7f0a017b;
        public static int overscanCalibrationLayout = 0x7f0a0183;
        public static int playerErrorOverlay = 0x7f0a018d;
        public static int playerLayout = 0x7f0a018e;
        public static int playerRightColumn = 0x7f0a018f;
        public static int playerView = 0x7f0a0190;
        public static int posterImage = 0x7f0a0194;
        public static int posterTitle = 0x7f0a0195;
        public static int rootLayout = 0x7f0a01a0;
        public static int rowCalibrate = 0x7f0a01a1;
        public static int rowCheckUpdate = 0x7f0a01a2;
        public static int rowLastChannel = 0x7f0a01a3;
        public static int rowLockMac = 0x7f0a01a4;
        public static int rowMediaCodec = 0x7f0a01a5;
        public static int rowParental = 0x7f0a01a6;
        public static int rowSearchCategory = 0x7f0a01a7;
        public static int rowSortCategories = 0x7f0a01a8;
        public static int rowSortContent = 0x7f0a01a9;
        public static int searchKbKeys = 0x7f0a01b2;
        public static int searchKbOverlay = 0x7f0a01b3;
        public static int seekBarFs = 0x7f0a01be;
        public static int seriesColumn1 = 0x7f0a01c0;
        public static int seriesColumn2 = 0x7f0a01c1;
        public static int seriesDetailLayout = 0x7f0a01c2;
        public static int seriesFullscreenControlsBar = 0x7f0a01c3;
        public static int seriesHeaderLayout = 0x7f0a01c4;
        public static int seriesMetadataScroll = 0x7f0a01c5;
        public static int seriesPlayerColumn = 0x7f0a01c6;
        public static int seriesPlayerView = 0x7f0a01c7;
        public static int sideButtonsBar = 0x7f0a01ce;
        public static int splashLayout = 0x7f0a01d5;
        public static int splashProgress = 0x7f0a01d6;
        public static int switchLastChannel = 0x7f0a01ec;
        public static int switchLockMac = 0x7f0a01ed;
        public static int switchParental = 0x7f0a01ee;
        public static int switchSearchCategory = 0x7f0a01ef;
        public static int tvCurrentDescription = 0x7f0a0219;
        public static int tvCurrentProgram = 0x7f0a021a;
        public static int tvCurrentTime = 0x7f0a021b;
        public static int tvDetailButtonTooltip = 0x7f0a021c;
        public static int tvDetailFavoriteIcon = 0x7f0a021d;
        public static int tvDetailHeaderExpiry = 0x7f0a021e;
        public static int tvDetailHeaderPlaylist = 0x7f0a021f;
        public static int tvDetailHeaderTrial = 0x7f0a0220;
        public static int tvDetailPlayPauseIcon = 0x7f0a0221;
        public static int tvDetailTitle = 0x7f0a0222;
        public static int tvErrorSubtitle = 0x7f0a0223;
        public static int tvErrorTitle = 0x7f0a0224;
        public static int tvErrorWebsite = 0x7f0a0225;
        public static int tvFsAspectLabel = 0x7f0a0226;
        public static int tvFsCurrentTime = 0x7f0a0227;
        public static int tvFsMovieTitle = 0x7f0a0228;
        public static int tvFsPlayPauseIcon = 0x7f0a0229;
        public static int tvFsStateLabel = 0x7f0a022a;
        public static int tvFsTotalTime = 0x7f0a022b;
        public static int tvGuideChannel = 0x7f0a022c;
        public static int tvGuideHint = 0x7f0a022d;
        public static int tvGuideProgTime = 0x7f0a022e;
        public static int tvGuideProgTitle = 0x7f0a022f;
        public static int tvHeaderCategory = 0x7f0a0230;
        public static int tvHeaderExpiry = 0x7f0a0231;
        public static int tvHeaderPlaylist = 0x7f0a0232;
        public static int tvHeaderSection = 0x7f0a0233;
        public static int tvHeaderTrial = 0x7f0a0234;
        public static int tvHomeExpiry = 0x7f0a0235;
        public static int tvHomeMAC = 0x7f0a0236;
        public static int tvHomePlaylsit = 0x7f0a0237;
        public static int tvInfoExpiry = 0x7f0a0238;
        public static int tvInfoMac = 0x7f0a0239;
        public static int tvInfoPlaylist = 0x7f0a023a;
        public static int tvInfoTrial = 0x7f0a023b;
        public static int tvInfoVersion = 0x7f0a023c;
        public static int tvMacAddress = 0x7f0a023d;
        public static int tvMacBottom = 0x7f0a023e;
        public static int tvNextDescription = 0x7f0a023f;
        public static int tvNextTime = 0x7f0a0240;
        public static int tvNextTitle = 0x7f0a0241;
        public static int tvNowPlaying = 0x7f0a0242;
        public static int tvOverscanValues = 0x7f0a0243;
        public static int tvPlayerError = 0x7f0a0244;
        public static int tvSearchKbPreview = 0x7f0a0245;
        public static int tvSearchKbTitle = 0x7f0a0246;
        public static int tvSeriesButtonTooltip = 0x7f0a0247;
        public static int tvSeriesCast = 0x7f0a0248;
        public static int tvSeriesDirector = 0x7f0a0249;
        public static int tvSeriesEpisodeName = 0x7f0a024a;
        public static int tvSeriesGenre = 0x7f0a024b;
        public static int tvSeriesPlaylistName = 0x7f0a024c;
        public static int tvSeriesPlot = 0x7f0a024d;
        public static int tvSeriesReleaseDate = 0x7f0a024e;
        public static int tvSeriesTitle = 0x7f0a024f;
        public static int tvSeriesTrialDays = 0x7f0a0250;
        public static int tvSideFavoritesIcon = 0x7f0a0251;
        public static int tvSidebarTooltip = 0x7f0a0252;
        public static int tvSplashStatus = 0x7f0a0253;
        public static int txtFooterMac = 0x7f0a0254;
        public static int txtMacBig = 0x7f0a0255;
        public static int txtTitle = 0x7f0a0256;
        public static int txtWebsite = 0x7f0a0257;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_main_backup = 0x7f0d001d;
        public static int activity_movie_detail = 0x7f0d001e;
        public static int category_item = 0x7f0d001f;
        public static int channel_item = 0x7f0d0020;
        public static int channel_poster_item = 0x7f0d0021;
        public static int continue_watching_item = 0x7f0d0022;
        public static int dialog_info = 0x7f0d0024;
        public static int dialog_settings = 0x7f0d0025;
        public static int epg_guide_prog = 0x7f0d0026;
        public static int epg_guide_row = 0x7f0d0027;
        public static int epg_next_item = 0x7f0d0028;
        public static int fullscreen_controls = 0x7f0d0033;
        public static int layout_state_home = 0x7f0d0036;
        public static int layout_state_invalid_list = 0x7f0d0037;
        public static int layout_state_trial_expired = 0x7f0d0038;
        public static int movie_detail_layout = 0x7f0d0039;
        public static int series_detail_layout = 0x7f0d004c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        private string() {}
    }

    public static final class style {
        public static int Theme_Karma = 0x7f110133;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_provider_paths = 0x7f130002;
        private xml() {}
    }
}
