package concep.attend.idm;

/** Automatically generated class. Do not modify. */
public final class R {
    public static final class anim {
        public static final int accelerate_interpolator=0x7f040000;
        public static final int decelerate_interpolator=0x7f040001;
        public static final int empty=0x7f040002;
        public static final int fade_in=0x7f040003;
        public static final int fade_in_dec=0x7f040004;
        public static final int fade_out=0x7f040005;
        public static final int flip_in_1=0x7f040006;
        public static final int flip_in_2=0x7f040007;
        public static final int grid_gallery_flip_1=0x7f040008;
        public static final int grid_gallery_flip_2=0x7f040009;
        public static final int initite_flip=0x7f04000a;
        public static final int scale_in=0x7f04000b;
        public static final int slide_from_bottom=0x7f04000c;
        public static final int slide_left_in_1=0x7f04000d;
        public static final int slide_left_in_2=0x7f04000e;
        public static final int slide_left_out_1=0x7f04000f;
        public static final int slide_left_out_2=0x7f040010;
        public static final int slide_to_bottom=0x7f040011;
        public static final int translucent_enter=0x7f040012;
        public static final int translucent_exit=0x7f040013;
        public static final int zoom_interstitial=0x7f040014;
    }
    public static final class attr {
        public static final int cameraBearing=0x7f010001;
        public static final int cameraTargetLat=0x7f010002;
        public static final int cameraTargetLng=0x7f010003;
        public static final int cameraTilt=0x7f010004;
        public static final int cameraZoom=0x7f010005;
        public static final int mapType=0x7f010000;
        public static final int uiCompass=0x7f010006;
        public static final int uiRotateGestures=0x7f010007;
        public static final int uiScrollGestures=0x7f010008;
        public static final int uiTiltGestures=0x7f010009;
        public static final int uiZoomControls=0x7f01000a;
        public static final int uiZoomGestures=0x7f01000b;
        public static final int useViewLifecycle=0x7f01000c;
        public static final int zOrderOnTop=0x7f01000d;
        public static final int sidebuffer=0x7f01000e;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f050009;
        public static final int common_signin_btn_dark_text_default=0x7f050000;
        public static final int common_signin_btn_dark_text_disabled=0x7f050002;
        public static final int common_signin_btn_dark_text_focused=0x7f050003;
        public static final int common_signin_btn_dark_text_pressed=0x7f050001;
        public static final int common_signin_btn_default_background=0x7f050008;
        public static final int common_signin_btn_light_text_default=0x7f050004;
        public static final int common_signin_btn_light_text_disabled=0x7f050006;
        public static final int common_signin_btn_light_text_focused=0x7f050007;
        public static final int common_signin_btn_light_text_pressed=0x7f050005;
        public static final int common_signin_btn_text_dark=0x7f05000a;
        public static final int common_signin_btn_text_light=0x7f05000b;
    }
    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f020000;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020001;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020002;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020003;
        public static final int common_signin_btn_icon_disabled_light=0x7f020004;
        public static final int common_signin_btn_icon_focus_dark=0x7f020005;
        public static final int common_signin_btn_icon_focus_light=0x7f020006;
        public static final int common_signin_btn_icon_light=0x7f020007;
        public static final int common_signin_btn_icon_normal_dark=0x7f020008;
        public static final int common_signin_btn_icon_normal_light=0x7f020009;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02000a;
        public static final int common_signin_btn_icon_pressed_light=0x7f02000b;
        public static final int common_signin_btn_text_dark=0x7f02000c;
        public static final int common_signin_btn_text_disabled_dark=0x7f02000d;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02000e;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02000f;
        public static final int common_signin_btn_text_disabled_light=0x7f020010;
        public static final int common_signin_btn_text_focus_dark=0x7f020011;
        public static final int common_signin_btn_text_focus_light=0x7f020012;
        public static final int common_signin_btn_text_light=0x7f020013;
        public static final int common_signin_btn_text_normal_dark=0x7f020014;
        public static final int common_signin_btn_text_normal_light=0x7f020015;
        public static final int common_signin_btn_text_pressed_dark=0x7f020016;
        public static final int common_signin_btn_text_pressed_light=0x7f020017;
        public static final int icon=0x7f020018;
        public static final int splash_bot=0x7f020019;
        public static final int tab_bg=0x7f02001a;
        public static final int tab_bg_hi=0x7f02001b;
        public static final int tab_focus=0x7f02001c;
        public static final int tab_indicator=0x7f02001d;
        public static final int tab_press=0x7f02001e;
        public static final int tab_selected=0x7f02001f;
        public static final int tab_unselected=0x7f020020;
    }
    public static final class id {
        public static final int bx_classic_layout_BxViewFlipper01=0x7f060005;
        public static final int hybrid=0x7f060004;
        public static final int none=0x7f060000;
        public static final int normal=0x7f060001;
        public static final int satellite=0x7f060002;
        public static final int splashInterstitial_ImageView01=0x7f060007;
        public static final int splashInterstitial_ImageView02=0x7f060008;
        public static final int splashInterstitial_RelativeLayout01=0x7f060006;
        public static final int terrain=0x7f060003;
    }
    public static final class layout {
        public static final int bx_classic_layout=0x7f030000;
        public static final int bx_tab=0x7f030001;
        public static final int splash_interstitial=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f070015;
        public static final int asset_content_provider_authority=0x7f07001a;
        public static final int auth_client_availability_notification_title=0x7f07000f;
        public static final int auth_client_play_services_err_notification_msg=0x7f070010;
        public static final int auth_client_requested_by_msg=0x7f070011;
        public static final int common_google_play_services_enable_button=0x7f070006;
        public static final int common_google_play_services_enable_text=0x7f070005;
        public static final int common_google_play_services_enable_title=0x7f070004;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_install_text_phone=0x7f070001;
        public static final int common_google_play_services_install_text_tablet=0x7f070002;
        public static final int common_google_play_services_install_title=0x7f070000;
        public static final int common_google_play_services_unknown_issue=0x7f070009;
        public static final int common_google_play_services_unsupported_text=0x7f07000b;
        public static final int common_google_play_services_unsupported_title=0x7f07000a;
        public static final int common_google_play_services_update_button=0x7f07000c;
        public static final int common_google_play_services_update_text=0x7f070008;
        public static final int common_google_play_services_update_title=0x7f070007;
        public static final int common_signin_button_text=0x7f07000d;
        public static final int common_signin_button_text_long=0x7f07000e;
        public static final int google_maps_v2_api=0x7f07001c;
        public static final int loading=0x7f070016;
        public static final int location_client_ulr_inactive_age_under_13=0x7f070012;
        public static final int location_client_ulr_inactive_age_unknown=0x7f070013;
        public static final int location_client_ulr_inactive_unknown_restriction=0x7f070014;
        public static final int manifestUrl=0x7f070017;
        public static final int manifest_host_appid=0x7f070019;
        public static final int skipNewVersionCheck=0x7f07001b;
        public static final int tenant=0x7f070018;
    }
    public static final class styleable {
        /** Attributes that can be used with a ViewFlow.
<p>Includes the following attributes:</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Attribute</th><th>Description</th></tr>
<tr><td><code>{@link #ViewFlow_sidebuffer concep.attend.idm:sidebuffer}</code></td><td></td></tr>
</table>
@see #ViewFlow_sidebuffer
         */
        public static final int[] ViewFlow={
            0x7f01000e
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#sidebuffer}
          attribute's value can be found in the {@link #ViewFlow} array.
        */
        public static final int ViewFlow_sidebuffer=0;
        /** The set of attributes for a map.
<p>Includes the following attributes:</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Attribute</th><th>Description</th></tr>
<tr><td><code>{@link #MapAttrs_cameraBearing}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_cameraTargetLat}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_cameraTargetLng}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_cameraTilt}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_cameraZoom}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_mapType}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiCompass}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiRotateGestures}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiScrollGestures}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiTiltGestures}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiZoomControls}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_uiZoomGestures}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_useViewLifecycle}</code></td><td></td></tr>
<tr><td><code>{@link #MapAttrs_zOrderOnTop}</code></td><td></td></tr>
</table>
@see #MapAttrs_cameraBearing
@see #MapAttrs_cameraTargetLat
@see #MapAttrs_cameraTargetLng
@see #MapAttrs_cameraTilt
@see #MapAttrs_cameraZoom
@see #MapAttrs_mapType
@see #MapAttrs_uiCompass
@see #MapAttrs_uiRotateGestures
@see #MapAttrs_uiScrollGestures
@see #MapAttrs_uiTiltGestures
@see #MapAttrs_uiZoomControls
@see #MapAttrs_uiZoomGestures
@see #MapAttrs_useViewLifecycle
@see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#cameraBearing}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraBearing=1;
        /**
          <p>This symbol is the offset where the {@link R.attr#cameraTargetLat}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTargetLat=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#cameraTargetLng}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTargetLng=3;
        /**
          <p>This symbol is the offset where the {@link R.attr#cameraTilt}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTilt=4;
        /**
          <p>This symbol is the offset where the {@link R.attr#cameraZoom}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraZoom=5;
        /**
          <p>This symbol is the offset where the {@link R.attr#mapType}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_mapType=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiCompass}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiCompass=6;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiRotateGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiRotateGestures=7;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiScrollGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiScrollGestures=8;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiTiltGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiTiltGestures=9;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiZoomControls}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiZoomControls=10;
        /**
          <p>This symbol is the offset where the {@link R.attr#uiZoomGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiZoomGestures=11;
        /**
          <p>This symbol is the offset where the {@link R.attr#useViewLifecycle}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_useViewLifecycle=12;
        /**
          <p>This symbol is the offset where the {@link R.attr#zOrderOnTop}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_zOrderOnTop=13;
    }
}
