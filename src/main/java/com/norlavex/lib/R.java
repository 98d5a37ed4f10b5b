package com.norlavex.lib;

public final class R {

	public static final class drawable {
		public static final int egls_agm_dialog_bg_9c9c9c = 2130837602;
		public static final int egls_agm_dialog_bg_ffffff = 2130837603;
		public static final int egls_agm_dialog_cancel_99cc0000 = 2130837604;
		public static final int egls_agm_dialog_cancel_btn_selector = 2130837605;
		public static final int egls_agm_dialog_cancel_cc0000 = 2130837606;
		public static final int egls_agm_dialog_cancel_text_selector = 2130837607;
		public static final int egls_agm_dialog_ok_339966 = 2130837608;
		public static final int egls_agm_dialog_ok_99339966 = 2130837609;
		public static final int egls_agm_dialog_ok_btn_selector = 2130837610;
		public static final int egls_agm_dialog_ok_text_selector = 2130837611;
		public static final int egls_agm_dialog_title_464646 = 2130837612;
		public static final int egls_agm_float_icon_close = 2130837613;
		public static final int egls_agm_float_icon_open = 2130837614;
		public static final int egls_agm_float_log = 2130837615;
		public static final int egls_agm_media_next = 2130837616;
		public static final int egls_agm_media_previous = 2130837617;
		public static final int egls_agm_media_skip = 2130837618;
		public static final int egls_agm_media_skip2 = 2130837619;
		public static final int egls_agm_notify_icon = 2130837620;
		public static final int egls_agm_progress_gear_001 = 2130837621;
		public static final int egls_agm_progress_gear_002 = 2130837622;
		public static final int egls_agm_progress_gear_003 = 2130837623;
		public static final int egls_agm_watcher_clean = 2130837624;
		public static final int egls_agm_watcher_close = 2130837625;
		public static final int kr_23 = 2130837654;
		public static final int kr_23_l = 2130837655;
		public static final int kr_23_li = 2130837656;
		public static final int kr_23_r = 2130837657;
		public static final int kr_23_ri = 2130837658;
		public static final int kr_44 = 2130837659;
		public static final int kr_48 = 2130837660;
		public static final int kr_51 = 2130837661;
		public static final int load_bg = 2130837665;

		public static final int icon = 2130837646;
	}

	public static final class color {
		public static final int egls_agm_black = 2131099648;
		public static final int egls_agm_white = 2131099649;
		public static final int egls_agm_transparent = 2131099650;
	}

