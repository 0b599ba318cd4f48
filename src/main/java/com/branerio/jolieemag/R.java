package com.branerio.jolieemag;

//DO NOT MA,NUALLY MODIFIY THIS FILE !!
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int go_next_in=0x7f040002;
        public static final int go_next_out=0x7f040003;
        public static final int go_prev_in=0x7f040004;
        public static final int go_prev_out=0x7f040005;
        public static final int object_from_left=0x7f040006;
        public static final int object_from_right=0x7f040007;
        public static final int prices_downloading_text_hide=0x7f040008;
        public static final int prices_downloading_text_show=0x7f040009;
        public static final int push_in_from_left=0x7f04000a;
        public static final int push_in_from_right=0x7f04000b;
        public static final int push_in_from_up=0x7f04000c;
        public static final int push_in_from_up_no_fade=0x7f04000d;
        public static final int push_out_from_down_no_fade=0x7f04000e;
        public static final int push_out_to_left=0x7f04000f;
        public static final int push_out_to_right=0x7f040010;
        public static final int push_up_from_down=0x7f040011;
    }
    public static final class array {
        public static final int download_category_list=0x7f0c0003;
        /**  
 The xml declaration of the FAQ array. 
     */
        public static final int faq_answers=0x7f0c0001;
        /**  
 The xml declaration of the FAQ array. 
     */
        public static final int faq_questions=0x7f0c0000;
        /**  
 The xml declaration of the support website array. 
     */
        public static final int support_website_strings=0x7f0c0002;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
        /**  
 Background compat action item drawable.
    
     */
        public static final int actionbarCompatItemStyle=0x7f010011;
        public static final int borderDrawable=0x7f010015;
        /**  
 The camera bearing. This is a compass direction of the camera from 0 to 360 degrees, with north = 0.

     */
        public static final int cameraBearing=0x7f010003;
        /**  
 The geographic location that the center of the map should correspond to, as a latitude.

 <p>This is an alternative to specifying a CameraPosition object through
 the <code>camera</code> attribute. Use <code>cameraTargetLat</code> and
 <code>cameraTargetLng</code> together to set the map's center position.

     */
        public static final int cameraTargetLat=0x7f010004;
        /**  
 The geographic location that the center of the map should correspond to, as a longitude.

     */
        public static final int cameraTargetLng=0x7f010005;
        /**  
 The camera tilt. This defines the viewing angle from 0 (convert from 0° to 90°)

     */
        public static final int cameraTilt=0x7f010006;
        public static final int cameraZoom=0x7f010007;
        public static final int actionbarCompatTitleStyle=0x7f010010;
        /**  
 Enables a compass in the map UI, which is only shown when it would point away from north.

     */
        public static final int uiCompass=0x7f010008;
        /**  
 Enables rotate gestures in the map UI.

     */
        public static final int uiRotateGestures=0x7f010009;
        /**  
 Enables scroll gestures in the map UI.

     */
        public static final int uiScrollGestures=0x7f01000a;
        /**  
 Enables tilt gestures in the map UI.

     */
        public static final int uiTiltGestures=0x7f01000b;
        /**  
 Enables zoom controls in the map UI.

     */
        public static final int uiZoomControls=0x7f01000c;
        /**  
 Enables zoom gestures in the map UI.

     */
        public static final int uiZoomGestures=0x7f01000d;
        public static final int useViewLifecycle=0x7f01000e;
        public static final int zOrderOnTop=0x7f01000f;
        public static final int actionbarCompatItemHomeStyle=0x7f010012;
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010013;
        /**  
 Drawable used to mask the source drawable.
    
     */
        public static final int maskDrawable=0x7f010014;
        /**  
 The type of the map. This represents an integer value corresponding to the GoogleMap#MAP_TYPE_* constants.

     */
        public static final int mapType=0x7f010002;
    }
    public static final class bool {
        public static final int ga_debug=0x7f0a0001;
        public static final int ga_reportUncaughtExceptions=0x7f0a0000;
    }
    public static final class color {
        public static final int actionbar_background_dark=0x7f06000d;
        public static final int actionbar_background_light=0x7f06000b;
        public static final int actionbar_background_transparent=0x7f06000c;
        public static final int actionbar_title_color=0x7f060018;
        public static final int background_color_general=0x7f060013;
        public static final int background_color_general_with_alpha=0x7f060019;
        public static final int blue_button=0x7f060014;
        public static final int blue_button_selected=0x7f060015;
        public static final int common_action_bar_splitter=0x7f060009;
        public static final int common_signin_btn_dark_text_default=0x7f060000;
        public static final int common_signin_btn_dark_text_disabled=0x7f060002;
        public static final int common_signin_btn_dark_text_focused=0x7f060003;
        public static final int common_signin_btn_dark_text_pressed=0x7f060001;
        public static final int common_signin_btn_default_background=0x7f060008;
        public static final int common_signin_btn_light_text_default=0x7f060004;
        public static final int common_signin_btn_light_text_disabled=0x7f060006;
        public static final int common_signin_btn_light_text_focused=0x7f060007;
        public static final int common_signin_btn_light_text_pressed=0x7f060005;
        public static final int common_signin_btn_text_dark=0x7f06001b;
        public static final int common_signin_btn_text_light=0x7f06001c;
        public static final int darker_gray_background=0x7f060016;
        public static final int deep_sky_blue_light=0x7f06000f;
        public static final int drag_active_color=0x7f06000e;
        public static final int gray_dark=0x7f060012;
        public static final int gray_light=0x7f060011;
        public static final int page_load_progress=0x7f060017;
        public static final int royal_blue=0x7f060010;
        public static final int text_info_list_color=0x7f06001d;
        public static final int transparent=0x7f06001a;
        public static final int white_semitransparent=0x7f06000a;
    }
    public static final class dimen {
        public static final int actionbar_compat_button_home_height=0x7f0b0003;
        public static final int actionbar_compat_button_home_width=0x7f0b0002;
        public static final int actionbar_compat_button_width=0x7f0b0001;
        public static final int actionbar_compat_height=0x7f0b0000;
        public static final int popup_window_width=0x7f0b0004;
    }
    public static final class drawable {
        public static final int actionbar_compat_item=0x7f020000;
        public static final int actionbar_compat_item_focused=0x7f020001;
        public static final int actionbar_compat_item_pressed=0x7f020002;
        public static final int actionbar_shadow=0x7f020003;
        public static final int actionbar_text_only=0x7f020004;
        /**  Activity content indicators 
         */
        public static final int activity_indicator_1=0x7f020005;
        public static final int activity_indicator_2=0x7f020006;
        public static final int activity_indicator_3=0x7f020007;
        public static final int activity_indicator_4=0x7f020008;
        public static final int black_cursor=0x7f020009;
        public static final int blue_keosk_button2=0x7f02000a;
        public static final int blue_keosk_button2_selected=0x7f02000b;
        public static final int bookmark_list_state_drawable=0x7f02000c;
        public static final int button_blue_state_change=0x7f02000d;
        public static final int button_blue_transparent=0x7f02000e;
        public static final int button_bookmark=0x7f02000f;
        public static final int button_notification_state_change=0x7f020010;
        public static final int button_pages_index=0x7f020011;
        public static final int button_share_magazine=0x7f020012;
        public static final int button_state_change_categories=0x7f020013;
        public static final int button_state_change_coverflow_buttons=0x7f020014;
        public static final int button_state_change_earlyereditionbutton=0x7f020015;
        public static final int button_state_change_indexbutton=0x7f020016;
        public static final int button_top=0x7f020017;
        public static final int categories_background=0x7f020018;
        public static final int category_102=0x7f020019;
        public static final int category_103=0x7f02001a;
        public static final int category_104=0x7f02001b;
        public static final int category_105=0x7f02001c;
        public static final int category_106=0x7f02001d;
        public static final int category_643=0x7f02001e;
        public static final int category_downloads=0x7f02001f;
        public static final int check_mark_selector=0x7f020020;
        public static final int checkmark=0x7f020021;
        public static final int circle_seekbar_thumb=0x7f020022;
        public static final int common_signin_btn_icon_dark=0x7f020023;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020024;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020025;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020026;
        public static final int common_signin_btn_icon_disabled_light=0x7f020027;
        public static final int common_signin_btn_icon_focus_dark=0x7f020028;
        public static final int common_signin_btn_icon_focus_light=0x7f020029;
        public static final int common_signin_btn_icon_light=0x7f02002a;
        public static final int common_signin_btn_icon_normal_dark=0x7f02002b;
        public static final int common_signin_btn_icon_normal_light=0x7f02002c;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02002d;
        public static final int common_signin_btn_icon_pressed_light=0x7f02002e;
        public static final int common_signin_btn_text_dark=0x7f02002f;
        public static final int common_signin_btn_text_disabled_dark=0x7f020030;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020031;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020032;
        public static final int common_signin_btn_text_disabled_light=0x7f020033;
        public static final int common_signin_btn_text_focus_dark=0x7f020034;
        public static final int common_signin_btn_text_focus_light=0x7f020035;
        public static final int common_signin_btn_text_light=0x7f020036;
        public static final int common_signin_btn_text_normal_dark=0x7f020037;
        public static final int common_signin_btn_text_normal_light=0x7f020038;
        public static final int common_signin_btn_text_pressed_dark=0x7f020039;
        public static final int common_signin_btn_text_pressed_light=0x7f02003a;
        public static final int cover_flow_loading=0x7f02003b;
        public static final int coverflow_back_button=0x7f02003c;
        public static final int coverflow_forword_button=0x7f02003d;
        public static final int delicious_32=0x7f02003e;
        public static final int digg_32=0x7f02003f;
        public static final int drop_shadow_bottom=0x7f020040;
        public static final int drop_shadow_top=0x7f020041;
        public static final int earliereditionbutton=0x7f020042;
        public static final int edit_text_custom=0x7f020043;
        public static final int facebook_32=0x7f020044;
        public static final int googleplus_32=0x7f020045;
        public static final int gray_plus_button=0x7f020046;
        public static final int have_subcategory=0x7f020047;
        public static final int ic_launcher=0x7f020048;
        public static final int ic_plusone_medium_off_client=0x7f020049;
        public static final int ic_plusone_small_off_client=0x7f02004a;
        public static final int ic_plusone_standard_off_client=0x7f02004b;
        public static final int ic_plusone_tall_off_client=0x7f02004c;
        public static final int index_media_2_1=0x7f02004d;
        public static final int index_media_2_2=0x7f02004e;
        public static final int index_media_2_3=0x7f02004f;
        public static final int index_media_2_4=0x7f020050;
        public static final int index_media_2_5=0x7f020051;
        public static final int indexbuttonblue=0x7f020052;
        public static final int info=0x7f020053;
        public static final int info_list_state_activated=0x7f020054;
        public static final int jump_to_page=0x7f020055;
        public static final int linkedin_32=0x7f020056;
        public static final int list_bg=0x7f020057;
        public static final int list_state_drawable=0x7f020058;
        public static final int mag_viewer_search_button=0x7f020059;
        public static final int myspace_32=0x7f02005a;
        public static final int notification_background=0x7f02005b;
        public static final int notification_button=0x7f02005c;
        public static final int notification_button_pressed=0x7f02005d;
        public static final int page_load_progress_background=0x7f02005e;
        public static final int popup_full_dark=0x7f02005f;
        public static final int popup_window_background=0x7f020060;
        public static final int progres_bar_drawable=0x7f020061;
        public static final int progresbar=0x7f020062;
        public static final int progresbar_background=0x7f020063;
        public static final int round_right=0x7f020064;
        public static final int search_button=0x7f020065;
        public static final int seekbar_background=0x7f020066;
        public static final int seekbar_thumb=0x7f020067;
        public static final int settings_row_background=0x7f020068;
        public static final int start_screen_image=0x7f020069;
        public static final int stumbleupon_32=0x7f02006a;
        public static final int subscribe_icon=0x7f02006b;
        public static final int tab_bar_button=0x7f02006c;
        public static final int text_larger=0x7f02006d;
        public static final int text_larger_button=0x7f02006e;
        public static final int text_only=0x7f02006f;
        public static final int text_smaller=0x7f020070;
        public static final int text_smaller_button=0x7f020071;
        public static final int thumb_button=0x7f020072;
        public static final int twitter_32=0x7f020073;
        public static final int video_seeker_background=0x7f020074;
        public static final int video_seeker_thumb=0x7f020075;
        public static final int youtube_placeholder=0x7f020076;
        public static final int zeitschrift_logo=0x7f020077;
        public static final int zoomtool=0x7f020078;
    }
    public static final class id {
        public static final int action_jump_button=0x7f070071;
        public static final int action_jump_edit=0x7f070072;
        public static final int actionbar_compat=0x7f070006;
        public static final int actionbar_compat_item_refresh=0x7f070009;
        public static final int actionbar_compat_item_refresh_progress=0x7f070008;
        public static final int actionbar_compat_title=0x7f070007;
        public static final int addthis_close_button=0x7f0700be;
        public static final int addthis_web_view=0x7f0700bd;
        public static final int archive_audio_icon=0x7f070019;
        public static final int archive_audio_text=0x7f07001a;
        public static final int archive_cover_image_view=0x7f070011;
        public static final int archive_download_button=0x7f070016;
        public static final int archive_download_icon=0x7f07001d;
        public static final int archive_download_progress_bar=0x7f070015;
        public static final int archive_download_text=0x7f07001e;
        public static final int archive_gallery_icon=0x7f07001f;
        public static final int archive_gallery_text=0x7f070020;
        public static final int archive_link_icon=0x7f07001b;
        public static final int archive_link_text=0x7f07001c;
        public static final int archive_magazine_detailes=0x7f070013;
        public static final int archive_magazine_title=0x7f070012;
        public static final int archive_video_icon=0x7f070017;
        public static final int archive_video_text=0x7f070018;
        public static final int audio_icon=0x7f07006d;
        public static final int back_to_bookmarks=0x7f070037;
        public static final int bookmaks_cancel_button=0x7f07002d;
        public static final int bookmark_button_container=0x7f070035;
        public static final int bookmark_flipper=0x7f070038;
        public static final int bookmark_layout=0x7f070028;
        public static final int bookmark_name=0x7f070026;
        public static final int bookmark_new_layout=0x7f070030;
        public static final int bookmark_page=0x7f070027;
        public static final int bookmark_page_image_view=0x7f070025;
        public static final int bookmark_select_page=0x7f070022;
        public static final int bookmark_title_text=0x7f07002a;
        public static final int bookmarks_header=0x7f070029;
        public static final int bookmarks_list=0x7f07002f;
        public static final int bookmarks_new_header=0x7f070031;
        public static final int bookmarks_ok_button=0x7f070036;
        public static final int button_activateAppID=0x7f0700d5;
        public static final int button_addAppID=0x7f0700e0;
        public static final int button_clearCache=0x7f070117;
        public static final int button_deactivateAppID=0x7f0700d8;
        public static final int button_link_to_app_clipboard=0x7f070105;
        public static final int button_link_to_app_email=0x7f070102;
        public static final int button_mailAppID=0x7f0700da;
        public static final int button_rate_app=0x7f070107;
        public static final int button_recommend_facebook=0x7f0700f8;
        public static final int button_recommend_google_plus=0x7f0700fe;
        public static final int button_recommend_twitter=0x7f0700fb;
        public static final int button_restorePurchases=0x7f07010a;
        public static final int button_video_play_pause=0x7f07013c;
        public static final int cancel=0x7f070024;
        public static final int clear_memory_button=0x7f070128;
        public static final int close_web_view_button=0x7f07012c;
        public static final int content_fragment_container=0x7f0700d1;
        public static final int content_layout=0x7f070014;
        public static final int content_text_view=0x7f070135;
        public static final int cover_flow_view=0x7f07003d;
        public static final int coverflow_audio_icon=0x7f070041;
        public static final int coverflow_audio_text=0x7f070042;
        public static final int coverflow_download_icon=0x7f070045;
        public static final int coverflow_download_text=0x7f070046;
        public static final int coverflow_gallery_icon=0x7f070047;
        public static final int coverflow_gallery_text=0x7f070048;
        public static final int coverflow_link_icon=0x7f070043;
        public static final int coverflow_link_text=0x7f070044;
        public static final int coverflow_media_info_layout=0x7f07003e;
        public static final int coverflow_video_icon=0x7f07003f;
        public static final int coverflow_video_text=0x7f070040;
        public static final int current_page_view=0x7f07000f;
        public static final int custom_loading_dialog=0x7f070053;
        public static final int decrease_font_size_button=0x7f070131;
        public static final int description_text=0x7f07006a;
        public static final int download_icon=0x7f07006f;
        public static final int download_notification_icon=0x7f070055;
        public static final int download_notification_magazine_number=0x7f070058;
        public static final int download_notification_progress=0x7f070056;
        public static final int download_notification_title=0x7f070057;
        public static final int downloading_container=0x7f0700a9;
        public static final int editText_addAppID=0x7f0700df;
        public static final int faq_divider=0x7f0700f4;
        public static final int gallery_container=0x7f07005f;
        public static final int gallery_grid_progress_bar=0x7f07005d;
        public static final int gallery_grid_view=0x7f07005e;
        public static final int gallery_icon=0x7f070070;
        public static final int gallery_overlay_text=0x7f070062;
        public static final int gallery_title_layout=0x7f07005c;
        public static final int gallery_view_pager=0x7f070060;
        public static final int gallery_zoom_scroll_view=0x7f070061;
        public static final int headline_text=0x7f070069;
        public static final int hybrid=0x7f070004;
        public static final int imageButton=0x7f070123;
        public static final int imageView=0x7f070130;
        public static final int imageView_clearCacheBackground=0x7f070119;
        public static final int image_recommend_delicious=0x7f0700c3;
        public static final int image_recommend_digg=0x7f0700c4;
        public static final int image_recommend_facebook=0x7f0700c0;
        public static final int image_recommend_linkedin=0x7f0700c5;
        public static final int image_recommend_myspace=0x7f0700c1;
        public static final int image_recommend_stumbleupon=0x7f0700c6;
        public static final int image_recommend_twitter=0x7f0700c2;
        public static final int increase_font_size_button=0x7f070132;
        public static final int index_media_info_layout=0x7f07006b;
        public static final int info_button=0x7f070142;
        public static final int item_image=0x7f070066;
        public static final int jump_to_page=0x7f070054;
        public static final int leftImage=0x7f07011f;
        public static final int left_pane=0x7f07005a;
        public static final int linearLayout_addAppID=0x7f0700dd;
        public static final int linearLayout_appImprovement_Background=0x7f0700e5;
        public static final int linear_layout_link_to_app_clipboard=0x7f070103;
        public static final int linear_layout_link_to_app_email=0x7f070100;
        public static final int linear_layout_social_networks_facebook=0x7f0700f6;
        public static final int linear_layout_social_networks_google_plus=0x7f0700fc;
        public static final int linear_layout_social_networks_twitter=0x7f0700f9;
        public static final int link_icon=0x7f07006e;
        public static final int listView_appIDs=0x7f0700d4;
        public static final int list_audio_icon=0x7f07007e;
        public static final int list_audio_text=0x7f07007f;
        public static final int list_content_layout=0x7f070077;
        public static final int list_cover_image_view=0x7f070074;
        public static final int list_download_button=0x7f070079;
        public static final int list_download_icon=0x7f070082;
        public static final int list_download_progress_bar=0x7f070078;
        public static final int list_download_text=0x7f070083;
        public static final int list_gallery_icon=0x7f070084;
        public static final int list_gallery_text=0x7f070085;
        public static final int list_index_button=0x7f07007a;
        public static final int list_link_icon=0x7f070080;
        public static final int list_link_text=0x7f070081;
        public static final int list_magazine_detailes=0x7f070076;
        public static final int list_magazine_title=0x7f070075;
        public static final int list_previous_issues_button=0x7f07007b;
        public static final int list_video_icon=0x7f07007c;
        public static final int list_video_text=0x7f07007d;
        public static final int loading_progress=0x7f070133;
        public static final int magazine_container=0x7f07000c;
        public static final int magazine_details_text=0x7f07004f;
        public static final int magazine_download_button=0x7f07004d;
        public static final int magazine_download_progress_bar=0x7f070051;
        public static final int magazine_download_progress_layout=0x7f070050;
        public static final int magazine_download_progress_text=0x7f070052;
        public static final int magazine_earlier_editions_button=0x7f07004b;
        public static final int magazine_index_button=0x7f07004a;
        public static final int magazine_info_header=0x7f0700ac;
        public static final int magazine_info_header_container=0x7f0700aa;
        public static final int magazine_info_layout=0x7f070049;
        public static final int magazine_list_view=0x7f070073;
        public static final int magazine_read_button=0x7f07004c;
        public static final int magazine_title_text=0x7f07004e;
        public static final int magazine_video_loading_indicator=0x7f070140;
        public static final int magazine_video_view=0x7f07013f;
        public static final int magazine_viewer_bookmark_button=0x7f070147;
        public static final int magazine_viewer_index_button=0x7f070149;
        public static final int magazine_viewer_page_jump=0x7f070144;
        public static final int magazine_viewer_search_button=0x7f070145;
        public static final int magazine_viewer_share_button=0x7f070146;
        public static final int magazine_viewer_text_only=0x7f070143;
        public static final int magazine_viewer_thumbnail_button=0x7f070148;
        public static final int main_container=0x7f070086;
        public static final int menu_refresh=0x7f07000a;
        public static final int menu_search=0x7f070141;
        public static final int name=0x7f070120;
        public static final int name_of_category=0x7f070039;
        public static final int need_help=0x7f070063;
        public static final int new_bookmark_button=0x7f07002b;
        public static final int new_bookmark_description=0x7f070033;
        public static final int new_bookmark_image_view=0x7f070034;
        public static final int new_bookmark_title=0x7f070032;
        public static final int next_to_clear_button=0x7f070129;
        public static final int no_search_results=0x7f0700cd;
        public static final int none=0x7f070000;
        public static final int normal=0x7f070001;
        public static final int page_left=0x7f070021;
        public static final int page_loading_progress=0x7f070010;
        public static final int page_numbers_text=0x7f070068;
        public static final int page_right=0x7f070023;
        public static final int pager=0x7f070059;
        public static final int pak_action_button=0x7f07009f;
        public static final int pak_buttons_layout_module=0x7f07009d;
        public static final int pak_cancel_button=0x7f07009e;
        public static final int pak_code_edit_text=0x7f070099;
        public static final int pak_code_text=0x7f070098;
        public static final int pak_description_layout_module=0x7f070093;
        public static final int pak_description_text=0x7f070095;
        public static final int pak_description_title=0x7f070094;
        public static final int pak_icon=0x7f07008d;
        public static final int pak_optional_code_module=0x7f070097;
        public static final int pak_optional_param_module=0x7f07009a;
        public static final int pak_optional_params_layout_module=0x7f070096;
        public static final int pak_param_edit_text=0x7f07009c;
        public static final int pak_param_text=0x7f07009b;
        public static final int pak_title=0x7f07008e;
        public static final int pak_title_container=0x7f07008c;
        public static final int pak_web_layout_module=0x7f07008f;
        public static final int pak_web_title=0x7f070090;
        public static final int pak_web_webbuttontext=0x7f070091;
        public static final int pak_webbutton=0x7f070092;
        public static final int powered_by_button=0x7f0700a0;
        public static final int price_details_text=0x7f0700a4;
        public static final int price_item_container=0x7f0700a2;
        public static final int prices_list=0x7f0700ab;
        public static final int prices_promo_code_button=0x7f0700ae;
        public static final int prices_promo_code_text=0x7f0700ad;
        public static final int print_abo_button=0x7f0700a8;
        public static final int print_abo_connection_error_text_view=0x7f070089;
        public static final int print_abo_reassign_button=0x7f07008b;
        public static final int print_abo_reassign_cancel_button=0x7f07008a;
        public static final int print_abo_text=0x7f0700a7;
        public static final int progressBar_video_loading=0x7f07013d;
        public static final int progress_circ=0x7f07003b;
        public static final int promo_buttons_layout=0x7f0700ba;
        public static final int promo_code_activate_button=0x7f0700bc;
        public static final int promo_code_cancel_button=0x7f0700bb;
        public static final int promo_code_container=0x7f0700b2;
        public static final int promo_code_description=0x7f0700b3;
        public static final int promo_code_icon=0x7f0700b0;
        public static final int promo_code_param_button_layout=0x7f0700b4;
        public static final int promo_code_param_edit_text=0x7f0700b6;
        public static final int promo_code_param_text_label=0x7f0700b5;
        public static final int promo_code_title=0x7f0700b1;
        public static final int promo_code_title_layout=0x7f0700af;
        public static final int promo_optional_button_layout=0x7f0700b7;
        public static final int promo_optional_edit_text=0x7f0700b9;
        public static final int promo_optional_text_label=0x7f0700b8;
        public static final int purchase_button=0x7f0700a5;
        public static final int recommend_container=0x7f0700bf;
        public static final int right_pane=0x7f07005b;
        public static final int satellite=0x7f070002;
        public static final int searchLayout=0x7f0700cc;
        public static final int search_bookmarks=0x7f07002e;
        public static final int search_container=0x7f07002c;
        public static final int search_image_view=0x7f0700c8;
        public static final int search_list_view=0x7f0700ce;
        public static final int search_occurences_number=0x7f0700ca;
        public static final int search_page_number=0x7f0700c9;
        public static final int search_preview_result=0x7f0700cb;
        public static final int section_text=0x7f070067;
        public static final int sections_fragment=0x7f0700d0;
        public static final int seekBar=0x7f070122;
        public static final int seekBar_usableSpace=0x7f070114;
        public static final int seekBar_video=0x7f07013e;
        public static final int settings_faq_content=0x7f0700e9;
        public static final int settings_faq_title=0x7f0700e8;
        public static final int settings_feedback_email=0x7f0700ed;
        public static final int settings_feedback_email_button=0x7f0700ef;
        public static final int settings_feedback_email_label=0x7f0700ee;
        public static final int settings_feedback_recommend=0x7f0700ea;
        public static final int settings_feedback_recommend_button=0x7f0700ec;
        public static final int settings_feedback_recommend_label=0x7f0700eb;
        public static final int settings_fragment_container=0x7f0700cf;
        public static final int settings_help_faq_list_imitation=0x7f0700f1;
        public static final int settings_help_faq_title=0x7f0700f0;
        public static final int settings_showroom_ok_button=0x7f070112;
        public static final int settings_showroom_password_field=0x7f070111;
        public static final int settings_showroom_password_label=0x7f070110;
        public static final int settings_showroom_user_field=0x7f07010e;
        public static final int settings_showroom_user_label=0x7f07010d;
        public static final int settings_support_list_imitation=0x7f07012e;
        public static final int shadow_bottom=0x7f0700a6;
        public static final int shadow_top=0x7f0700a3;
        public static final int show_used_space=0x7f070125;
        public static final int showroom_fields_container=0x7f07010b;
        public static final int showroom_name_fields_container=0x7f07010c;
        public static final int showroom_password_fields_container=0x7f07010f;
        public static final int simple_custom_edit_text=0x7f07011c;
        public static final int simple_text=0x7f07011d;
        public static final int slide_container=0x7f07011e;
        public static final int space_limit_seekBar=0x7f070127;
        public static final int space_limit_textView=0x7f070126;
        public static final int startup_screen_image=0x7f07012a;
        public static final int subcategory_image=0x7f07003a;
        public static final int suppor_feedback_button=0x7f070064;
        public static final int tab_selection_tag=0x7f07000b;
        public static final int tabsScrollView=0x7f070087;
        public static final int tabs_container=0x7f070088;
        public static final int terrain=0x7f070003;
        public static final int textView=0x7f07012f;
        public static final int textView1=0x7f0700a1;
        public static final int textView2=0x7f07011b;
        public static final int textView_activateAppIDFooter=0x7f0700d6;
        public static final int textView_activateAppIDHeader=0x7f0700d3;
        public static final int textView_addAppID=0x7f0700de;
        public static final int textView_addAppIDFooter=0x7f0700e1;
        public static final int textView_addAppIDHeader=0x7f0700dc;
        public static final int textView_appIDListItem=0x7f0700e2;
        public static final int textView_appImprovementFooter=0x7f0700e4;
        public static final int textView_appImprovementText=0x7f0700e6;
        public static final int textView_appImprovementTitle=0x7f0700e3;
        public static final int textView_clearCache=0x7f07011a;
        public static final int textView_clearCacheHint=0x7f070118;
        public static final int textView_deactivateAppIDFooter=0x7f0700d9;
        public static final int textView_deactivateAppIDHeader=0x7f0700d7;
        public static final int textView_faq_list_item=0x7f0700f3;
        public static final int textView_mailAppIDFooter=0x7f0700db;
        public static final int textView_restorePurchasesFooter=0x7f070109;
        public static final int textView_usableSpace=0x7f070115;
        public static final int textView_usableSpaceHint=0x7f070116;
        public static final int textView_usedSpace=0x7f070113;
        public static final int text_view_scrollview=0x7f070134;
        public static final int textview_link_to_app_clipboard=0x7f070104;
        public static final int textview_link_to_app_email=0x7f070101;
        public static final int textview_link_to_app_header=0x7f0700ff;
        public static final int textview_rate_app_header=0x7f070106;
        public static final int textview_recommend_facebook=0x7f0700f7;
        public static final int textview_recommend_google_plus=0x7f0700fd;
        public static final int textview_recommend_more=0x7f0700c7;
        public static final int textview_recommend_twitter=0x7f0700fa;
        public static final int textview_send_email_header=0x7f0700d2;
        public static final int textview_social_networks_header=0x7f0700f5;
        public static final int textview_support_website=0x7f0700f2;
        public static final int textview_thank_you=0x7f070108;
        public static final int thumbnail_image_left=0x7f070136;
        public static final int thumbnail_image_right=0x7f070137;
        public static final int thumbnail_text_left=0x7f070138;
        public static final int thumbnail_text_right=0x7f070139;
        public static final int thumbnails_grid_view=0x7f07013b;
        public static final int thumbnails_title_layout=0x7f07013a;
        public static final int time=0x7f070121;
        public static final int toggle_appImprovement=0x7f0700e7;
        public static final int under_support_button=0x7f070065;
        public static final int used_space_textView=0x7f070124;
        public static final int video_icon=0x7f07006c;
        public static final int viewPager=0x7f07000e;
        public static final int viewPager_container=0x7f07000d;
        public static final int web_view=0x7f07012d;
        public static final int web_view_layout=0x7f07012b;
        public static final int z_order=0x7f070005;
        public static final int zoomScrollView=0x7f07003c;
    }
    public static final class integer {
        public static final int faq_list_size=0x7f090002;
        public static final int ga_dispatchPeriod=0x7f090001;
        public static final int google_play_services_version=0x7f090000;
        public static final int help_list_size=0x7f090003;
    }
    public static final class layout {
        public static final int actionbar_compat=0x7f030000;
        public static final int actionbar_indeterminate_progress=0x7f030001;
        public static final int activity_pager=0x7f030002;
        public static final int archives_layout=0x7f030003;
        public static final int bookmark_custom_dialog_view=0x7f030004;
        public static final int bookmark_item_list_layout=0x7f030005;
        public static final int bookmark_layout=0x7f030006;
        public static final int bookmark_layout_new=0x7f030007;
        public static final int bookmark_viewflipper=0x7f030008;
        public static final int category_item_layout=0x7f030009;
        public static final int circle=0x7f03000a;
        public static final int container_layout=0x7f03000b;
        public static final int cover_flow_layout=0x7f03000c;
        public static final int custom_loading_dialog_anim=0x7f03000d;
        public static final int dialog_jump_to_page=0x7f03000e;
        public static final int download_notification_layout=0x7f03000f;
        public static final int fragment_pager=0x7f030010;
        public static final int fragment_pager_list=0x7f030011;
        public static final int gallery_grid_layout=0x7f030012;
        public static final int gallery_layout=0x7f030013;
        public static final int gallery_pager=0x7f030014;
        public static final int gallery_zoom_scrollview_container=0x7f030015;
        public static final int help_layout=0x7f030016;
        public static final int index_item_layout=0x7f030017;
        public static final int jump_to_page_layout=0x7f030018;
        public static final int magazine_list_view=0x7f030019;
        public static final int magazine_list_view_item=0x7f03001a;
        public static final int main=0x7f03001b;
        public static final int pak_code_reassign_dialog_layout=0x7f03001c;
        public static final int pak_layout=0x7f03001d;
        public static final int powered_by_layout=0x7f03001e;
        public static final int prices_list_item=0x7f03001f;
        public static final int prices_pak_list_item=0x7f030020;
        public static final int prices_popup_view=0x7f030021;
        public static final int prices_promo_code_list_item=0x7f030022;
        public static final int promo_code_layout=0x7f030023;
        public static final int recommend_app_addthis_layout=0x7f030024;
        public static final int recommend_object_layout_horizontal=0x7f030025;
        public static final int recommend_object_layout_vertical=0x7f030026;
        public static final int search_item_list_layout=0x7f030027;
        public static final int search_layout=0x7f030028;
        public static final int settings_activity=0x7f030029;
        public static final int settings_section_about=0x7f03002a;
        public static final int settings_section_app_id=0x7f03002b;
        public static final int settings_section_app_id_activate=0x7f03002c;
        public static final int settings_section_app_id_list_item=0x7f03002d;
        public static final int settings_section_app_improvement=0x7f03002e;
        public static final int settings_section_faq=0x7f03002f;
        public static final int settings_section_feedback=0x7f030030;
        public static final int settings_section_help=0x7f030031;
        public static final int settings_section_help_faq_list_item=0x7f030032;
        public static final int settings_section_legal=0x7f030033;
        public static final int settings_section_poweredby=0x7f030034;
        public static final int settings_section_recommend_app=0x7f030035;
        public static final int settings_section_restore_purchases=0x7f030036;
        public static final int settings_section_showroom=0x7f030037;
        public static final int settings_section_storage=0x7f030038;
        public static final int settings_storage_list_item1=0x7f030039;
        public static final int simple_custom_edit_text=0x7f03003a;
        public static final int simple_list_item=0x7f03003b;
        public static final int simple_text=0x7f03003c;
        public static final int slide=0x7f03003d;
        public static final int space_management_layout=0x7f03003e;
        public static final int startup_screen=0x7f03003f;
        public static final int support_website_layout=0x7f030040;
        public static final int tab_view=0x7f030041;
        public static final int text_view_layout=0x7f030042;
        public static final int thumbnail_item_layout=0x7f030043;
        public static final int thumbnails_layout=0x7f030044;
        public static final int thumbnails_loading_layout=0x7f030045;
        public static final int video_controls=0x7f030046;
        public static final int video_view_container=0x7f030047;
    }
    public static final class menu {
        public static final int coverflow_menu_bar=0x7f0e0000;
        public static final int magazine_viewer_menu_bar=0x7f0e0001;
    }
    public static final class string {
        public static final int about_text=0x7f080080;
        public static final int about_title=0x7f08007f;
        public static final int answer=0x7f080053;
        public static final int app_id=0x7f0800a7;
        public static final int app_id_activate=0x7f0800b2;
        public static final int app_id_activate_alert_dialog_text=0x7f0800b5;
        public static final int app_id_activate_failed=0x7f0800bb;
        public static final int app_id_activate_footer=0x7f0800b4;
        public static final int app_id_activate_header=0x7f0800b1;
        public static final int app_id_activate_hint=0x7f0800b3;
        public static final int app_id_activate_success=0x7f0800ba;
        public static final int app_id_add_new=0x7f0800ab;
        public static final int app_id_deactivate=0x7f0800ad;
        public static final int app_id_deactivate_alert_dialog_text=0x7f0800b6;
        public static final int app_id_deactivate_failed=0x7f0800be;
        public static final int app_id_deactivate_footer=0x7f0800ae;
        public static final int app_id_deactivate_header=0x7f0800ac;
        public static final int app_id_deactivate_success=0x7f0800bd;
        public static final int app_id_delete_alert_dialog_text=0x7f0800b7;
        public static final int app_id_invalid=0x7f0800bc;
        public static final int app_id_list_footer=0x7f0800aa;
        public static final int app_id_list_header=0x7f0800a9;
        public static final int app_id_mail_content=0x7f0800b9;
        public static final int app_id_mail_subject=0x7f0800b8;
        public static final int app_id_send_mail=0x7f0800af;
        public static final int app_id_send_mail_footer=0x7f0800b0;
        public static final int app_id_title=0x7f0800a8;
        public static final int app_improvement_footer=0x7f0800a4;
        public static final int app_improvement_send_off=0x7f0800a6;
        public static final int app_improvement_send_on=0x7f0800a5;
        public static final int app_improvement_text=0x7f0800a3;
        public static final int app_improvement_title=0x7f0800a2;
        public static final int app_name=0x7f08001b;
        public static final int audio_icon=0x7f080024;
        public static final int auth_client_needs_enabling_title=0x7f080015;
        public static final int auth_client_needs_installation_title=0x7f080016;
        public static final int auth_client_needs_update_title=0x7f080017;
        public static final int auth_client_play_services_err_notification_msg=0x7f080018;
        public static final int auth_client_requested_by_msg=0x7f080019;
        public static final int auth_client_using_bad_version_title=0x7f080014;
        public static final int back_btn_label=0x7f08001f;
        public static final int back_to_categories=0x7f08004c;
        public static final int bookmark=0x7f0800c3;
        public static final int bookmark_default_text=0x7f0800c4;
        public static final int bookmark_delete=0x7f08004a;
        public static final int bookmark_delete_title=0x7f080049;
        public static final int bookmark_description=0x7f080042;
        public static final int bookmark_select_page=0x7f080043;
        public static final int buy_btn=0x7f08002c;
        public static final int buy_magazine=0x7f08004b;
        public static final int cancel_button=0x7f080040;
        public static final int category_top_button_current=0x7f080034;
        public static final int category_top_button_start=0x7f080033;
        public static final int check_connection=0x7f08002e;
        public static final int clear=0x7f08006b;
        public static final int clear_cache=0x7f08006a;
        public static final int clear_cache_hint=0x7f08006c;
        public static final int clear_confirmation=0x7f080047;
        public static final int clear_memory=0x7f080037;
        public static final int close=0x7f08005a;
        public static final int close_app=0x7f08005c;
        public static final int common_google_play_services_enable_button=0x7f080006;
        public static final int common_google_play_services_enable_text=0x7f080005;
        public static final int common_google_play_services_enable_title=0x7f080004;
        public static final int common_google_play_services_install_button=0x7f080003;
        public static final int common_google_play_services_install_text_phone=0x7f080001;
        public static final int common_google_play_services_install_text_tablet=0x7f080002;
        public static final int common_google_play_services_install_title=0x7f080000;
        public static final int common_google_play_services_invalid_account_text=0x7f08000c;
        public static final int common_google_play_services_invalid_account_title=0x7f08000b;
        public static final int common_google_play_services_network_error_text=0x7f08000a;
        public static final int common_google_play_services_network_error_title=0x7f080009;
        public static final int common_google_play_services_unknown_issue=0x7f08000d;
        public static final int common_google_play_services_unsupported_date_text=0x7f080010;
        public static final int common_google_play_services_unsupported_text=0x7f08000f;
        public static final int common_google_play_services_unsupported_title=0x7f08000e;
        public static final int common_google_play_services_update_button=0x7f080011;
        public static final int common_google_play_services_update_text=0x7f080008;
        public static final int common_google_play_services_update_title=0x7f080007;
        public static final int common_signin_button_text=0x7f080012;
        public static final int common_signin_button_text_long=0x7f080013;
        public static final int corrupt_xml=0x7f080035;
        public static final int deeplink_name=0x7f080081;
        public static final int description=0x7f08003e;
        public static final int download_btn=0x7f080029;
        public static final int download_category_all_down_and_purchased_magazine=0x7f08003d;
        public static final int download_category_button=0x7f08003a;
        public static final int download_category_downloaded_mag=0x7f08003b;
        public static final int download_category_list_title=0x7f08003f;
        public static final int download_category_purchased_mag=0x7f08003c;
        public static final int download_failed=0x7f08002d;
        public static final int download_icon=0x7f080026;
        public static final int download_limit=0x7f080032;
        public static final int error=0x7f080058;
        public static final int exit=0x7f08005b;
        public static final int feedback_center_email=0x7f0800a0;
        public static final int feedback_center_email_label=0x7f08009d;
        public static final int feedback_center_email_subject=0x7f0800a1;
        public static final int feedback_center_recommend_button_label=0x7f08009f;
        public static final int feedback_center_recommend_label=0x7f08009c;
        public static final int feedback_center_title=0x7f08009b;
        public static final int feedback_disclaimer_text=0x7f08009e;
        public static final int fragment_state_pager_support=0x7f08002f;
        public static final int ga_trackingId=0x7f08001a;
        public static final int gallery_icon=0x7f080027;
        public static final int gallery_image_download_error=0x7f080061;
        public static final int gallery_title=0x7f080060;
        public static final int go_button=0x7f0800c0;
        public static final int help=0x7f080064;
        public static final int index=0x7f08005f;
        public static final int index_item_image=0x7f080021;
        public static final int info_next_to_clear_button=0x7f080048;
        public static final int internet_connection_lost_message=0x7f08004f;
        public static final int internet_connection_lost_title=0x7f08004e;
        public static final int internet_data_load_error=0x7f08004d;
        public static final int internet_off=0x7f080036;
        public static final int jump_to_page=0x7f0800bf;
        public static final int last_page_reached=0x7f080050;
        public static final int legal_information=0x7f08007d;
        public static final int link_icon=0x7f080025;
        public static final int loading=0x7f080020;
        public static final int logout_btn_label=0x7f08001e;
        public static final int magazine_product_load_failed=0x7f0800cd;
        public static final int mupdf_copyright=0x7f08007e;
        public static final int need_help=0x7f080051;
        public static final int new_bookmark=0x7f080041;
        public static final int no=0x7f080046;
        public static final int no_email=0x7f080057;
        public static final int no_internet=0x7f080031;
        public static final int ok_btn_label=0x7f08001d;
        public static final int out_of_space_dialog=0x7f080044;
        public static final int payment_not_available=0x7f0800d1;
        public static final int please_do_not=0x7f080055;
        public static final int powered_by=0x7f080063;
        public static final int powered_by_link=0x7f080039;
        public static final int preview_btn=0x7f08002b;
        public static final int print_abo_app_name=0x7f0800e2;
        public static final int print_abo_button_label=0x7f0800db;
        public static final int print_abo_error_fields_required=0x7f0800dd;
        public static final int print_abo_ressign_button_label=0x7f0800dc;
        public static final int promo_code_button_label=0x7f0800de;
        public static final int purchase=0x7f0800cc;
        public static final int purchase_already_bought=0x7f0800d0;
        public static final int purchase_failed=0x7f0800cf;
        public static final int purchase_successfull=0x7f0800ce;
        public static final int purchase_time_subscription_title=0x7f0800d9;
        public static final int purchase_to_read_more=0x7f0800c7;
        public static final int purchase_to_read_more_no_question=0x7f0800ca;
        public static final int purchase_volume_subscription_title=0x7f0800da;
        public static final int read_btn=0x7f080028;
        public static final int recommend_center_button_clipboard_label=0x7f080094;
        public static final int recommend_center_button_email_label=0x7f080093;
        public static final int recommend_center_button_label=0x7f080092;
        public static final int recommend_center_button_rate_label=0x7f080095;
        public static final int recommend_center_email_body=0x7f080098;
        public static final int recommend_center_email_subject=0x7f080097;
        public static final int recommend_center_facebook=0x7f08008a;
        public static final int recommend_center_google_plus=0x7f08008c;
        public static final int recommend_center_link_clipboard=0x7f08008f;
        public static final int recommend_center_link_email=0x7f08008e;
        public static final int recommend_center_link_to_app_title=0x7f08008d;
        public static final int recommend_center_rate_app=0x7f080090;
        public static final int recommend_center_social_networks_label=0x7f080089;
        public static final int recommend_center_thank_you=0x7f080091;
        public static final int recommend_center_title=0x7f080088;
        public static final int recommend_center_twitter=0x7f08008b;
        public static final int recommend_center_url_copied=0x7f080096;
        public static final int recommend_window_close_button=0x7f08009a;
        public static final int recommend_window_title=0x7f080099;
        public static final int restore_amazon_id=0x7f08007a;
        public static final int restore_google_id=0x7f08007b;
        public static final int restore_not_successfull=0x7f0800d4;
        public static final int restore_purchase_to_verify_product=0x7f0800c9;
        public static final int restore_purchases=0x7f080077;
        public static final int restore_purchases_button=0x7f080078;
        public static final int restore_purchases_footer=0x7f080079;
        public static final int restore_purchases_to_read_more=0x7f0800c8;
        public static final int restore_purchases_to_read_more_no_question=0x7f0800cb;
        public static final int restore_samsung_id=0x7f08007c;
        public static final int restore_started=0x7f0800d2;
        public static final int restore_successfull=0x7f0800d3;
        public static final int search=0x7f08005d;
        public static final int searchPage=0x7f080038;
        public static final int search_failed=0x7f0800e1;
        public static final int search_hint=0x7f0800df;
        public static final int search_no_results=0x7f0800e0;
        public static final int send_mail=0x7f080054;
        public static final int settings=0x7f080062;
        public static final int share=0x7f08005e;
        public static final int showroom_disclaimer_text=0x7f080087;
        public static final int showroom_hint_label=0x7f080085;
        public static final int showroom_login_error=0x7f080086;
        public static final int showroom_name_label=0x7f080083;
        public static final int showroom_password_label=0x7f080084;
        public static final int showroom_title=0x7f080082;
        public static final int stop_btn=0x7f080030;
        public static final int storage=0x7f080065;
        public static final int support_email=0x7f080072;
        public static final int support_email_subject=0x7f08001c;
        public static final int support_feedback_button=0x7f080052;
        public static final int support_question=0x7f08006f;
        public static final int support_question_button=0x7f080070;
        public static final int support_question_faq_title=0x7f08006d;
        public static final int support_question_footer=0x7f080071;
        public static final int support_question_header=0x7f08006e;
        public static final int support_website_one=0x7f080075;
        public static final int support_website_one_label=0x7f080073;
        public static final int support_website_two=0x7f080076;
        public static final int support_website_two_label=0x7f080074;
        public static final int synchronization_not_successfull=0x7f0800d7;
        public static final int synchronization_started=0x7f0800d5;
        public static final int synchronization_successfull=0x7f0800d6;
        public static final int text_only=0x7f0800c1;
        public static final int text_viewer_invalid_page=0x7f0800c6;
        public static final int this_issue_for=0x7f0800d8;
        public static final int thumbnails_item_image=0x7f080022;
        public static final int thumbnails_title=0x7f0800c5;
        public static final int title_settings_activity=0x7f080066;
        public static final int unload_btn=0x7f08002a;
        public static final int usable_space=0x7f080068;
        public static final int usable_space_hint=0x7f080069;
        public static final int used_space=0x7f080067;
        public static final int video_icon=0x7f080023;
        public static final int warning=0x7f080059;
        public static final int write_below=0x7f080056;
        public static final int yes=0x7f080045;
        public static final int zoom_tool=0x7f0800c2;
    }
    public static final class style {
        public static final int ActionBarCompat=0x7f0d001f;
        public static final int ActionBarCompatHomeItem=0x7f0d0025;
        public static final int ActionBarCompatItem=0x7f0d0024;
        public static final int ActionBarCompatItemBase=0x7f0d0020;
        public static final int ActionBarCompatProgressIndicator=0x7f0d0021;
        public static final int ActionBarCompatTitle=0x7f0d0023;
        public static final int ActionBarCompatTitleBase=0x7f0d0022;
        public static final int ActionBar_Black=0x7f0d0009;
        public static final int ActionBar_Dark=0x7f0d000a;
        public static final int ActionBar_Transparent=0x7f0d0008;
        public static final int Animation_Popup_CoverFlow=0x7f0d0003;
        public static final int Animation_Popup_CoverFlow_Right=0x7f0d001d;
        public static final int Animation_Popup_Reader=0x7f0d0004;
        public static final int AppTheme=0x7f0d0000;
        public static final int Button_Blue=0x7f0d0013;
        public static final int Button_Blue_Layout_Large=0x7f0d0014;
        public static final int Category_Text_List=0x7f0d0005;
        public static final int Category_Top_Button=0x7f0d0006;
        public static final int Overview_ActionBar=0x7f0d0017;
        public static final int Overview_ActionBar_TabStyle=0x7f0d0018;
        public static final int Settings_ActionBar=0x7f0d001a;
        public static final int TextView_Gray=0x7f0d000d;
        public static final int TextView_Gray_Layout_Large=0x7f0d000e;
        public static final int TextView_Gray_Light=0x7f0d000f;
        public static final int TextView_Gray_Light_Layout_Large=0x7f0d0010;
        public static final int TextView_White=0x7f0d0011;
        public static final int TextView_White_Layout_Large=0x7f0d0012;
        public static final int Theme_ActionBar_Dark=0x7f0d000b;
        public static final int Theme_MagazineViewer=0x7f0d001b;
        public static final int Theme_MagazineViewer_ActionBar_Dark=0x7f0d001e;
        public static final int Theme_NoBackground=0x7f0d0026;
        public static final int Theme_NoTitleBar_Fullscreen_NoBackground=0x7f0d0002;
        public static final int Theme_Overview=0x7f0d0016;
        public static final int Theme_OverviewStartup=0x7f0d0015;
        public static final int Theme_Settings=0x7f0d0019;
        public static final int Theme_TextOnlyViewer=0x7f0d001c;
        public static final int View_Background=0x7f0d000c;
        public static final int White_Bold_Text=0x7f0d0007;
        public static final int custom_progress_bar=0x7f0d0001;
    }
    public static final class styleable {
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adUnitId=1;
        public static final int AppTheme_actionbarCompatItemHomeStyle=2;
        public static final int AppTheme_actionbarCompatItemStyle=1;
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle=3;
        public static final int AppTheme_actionbarCompatTitleStyle=0;
        public static final int BezelImageView_borderDrawable=1;
        public static final int BezelImageView_maskDrawable=0;
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
        public static final int[] AdsAttrs={0x7f010000, 0x7f010001};
        public static final int[] AppTheme={0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013};
        public static final int[] BezelImageView={0x7f010014, 0x7f010015};
        public static final int[] MapAttrs={0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f};
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