	public static final class dimen {
		public static final int egls_agm_always_dp_1 = 2131165221;
		public static final int egls_agm_always_dp_10 = 2131165230;
		public static final int egls_agm_always_dp_11 = 2131165231;
		public static final int egls_agm_always_dp_12 = 2131165232;
		public static final int egls_agm_always_dp_13 = 2131165233;
		public static final int egls_agm_always_dp_14 = 2131165234;
		public static final int egls_agm_always_dp_15 = 2131165235;
		public static final int egls_agm_always_dp_16 = 2131165236;
		public static final int egls_agm_always_dp_2 = 2131165222;
		public static final int egls_agm_always_dp_3 = 2131165223;
		public static final int egls_agm_always_dp_4 = 2131165224;
		public static final int egls_agm_always_dp_5 = 2131165225;
		public static final int egls_agm_always_dp_6 = 2131165226;
		public static final int egls_agm_always_dp_7 = 2131165227;
		public static final int egls_agm_always_dp_8 = 2131165228;
		public static final int egls_agm_always_dp_9 = 2131165229;
		public static final int egls_agm_always_sp_12 = 2131165268;
		public static final int egls_agm_always_sp_14 = 2131165269;
		public static final int egls_agm_always_sp_16 = 2131165270;
		public static final int egls_agm_always_sp_18 = 2131165271;
		public static final int egls_agm_always_sp_20 = 2131165272;
		public static final int egls_agm_always_sp_22 = 2131165273;
		public static final int egls_agm_always_sp_24 = 2131165274;
		public static final int egls_agm_always_sp_26 = 2131165275;
		public static final int egls_agm_always_sp_28 = 2131165276;
		public static final int egls_agm_always_sp_30 = 2131165277;
		public static final int egls_agm_always_sp_32 = 2131165278;
		public static final int egls_agm_always_sp_34 = 2131165279;
		public static final int egls_agm_always_sp_36 = 2131165280;
		public static final int egls_agm_always_sp_38 = 2131165281;
		public static final int egls_agm_always_sp_40 = 2131165282;
		public static final int egls_agm_always_sp_42 = 2131165283;
		public static final int egls_agm_dp_1 = 2131165184;
		public static final int egls_agm_dp_100 = 2131165209;
		public static final int egls_agm_dp_12 = 2131165189;
		public static final int egls_agm_dp_120 = 2131165210;
		public static final int egls_agm_dp_150 = 2131165211;
		public static final int egls_agm_dp_16 = 2131165190;
		public static final int egls_agm_dp_160 = 2131165212;
		public static final int egls_agm_dp_180 = 2131165213;
		public static final int egls_agm_dp_2 = 2131165185;
		public static final int egls_agm_dp_20 = 2131165191;
		public static final int egls_agm_dp_200 = 2131165214;
		public static final int egls_agm_dp_220 = 2131165215;
		public static final int egls_agm_dp_24 = 2131165192;
		public static final int egls_agm_dp_240 = 2131165216;
		public static final int egls_agm_dp_260 = 2131165217;
		public static final int egls_agm_dp_28 = 2131165193;
		public static final int egls_agm_dp_280 = 2131165218;
		public static final int egls_agm_dp_300 = 2131165219;
		public static final int egls_agm_dp_32 = 2131165194;
		public static final int egls_agm_dp_320 = 2131165220;
		public static final int egls_agm_dp_36 = 2131165195;
		public static final int egls_agm_dp_4 = 2131165186;
		public static final int egls_agm_dp_40 = 2131165196;
		public static final int egls_agm_dp_48 = 2131165197;
		public static final int egls_agm_dp_52 = 2131165198;
		public static final int egls_agm_dp_56 = 2131165199;
		public static final int egls_agm_dp_6 = 2131165187;
		public static final int egls_agm_dp_60 = 2131165200;
		public static final int egls_agm_dp_64 = 2131165201;
		public static final int egls_agm_dp_72 = 2131165202;
		public static final int egls_agm_dp_8 = 2131165188;
		public static final int egls_agm_dp_80 = 2131165203;
		public static final int egls_agm_dp_82 = 2131165204;
		public static final int egls_agm_dp_84 = 2131165205;
		public static final int egls_agm_dp_86 = 2131165206;
		public static final int egls_agm_dp_88 = 2131165207;
		public static final int egls_agm_dp_92 = 2131165208;
		public static final int egls_agm_sp_12 = 2131165237;
		public static final int egls_agm_sp_14 = 2131165238;
		public static final int egls_agm_sp_16 = 2131165239;
		public static final int egls_agm_sp_18 = 2131165240;
		public static final int egls_agm_sp_20 = 2131165241;
		public static final int egls_agm_sp_22 = 2131165242;
		public static final int egls_agm_sp_24 = 2131165243;
		public static final int egls_agm_sp_26 = 2131165244;
		public static final int egls_agm_sp_28 = 2131165245;
		public static final int egls_agm_sp_30 = 2131165246;
		public static final int egls_agm_sp_32 = 2131165247;
		public static final int egls_agm_sp_34 = 2131165248;
		public static final int egls_agm_sp_36 = 2131165249;
		public static final int egls_agm_sp_38 = 2131165250;
		public static final int egls_agm_sp_40 = 2131165251;
		public static final int egls_agm_sp_42 = 2131165252;
		public static final int egls_agm_sp_44 = 2131165253;
		public static final int egls_agm_sp_46 = 2131165254;
		public static final int egls_agm_sp_48 = 2131165255;
		public static final int egls_agm_sp_50 = 2131165256;
		public static final int egls_agm_sp_52 = 2131165257;
		public static final int egls_agm_sp_54 = 2131165258;
		public static final int egls_agm_sp_56 = 2131165259;
		public static final int egls_agm_sp_58 = 2131165260;
		public static final int egls_agm_sp_60 = 2131165261;
		public static final int egls_agm_sp_62 = 2131165262;
		public static final int egls_agm_sp_64 = 2131165263;
		public static final int egls_agm_sp_66 = 2131165264;
		public static final int egls_agm_sp_68 = 2131165265;
		public static final int egls_agm_sp_70 = 2131165266;
		public static final int egls_agm_sp_72 = 2131165267;
	}

	public static final class id {
		public static final int btn_setting_start = 2131492929;
		public static final int content = 2131492915;
		public static final int egls_menu = 2131492931;
		public static final int egls_skip = 2131492932;
		public static final int egls_videoview = 2131492930;
		public static final int et_setting_pn_input = 2131492928;
		public static final int floatview_main_icon_box = 2131492919;
		public static final int floatview_main_imageview_icon = 2131492921;
		public static final int floatview_main_linearlayout_menu = 2131492923;
		public static final int floatview_main_menu_box = 2131492922;
		public static final int floatview_main_textview_usercenter = 2131492924;
		public static final int ib_watcher_clean = 2131492935;
		public static final int ib_watcher_close = 2131492934;
		public static final int iv_watcher_title_icon = 2131492933;
		public static final int ll_floatview_icon_bg = 2131492920;
		public static final int message = 2131492916;
		public static final int negativeButton = 2131492918;
		public static final int positiveButton = 2131492917;
		public static final int sv_watcher_content = 2131492936;
		public static final int title = 2131492914;
		public static final int tv_watcher_content = 2131492937;
		public static final int imageProgress = 2131492925;
		public static final int iv_logshow_title_icon = 2131492927;
		public static final int textProgress = 2131492926;
	}

	public static final class layout {
		public static final int egls_agm_dialog_layout = 2130903059;
		public static final int egls_agm_floatview_icon_layout = 2130903060;
		public static final int egls_agm_floatview_menu_layout = 2130903061;
		public static final int egls_agm_progress_layout = 2130903062;
		public static final int egls_agm_setting_layout = 2130903063;
		public static final int egls_agm_video_layout = 2130903064;
		public static final int egls_agm_watcher_layout = 2130903065;
	}

	public static final class string {
		public static final int egls_agm_talk_exitgame = 2131230727;
		public static final int egls_agm_talk_firstrun = 2131230726;
		public static final int egls_agm_talk_libloadfail = 2131230725;
		public static final int egls_agm_talk_nosdcard = 2131230723;
		public static final int egls_agm_talk_resreinit = 2131230728;
		public static final int egls_agm_talk_sdcardsmall = 2131230724;
		public static final int egls_agm_text_cancle = 2131230722;
		public static final int egls_agm_text_sure = 2131230721;
		public static final int egls_agm_text_tip = 2131230720;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131296256;
		public static final int AppTheme = 2131296257;
		public static final int EGLSDialog = 2131296258;
	}
}
