/*
 * Holds the fixed strings and numbers the mobile client shares: manifest and datasource parameter
 * names, screen, interstitial and transition URNs, template tokens wrapped in @@@{...}@@@,
 * fallback URL and report templates, and English default texts. Many keys are built from a base
 * key plus a dotted SUFFIX_* or a colon segment, so groups of values share leading text. Every
 * field except DEFAULT_OFFSET and BROWSER_USER_AGENT is a compile-time constant, which Java
 * inlines into callers, so a changed value only reaches classes recompiled against it. Reading one
 * of those two fields initializes the class, which runs the BxGraphicsUtils call behind
 * DEFAULT_OFFSET.
 */
package dalbetia.mobile;

import dalbetia.mobile.util.BxGraphicsUtils;

public final class BxConstants {
	
	/**
	 * With the class final and this constructor private, no instance or subclass can be made;
	 * every member is static and read as BxConstants.NAME.
	 */
	private BxConstants() { }
	
	/**
	 * Ends in a slash so a resource name can be appended directly, e.g. "res/" + "logo.png" gives
	 * "res/logo.png".
	 */
	public static final String RESOURCE_ROOT_FOLDER = "res/";
	
	/**
	 * Same text as KEY_APP_ID, so the two compare equal and find the same map entry.
	 */
	public static final String APP_ID = "appid";
		
/* -------------------------------------------------------------------------------------------------------------------- *
 * --------------------------------------------------------------------------------------------------------------------
 *  M A G I C    S T R I N G S                                        																			
 * --------------------------------------------------------------------------------------------------------------------*
 * -------------------------------------------------------------------------------------------------------------------*/  
	public static final String APP_MANIFEST_URL = "bx:app:manifest:url"; 	//webview url param
	public static final String APP_CONTEXT = "app:context";
	public static final String APP_CXT_INTERSTITIAL_BAG_ID = "urn:bx:mobile:cxt:interstitial";
	public static final String APP_LOCATION_SERVICE_ENABLED = "app.location.service.enabled";
	
	/**
	 * The three identity keys share the "identity." prefix and differ only in the last segment.
	 */
	public static final String KEY_IDENTITY_IDGROUP = "identity.idgroup";
	public static final String KEY_IDENTITY_KEYWORDS = "identity.keywords";
	public static final String KEY_IDENTITY_CAMPAIGN = "identity.campaign";
	
	/**
	 * KEY_APP_TITLE, KEY_TITLE, PARAM_MANIFEST_URL_TITLE and TAB_TITLE all hold "title", so a
	 * lookup with any of them finds the same entry.
	 */
	public static final String KEY_APP_TITLE = "title";
	public static final String KEY_APP_ID = "appid";
	public static final String KEY_APP_MANIFEST_VERSION = "version";
	public static final String KEY_BACKGROUND = "bg";
	
	/**
	 * KEY_HEADER joined with a SUFFIX_* value yields the header keys below, e.g. "header" +
	 * SUFFIX_TITLE (".title") is "header.title", equal to KEY_HEADER_TITLE.
	 */
	public static final String KEY_HEADER = "header";
	public static final String KEY_HEADER_TITLE = "header.title";
	public static final String KEY_HEADER_LEFT = "header.left";
	public static final String KEY_HEADER_RIGHT = "header.right";
	
	/**
	 * The TTL key is this URN plus ":ttl", so a prefix test on KEY_DATA_SOURCE_DATA also matches
	 * KEY_DATA_SOURCE_DATA_TTL; only an exact comparison tells them apart.
	 */
	public static final String KEY_DATA_SOURCE_DATA = "urn:bx:merlin:datasource";
	public static final String KEY_DATA_SOURCE_DATA_TTL = "urn:bx:merlin:datasource:ttl";
	/**
	 * The value is spelled "cachable", and matching goes by this exact text.
	 */
	public static final String KEY_DATA_SOURCE_CACHABLE = "cachable";
	public static final String KEY_TITLE = "title";
	
	/**
	 * Both root keys share the "urn:bx:merlin:" namespace with the datasource URNs above and the
	 * service keys further down.
	 */
	public static final String ROOT_KEY_APP_MANIFEST_APPLICATION = "urn:bx:merlin:application";
	public static final String ROOT_KEY_STYLES = "urn:bx:merlin:style";
	
	/**
	 * Ends in a colon and is the leading text of APP_COMMAND_SHARE, which in turn leads the two
	 * share parameter keys; APP_BROWSER_PARAM_COMMAND is this same text without the trailing
	 * colon.
	 */
	public static final String APP_COMMAND = "bx:mobile:command:";
	public static final String APP_COMMAND_SHARE = "bx:mobile:command:share";
	public static final String APP_DC_PARAM_SHARE_SUBJECT = "bx:mobile:command:share:subject";
	public static final String APP_DC_PARAM_SHARE_CONTENT = "bx:mobile:command:share:content";
	
	/**
	 * Short unprefixed parameter names; "bg" here equals KEY_BACKGROUND.
	 */
	public static final String APP_DC_PARAM_TEMPLATE = "template";
	public static final String APP_DC_PARAM_TYPE = "type";
	public static final String APP_DC_PARAM_FORMAT = "format";
	public static final String APP_DC_PARAM_BASE_URL = "baseURL";
	public static final String APP_DC_PARAM_DATASOURCE = "datasource";
	public static final String APP_DC_PARAM_BG = "bg";
	public static final String APP_DC_PARAM_AD_IMAGE = "adunit";
	
	/**
	 * The map keys are dotted paths; APP_DC_PARAM_MAP_REGION joined with SUFFIX_RADIUS,
	 * SUFFIX_LATITUDE or SUFFIX_LONGITUDE gives the three region keys, e.g. "map.region" +
	 * ".radius" = "map.region.radius".
	 */
	public static final String APP_DC_PARAM_MAPS_API_KEY = "google.maps.api.key";
	public static final String APP_DC_PARAM_MAPS_PIN_MARKER = "google.maps.pin.marker";
	/**
	 * The names say CENTRE but the values spell "center", as in "map.center.latitude"; lookups go
	 * by the value's spelling.
	 */
	public static final String APP_DC_PARAM_MAP_CENTRE_LAT = "map.center.latitude";
	public static final String APP_DC_PARAM_MAP_CENTRE_LONG = "map.center.longitude";
	public static final String APP_DC_PARAM_MAP_TYPE = "map.type";	
	public static final String APP_DC_PARAM_MAP_ZOOM = "map.zoom";
	public static final String APP_DC_PARAM_MAP_CURSOR = "map.cursor";
	public static final String APP_DC_PARAM_MAP_DELTA_X = "map.delta.x";
	public static final String APP_DC_PARAM_MAP_DELTA_Y = "map.delta.y";
	public static final String APP_DC_PARAM_MAP_SHOWUSER = "map.center.showuser";
	public static final String APP_DC_PARAM_MAP_REGION = "map.region";
	public static final String APP_DC_PARAM_MAP_REGION_RADIUS = "map.region.radius";
	public static final String APP_DC_PARAM_MAP_REGION_LATITUDE = "map.region.latitude";
	public static final String APP_DC_PARAM_MAP_REGION_LONGITUDE = "map.region.longitude";
	
	/**
	 * Upper-case and unprefixed, unlike most keys here; APP_DC_PARAM_URL holds the same text as
	 * DATASET_KEY_URL.
	 */
	public static final String APP_DC_PARAM_URL = "URL";
	public static final String APP_DC_PARAM_HEADER_TITLE = "HEADER_TITLE";
	public static final String APP_DC_PARAM_HAS_BACK_BUTTON = "header.hasBackButton";
	
	public static final String APP_DC_PARAM_SELECTED_INDEX = "selectedIndex";
	public static final String APP_DC_PARAM_DATASOURCE_REFRESH = "datasource.refresh";
	/**
	 * Camel-case keys without dots, unlike the dotted datasource keys beside them.
	 */
	public static final String APP_DC_PARAM_PLAYER_ACTIONS = "datasourcePlayerActions";
	public static final String APP_DC_PARAM_PLAYER_MOVIES = "datasourceMovies";
	public static final String APP_DC_PARAM_DATASOURCE_STATUS = "datasource.status";
	public static final String APP_DC_PARAM_TAB_MENU = "bx:screen:tab:menu";
	
	/**
	 * APP_DC_PARAM_AD_HTML is the leading text of APP_DC_PARAM_AD_HTML_URL, and "adunit"
	 * (APP_DC_PARAM_AD_IMAGE) leads every adunit key, so only exact comparisons keep them apart.
	 */
	public static final String APP_DC_PARAM_AD_HTML = "adunit.html";
	public static final String APP_DC_PARAM_AD_HTML_URL = "adunit.html.url";
	public static final String APP_DC_PARAM_WEB_DISABLE_LINKS = "web.disablelinks";
	public static final String APP_DC_PARAM_AD_ACTION = "adunit.action.url";
	public static final String APP_DC_PARAM_WEB_DISABLE_ZOOM = "web.disablezoom";
	public static final String APP_DC_PARAM_WEB_NAVIGATION_MODE = "web.navigationmode";
	
	public static final String APP_DC_PARAM_DIAGNOSTICS_TEMPLATE = "diagnostics.report";
	
	public static final String APP_DC_PARAM_DIAGNOSTICS_TEMPLATE_TYPE = "diagnostics.reporttemplate.contenttype";
	public static final String APP_DC_PARAM_LICENSING_URL_FORMAT = "licensing.analytics.url.format";
	public static final String APP_DC_PARAM_DIAGNOSTICS_ENDPOINT = "diagnostics.url.format";
	public static final String APP_DC_PARAM_DIAGNOSTICS_PAYLOAD = "diagnostics.payload";
	
	/**
	 * Most player keys follow "player.<control>.bg", but the loading key is "loading.bg" with no
	 * player prefix, and PREVIOUS and NEXT hold "rewind" and "forward"; take the text from the
	 * value, not the name.
	 */
	public static final String APP_DC_PARAM_PLAYER_BACK_BG = "player.back.bg";
	public static final String APP_DC_PARAM_PLAYER_LOADING_BG = "loading.bg";
	public static final String APP_DC_PARAM_PLAYER_PREVIOUS_BG = "player.rewind.bg";
	public static final String APP_DC_PARAM_PLAYER_PLAY_BG = "player.play.bg";
	public static final String APP_DC_PARAM_PLAYER_PAUSE_BG = "player.pause.bg";
	public static final String APP_DC_PARAM_PLAYER_STOP_BG = "player.stop.bg";
	public static final String APP_DC_PARAM_PLAYER_NEXT_BG = "player.forward.bg";
	public static final String APP_DC_PARAM_PLAYER_CONTROL_BG = "player.horizontal.bg";
	public static final String APP_DC_PARAM_PLAYER_LEFT_BG = "player.vertical.left.bg";
	public static final String APP_DC_PARAM_PLAYER_RIGHT_BG = "player.vertical.right.bg";
	public static final String APP_DC_PARAM_PLAYER_OVERLAY_ITEMS_Y_OFFSET = "player.overlay.itemsYOffset";
	public static final String APP_DC_PARAM_PLAYER_OVERLAY_TIMEOUT = "player.overlay.timeout";
	
	/**
	 * APP_DC_PARAM_SCREEN is the leading text of the command and listener keys, which add
	 * ":command" and ":listener".
	 */
	public static final String APP_DC_PARAM_SCREEN = "bx:mobile:screen";
	public static final String APP_DC_PARAM_SCREEN_COMMAND =  "bx:mobile:screen:command";
	public static final String APP_DC_PARAM_SCREEN_LISTENER =  "bx:mobile:screen:listener";
	public static final String APP_DC_PARAM_WINDOW_BG = "window.bg";
	
	/**
	 * The listing keys are "listing" plus a dotted tail: "listing" + SUFFIX_TITLE gives
	 * APP_DC_PARAM_LISTING_TITLE, and "listing" + SUFFIX_BG gives APP_DC_PARAM_LISTING_BG.
	 */
	public static final String APP_DC_PARAM_LISTING = "listing";
	public static final String APP_DC_PARAM_LISTING_TITLE = "listing.title";
	public static final String APP_DC_PARAM_LISTING_DESCRIPTION = "listing.description";
	public static final String APP_DC_PARAM_LISTING_TYPE = "listing.type";
	public static final String APP_DC_PARAM_LISTING_PUB_DATE = "listing.pubdate";
	public static final String APP_DC_PARAM_LISTING_LINK_MARKER = "listing.linkmarker";
	/**
	 * APP_DC_PARAM_LISTING_DIVIDER leads the color, height and bg divider keys, which all share
	 * the "listing.divider." text.
	 */
	public static final String APP_DC_PARAM_LISTING_DIVIDER = "listing.divider";
	public static final String APP_DC_PARAM_LISTING_DIVIDER_COLOR = "listing.divider.color";
	public static final String APP_DC_PARAM_LISTING_DIVIDER_HEIGHT = "listing.divider.height";
	public static final String APP_DC_PARAM_LISTING_DIVIDER_BG = "listing.divider.bg";
	public static final String APP_DC_PARAM_LISTING_BG = "listing.bg";
	public static final String APP_DC_PARAM_LISTING_THUMB = "listing.thumb";
	public static final String APP_DC_PARAM_LISTING_THUMB_BG = "listing.thumb.bg";
	public static final String APP_DC_PARAM_LISTING_ROW_HEIGHT = "listing.rowheight";
	public static final String APP_DC_PARAM_LISTING_ADUNIT_POSITION = "listing.adunit.location";
	/**
	 * These three keys start with "article.", the text held in the private
	 * APP_DC_PARAM_LISTING_PREFIX, not with "listing." like the rest of this group.
	 */
	public static final String APP_DC_PARAM_LISTING_LINK_ARGS = "article.linkargs";
	public static final String APP_DC_PARAM_LISTING_LINK_NAVFMT = "article.linknavformat";
	public static final String APP_DC_PARAM_LISTING_LINK_SHAREFMT = "article.linkshareformat";
	private static final String APP_DC_PARAM_LISTING_PREFIX = "article.";
	
	/**
	 * Lower-case single words with no separators, e.g. "afterheader", so a comparison must use
	 * exactly that form.
	 */
	public static final String ADUNIT_POSITION_AFTER_CONTENT = "aftercontent";
	public static final String ADUNIT_POSITION_AFTER_HEADER = "afterheader";
	public static final String ADUNIT_POSITION_BEFORE_HEADER = "beforeheader";
	
	/**
	 * The *_DEFAULT strings beside the update keys hold English display text, while the keys
	 * themselves are dotted names under "update.".
	 */
	public static final String APP_DC_PARAM_UPDATE_MESSAGE = "update.message";
	public static final String APP_DC_PARAM_UPDATE_MESSAGE_DEFAULT = "An update is available. Would you like to download it now?";
	
	public static final String APP_DC_PARAM_UPDATE_URL_ADDITONAL_PARAMS = "update.parameters";	
	
	public static final String APP_DC_PARAM_UPDATE_TITLE = "update.title";
	public static final String APP_DC_PARAM_UPDATE_TITLE_DEFAULT = "Update available";
	public static final String APP_DC_PARAM_UPDATE_TITLE_TOPMARGINPERC = "update.title.topmarginperc";
	public static final String APP_DC_PARAM_UPDATE_BUTTON_YES = "update.button.yes";
	public static final String APP_DC_PARAM_UPDATE_BUTTON_YES_DEFAULT = "Yes";
	public static final String APP_DC_PARAM_UPDATE_BUTTON_NO = "update.button.no";
	public static final String APP_DC_PARAM_UPDATE_BUTTON_NO_DEFAULT = "No";
	
	public static final String APP_DC_PARAM_UPDATE_PROGRESSBAR_HEIGHT = "update.progressbar.height";
	public static final String APP_DC_PARAM_UPDATE_PROGRESSBAR_WIDTHPERC = "update.progressbar.widthperc";
	public static final String APP_DC_PARAM_UPDATE_PROGRESSBAR_BACKCOLOR = "update.progressbar.backcolor";
	public static final String APP_DC_PARAM_UPDATE_PROGRESSBAR_FORECOLOR = "update.progressbar.forecolor";
	public static final String APP_DC_PARAM_UPDATE_PROGRESSBAR_TOPMARGINPERC = "update.progressbar.topmarginperc";

	public static final String APP_DC_PARAM_UPDATE_ANIMATION_TOPMARGINPERC = "update.animation.topmarginperc";
	public static final String APP_DC_PARAM_UPDATE_ANIMATION_SIZE = "update.animation.size";
	
	/**
	 * The "ga." keys start with APP_DC_PARAM_TYPE_VALUE_GA followed by a dot: "ga" + "." + "ua"
	 * gives "ga.ua".
	 */
	public static final String APP_DC_PARAM_GA_UA = "ga.ua";
	public static final String APP_DC_PARAM_GA_DISPATCH_INTERVAL = "ga.dispatch.interval";
	public static final String APP_DC_PARAM_TYPE_VALUE_GA = "ga";
	
	/**
	 * Event names are distinct upper-case single words, so each can be matched with a plain
	 * equals.
	 */
	public static final String ANALYTICS_EVENT_BACKGROUND = "BACKGROUND";
	public static final String ANALYTICS_EVENT_DISPLAYSCREEN = "DISPLAYSCREEN";
	public static final String ANALYTICS_EVENT_EXIT = "EXIT";
	public static final String ANALYTICS_EVENT_FOREGROUND = "FOREGROUND";
	public static final String ANALYTICS_EVENT_LAUNCHED = "LAUNCHED";
	public static final String ANALYTICS_EVENT_NOTIFICATION = "NOTIFICATION";
	public static final String ANALYTICS_EVENT_SHARED = "SHARED";
	public static final String ANALYTICS_EVENT_UPDATE = "UPDATE";
	public static final String ANALYTICS_EVENT_VIEWCONTENT = "VIEWCONTENT";
	
	public static final String APP_BROWSER_PARAM_COMMAND = "bx:mobile:command";
	public static final String APP_BROWSER_PARAM_NEXT_SCREEN_TITLE = "bx:mobile:next:screen:title";
	
	/**
	 * APP_TARGET plus ":new" or ":hosted" gives the two targets, so a startsWith test on
	 * APP_TARGET matches both as well as the bare value.
	 */
	public static final String APP_TARGET = "urn:bx:mobile:target";
	public static final String  APP_TARGET_NEW = "urn:bx:mobile:target:new";
	public static final String  APP_TARGET_HOSTED = "urn:bx:mobile:target:hosted";
	
	/**
	 * Each transition value is DEFAULT_TRANSITION plus a colon and one word, and the word does not
	 * always echo the name: COVER_VERTICAL is "cover", CROSS_DISSOLVE is "fade", PARTIAL_CURL is
	 * "curl".
	 */
	public static final String APP_TRANSITION_COVER_VERTICAL = "urn:bx:mobile:transition:cover";
	public static final String APP_TRANSITION_CROSS_DISSOLVE = "urn:bx:mobile:transition:fade";
	public static final String APP_TRANSITION_FLIP_HORIZONTAL = "urn:bx:mobile:transition:flip";
	public static final String APP_TRANSITION_NONE = "urn:bx:mobile:transition:none";
	public static final String APP_TRANSITION_PARTIAL_CURL = "urn:bx:mobile:transition:curl";
	public static final String APP_TRANSITION_SLIDE_HORIZONTAL = "urn:bx:mobile:transition:slide";	
	
	/**
	 * APP_NAVIGATION_SCR_HISTORY leads the other three values; PERSIST and REMOVE both continue
	 * with ":from:".
	 */
	public static final String APP_NAVIGATION_SCR_HISTORY = "urn:bx:mobile:history:screen";
	public static final String APP_NAVIGATION_SCR_HISTORY_DEFAULT = "urn:bx:mobile:history:screen:default";
	public static final String APP_NAVIGATION_SCR_HISTORY_PERSIST = "urn:bx:mobile:history:screen:from:persist";
	public static final String APP_NAVIGATION_SCR_HISTORY_REMOVE = "urn:bx:mobile:history:screen:from:remove";
	
	/**
	 * Private leading text of all eight ROOT_KEY_SERVICE_* URNs below; each is this text plus one
	 * lower-case service word, e.g. "licensing".
	 */
	private static final String ROOT_KEY_SERVICE_PREFIX = "urn:bx:merlin:svc:";
	public static final String ROOT_KEY_SERVICE_LICENSING = "urn:bx:merlin:svc:licensing";
	public static final String ROOT_KEY_SERVICE_IDENTITY= "urn:bx:merlin:svc:identity";
	public static final String ROOT_KEY_SERVICE_GLOBAL_SETTINGS = "urn:bx:merlin:svc:globalsettings";
	public static final String ROOT_KEY_SERVICE_DIAGNOSTICS = "urn:bx:merlin:svc:diagnostics";
	public static final String ROOT_KEY_SERVICE_DOWNLOADER = "urn:bx:merlin:svc:downloader";
	public static final String ROOT_KEY_SERVICE_NAVIGATION = "urn:bx:merlin:svc:navigation";
	public static final String ROOT_KEY_SERVICE_ADS = "urn:bx:merlin:svc:ads";
	public static final String ROOT_KEY_SERVICE_UPDATE = "urn:bx:merlin:svc:update";
	
	/**
	 * Prefix and suffix are the same "@@@", so the marker alone does not show where a token opens
	 * or closes; the braces inside each token do.
	 */
	public static final String APP_EL_VAR_PREFIX = "@@@";
	public static final String APP_EL_VAR_SUFFIX = "@@@";
	
	/**
	 * Each token is the marker, a braced name and the marker again, e.g. "@@@" +
	 * "{bx:system:devicename}" + "@@@"; the names here fall under bx:system: or bx:app:.
	 */
	public static final String APP_EL_VAR_SYSTEM_DEVICE_NAME = "@@@{bx:system:devicename}@@@";
	public static final String APP_EL_VAR_SYSTEM_DEVICE_MODEL = "@@@{bx:system:devicemodel}@@@";
	public static final String APP_EL_VAR_SYSTEM_DEVICE_REVISION = "@@@{bx:system:devicerevision}@@@";
	public static final String APP_EL_VAR_SYSTEM_DEVICE_IMEI = "@@@{bx:system:deviceimei}@@@";
	public static final String APP_EL_VAR_DEVICE_RESOLUTION = "@@@{bx:system:deviceresolution}@@@";
	public static final String APP_EL_VAR_SYSTEM_MSISDN = "@@@{bx:system:msisdn}@@@";
	public static final String APP_EL_VAR_IDENTITY_KEYWORDS = "@@@{bx:app:keywords}@@@";
	public static final String APP_EL_VAR_APPNAME = "@@@{bx:app:name}@@@";
	public static final String APP_EL_VAR_TENANT = "@@@{bx:app:tenant}@@@";
	public static final String APP_EL_VAR_HOSTID = "@@@{bx:app:hostid}@@@";
	public static final String APP_EL_VAR_MANIFEST_VERSION = "@@@{bx:app:manifestversion}@@@";
	public static final String APP_EL_VAR_CAMPAIGN = "@@@{bx:app:campaign}@@@";
	public static final String APP_EL_VAR_DISPLAY_HEIGHT = "@@@{bx:system:display:height}@@@";
	public static final String APP_EL_VAR_DISPLAY_WIDTH = "@@@{bx:system:display:width}@@@";
	public static final String APP_EL_VAR_NETWORK_CONNECTED = "@@@{bx:system:network:connected}@@@";
	public static final String APP_EL_VAR_IDGROUP = "@@@{bx:app:idgroup}@@@";	
	public static final String APP_EL_VAR_ANDROID_PLAY_LICENSE = "@@@{bx:system:android:playservices:license}@@@";
	public static final String APP_EL_VAR_SYSTEM_PLATFORM = "@@@{bx:system:platform}@@@";
	public static final String APP_EL_VAR_LAT = "@@@{bx:app:latitude}@@@";
	public static final String APP_EL_VAR_LONG = "@@@{bx:app:longitude}@@@";
	public static final String APP_EL_VAR_APPID = "@@@{bx:app:appid}@@@";
	public static final String APP_EL_VAR_PARAMS = "@@@{bx:app:params}@@@";
	
	/**
	 * Every screen type begins with BX_SCREEN. VIDEO is the leading text of VIDEO_SIMPLE and
	 * GALLERY of GALLERYGRID, so a prefix test would confuse each pair; tell them apart with an
	 * exact comparison.
	 */
	public static final String APP_SCREEN_TYPE_BOOT = "bx:merlin:screentype:boot";
	public static final String APP_SCREEN_TYPE_ABOUT = "bx:merlin:screentype:about";
	public static final String APP_SCREEN_TYPE_EXPERIMENTAL_WEB = "bx:merlin:screentype:x-web";
	public static final String APP_SCREEN_TYPE_WEB = "bx:merlin:screentype:web";
	public static final String APP_SCREEN_TYPE_MAP = "bx:merlin:screentype:map";
	public static final String APP_SCREEN_TYPE_UPDATE = "bx:merlin:screentype:update";
	public static final String APP_SCREEN_TYPE_VIDEO = "bx:merlin:screentype:video";
	public static final String APP_SCREEN_TYPE_VIDEO_SIMPLE = "bx:merlin:screentype:video:simple";
	public static final String APP_SCREEN_TYPE_LISTING = "bx:merlin:screentype:listing";
	public static final String APP_SCREEN_TYPE_GALLERY = "bx:merlin:screentype:gallery";
	public static final String APP_SCREEN_TYPE_GALLERYGRID = "bx:merlin:screentype:gallerygrid";
	public static final String APP_SCREEN_TYPE_TABBAR = "bx:merlin:screentype:tabbar";
	/**
	 * Common prefix of every APP_SCREEN_TYPE_* value. URN_BX_SCREEN is this text with
	 * PREFIX_DALBETIA_URN ("urn:") in front, so the two forms differ by exactly those four
	 * characters.
	 */
	public static final String BX_SCREEN = "bx:merlin:screentype:";
	public static final String URN_BX_SCREEN = "urn:bx:merlin:screentype:";
	
	/**
	 * Each interstitial type is BX_INTERSTITIAL plus one word; removing BX_INTERSTITIAL from
	 * APP_INTERSTITIAL_TYPE_FLIP leaves "flip".
	 */
	public static final String APP_INTERSTITIAL_TYPE_FLIP = "bx:merlin:interstitialtype:flip";
	public static final String APP_INTERSTITIAL_TYPE_LOADING = "bx:merlin:interstitialtype:loading";
	public static final String APP_INTERSTITIAL_TYPE_VIDEO = "bx:merlin:interstitialtype:video";
	public static final String APP_INTERSTITIAL_TYPE_SPLASH = "bx:merlin:interstitialtype:splash";
	public static final String APP_INTERSTITIAL_TYPE_ZOOM = "bx:merlin:interstitialtype:zoom";
	public static final String APP_INTERSTITIAL_TYPE_NONE = "bx:merlin:interstitialtype:none";
	public static final String BX_INTERSTITIAL = "bx:merlin:interstitialtype:";
	/**
	 * Equals PREFIX_DALBETIA_URN + BX_INTERSTITIAL, four characters longer, the same relation as
	 * BX_SCREEN and URN_BX_SCREEN.
	 */
	public static final String URN_BX_INTERSTITIAL = "urn:bx:merlin:interstitialtype:";
	
	public static final String DEFAULT_TRANSITION = "urn:bx:mobile:transition";
	
	public static final String DATASET_KEY_DATA = "CELL_DATA";
	public static final String DATASET_KEY_FEED = "RSS_FEED";
	public static final String DATASET_KEY_URL = "URL";
	
	public static final String FONT_NAME_SANS = "sans";
	public static final String FONT_NAME_SERIF = "serif";
	public static final String FONT_NAME_MONO = "mono";
	
	/**
	 * "bolditalic" is one distinct word, so it is not "bold" plus "italic"; a
	 * startsWith(STYLE_BOLD) test would also match it.
	 */
	public static final String STYLE_BOLD = "bold";
	public static final String STYLE_BOLD_ITALIC = "bolditalic";
	public static final String STYLE_ITALIC = "italic";
	public static final String STYLE_UNDERLINE = "underline";
		
	public static final String WEB_NAVIGATION_MODE_DEFAULT = "default";
	public static final String WEB_NAVIGATION_MODE_NONE = "none";
	public static final String WEB_NAVIGATION_MODE_CARET = "caret";
	public static final String WEB_NAVIGATION_MODE_POINTER = "pointer";
	
	/**
	 * LITERAL_ENABLE and LITERAL_ENABLED differ only by the final "d", and all four are
	 * lower-case, so an exact equals is sensitive to both case and form.
	 */
	public static final String LITERAL_ENABLE = "enable";
	public static final String LITERAL_ENABLED = "enabled";
	public static final String LITERAL_TRUE = "true";
	public static final String LITERAL_FALSE = "false";
	
	/**
	 * Three distinct ints from 0 to 2; a map type outside that range matches none of them.
	 */
	public static final int MAP_TYPE_VALUE_STANDARD = 0;
	public static final int MAP_TYPE_VALUE_SATELLITE = 1;
	public static final int MAP_TYPE_VALUE_HYBRID = 2;
	
	/**
	 * Both spellings of centre are listed with different values, so a check against only one of
	 * them does not match the other.
	 */
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_CENTRE = "centre";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";

	/**
	 * Both dataset keys share "bx:dataset:android:datasource:" and differ only in the tail.
	 */
	public static final String DATASET_DATASOURCE_PROVIDER_ID = "bx:dataset:android:datasource:provider:id";
	public static final String DATASET_DATASOURCE_CURR_ITEM_INDEX = "bx:dataset:android:datasource:curr:item:index";
	
	public static final int DEFAULT_VERSION = 1;
	
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	public static final String DEFAULT_TENANT = "dalbetia";
		
	/**
	 * Uses the same marker wrapping as the APP_EL_VAR_* tokens, around "{0}" instead of a name.
	 */
	public static final String DEFAULT_URL_PLACEHOLDER = "@@@{0}@@@";
	/**
	 * A URL template made only of fixed text and @@@{...}@@@ tokens; the tenant token appears
	 * twice, in the host and in the first path segment, and the bx:licensing: tokens (session,
	 * event, data1, data2, property1 to property3) are not declared as APP_EL_VAR_* constants
	 * here.
	 */
	public static final String FALLBACK_URL_LICENSING_SERVICE = "http://m.@@@{bx:app:tenant}@@@.events.platform.example/eventsink.svc/@@@{bx:app:tenant}@@@/@@@{bx:app:hostid}@@@/@@@{bx:app:manifestversion}@@@/@@@{bx:app:campaign}@@@/@@@{bx:app:idgroup}@@@/@@@{bx:app:keywords}@@@/@@@{bx:system:devicename}@@@/@@@{bx:licensing:session}@@@/@@@{bx:licensing:event}@@@/@@@{bx:licensing:data1}@@@/@@@{bx:licensing:data2}@@@/?p1=@@@{bx:licensing:property1}@@@&p2=@@@{bx:licensing:property2}@@@&p3=@@@{bx:licensing:property3}@@@&d=@@@{bx:system:deviceimei}@@@&m=@@@{bx:system:devicemodel}@@@&mos=@@@{bx:system:devicerevision}@@@&lt=@@@{bx:app:latitude}@@@&lg=@@@{bx:app:longitude}@@@&manifesturn=@@@{bx:app:appid}@@@";
	/**
	 * Ends with "/", so text appended to it starts a new path segment.
	 */
	public static final String FALLBACK_URL_DIAGNOTICS_ENDPOINT = "http://m.diagnostics.platform.example/tenant/";	
	
	public static final String FALLBACK_URL_MANIFEST = "http://m.versioning.platform.example/bootconfig.ashx";
	/**
	 * An XML template: Device joins six tokens with "|" with the revision preceded by "DEVICE
	 * REVISION:", App joins appid and name, and Payload holds
	 * @@@{bx:system:diagnostics:payload}@@@, a token not declared as an APP_EL_VAR_* constant
	 * here.
	 */
	public static final String DEFAULT_DIAGNOSTICS_TEMPLATE = "<DiagnosticReport><Identity><Device>@@@{bx:system:devicename}@@@|@@@{bx:system:devicemodel}@@@|DEVICE REVISION:@@@{bx:system:devicerevision}@@@|@@@{bx:system:deviceresolution}@@@|@@@{bx:system:deviceimei}@@@|@@@{bx:system:msisdn}@@@</Device><Tenant>@@@{bx:app:tenant}@@@</Tenant><App>@@@{bx:app:appid}@@@|@@@{bx:app:name}@@@</App></Identity><Payload>@@@{bx:system:diagnostics:payload}@@@</Payload></DiagnosticReport>";
	
	public static final String PREFIX_HTTPS = "https://";
	public static final String PREFIX_HTTP = "http://";
	
	/**
	 * 3*60*1000 = 180000, which is three minutes when counted in milliseconds, as the trailing
	 * note implies.
	 */
	public static final int DEFAULT_LOCATION_UPDATE_PERIOD = 3*60*1000; //3minutes
	
	public static final int DEFAULT_TABLE_ROW_HEIGHT = 90;
	public static final String EXTRA_ENTER_ANIM = "enterAnim";
	public static final String EXTRA_EXIT_ANIM = "exitAnim";
	public static final String EXTRA_INTENT_FLAG = "urn:bx:extra:intent:flag";
	public static final String EXTRA_SCREEN_NAME = "screenName";
	
	public static final String KEY_INTERSTITIAL_MIN_DISPLAY = "minDisplayTime";
	/**
	 * INTEND_EXTRA_FROM_SCREEN is the leading text of INTENT_EXTRA_FROM_SCREEN_RESULT, which adds
	 * ".result".
	 */
	public static final String INTEND_EXTRA_FROM_SCREEN = "from.screen";
	public static final String INTENT_EXTRA_FROM_SCREEN_RESULT = "from.screen.result";
	/**
	 * INTERSTITIAL joined with SUFFIX_BG gives INTERSTITIAL_BG ("interstitial.bg"), and
	 * INTERSTITIAL_LOGO + SUFFIX_BG gives INTERSTITIAL_LOGO_BG.
	 */
	public static final String INTERSTITIAL = "interstitial";
	public static final String INTERSTITIAL_LOGO = "interstitial.logo";
	public static final String INTERSTITIAL_BG = "interstitial.bg";
	public static final String INTERSTITIAL_AD = "interstitial.ad";
	public static final String INTERSTITIAL_LANDSCAPE_BG = "interstitial.landscape.bg";
	public static final String INTERSTITIAL_LOGO_BG = "interstitial.logo.bg";
	public static final String INTERSTITIAL_AD_BG = "interstitial.ad.bg";
	/**
	 * Set to null, which is not a constant expression, so unlike the strings around it this field
	 * is not inlined, and reading it initializes the class, including the DEFAULT_OFFSET call.
	 */
	public static final String BROWSER_USER_AGENT = null;
	/**
	 * Same text as DATA_KEY_ENCODING.
	 */
	public static final String ENCODING = "encoding";
	
	/**
	 * Each phase key is "phase.<n>." plus KEY_INTERSTITIAL_MIN_DISPLAY, e.g. "phase.0." +
	 * "minDisplayTime" = "phase.0.minDisplayTime".
	 */
	public static final String KEY_PHASE_0_MIN_DISPLAY_TIME_KEY = "phase.0.minDisplayTime";
	public static final String KEY_PHASE_1_MIN_DISPLAY_TIME_KEY = "phase.1.minDisplayTime";
	
	/**
	 * CLIENT_TYPE_DESKTOP and CLIENT_TYPE_CLASS_DESKTOP are both "DESKTOP", so that value alone
	 * does not show which of the two sets it came from.
	 */
	public static final String CLIENT_TYPE_MOBILE = "MOBILE";
	public static final String CLIENT_TYPE_DESKTOP = "DESKTOP";
	public static final String CLIENT_TYPE_TV = "TV";
	public static final String CLIENT_TYPE_CLASS_WEB = "MOBILE_WEB";
	public static final String CLIENT_TYPE_CLASS_DESKTOP = "DESKTOP";	
	public static final String CLIENT_TYPE_CLASS_TABLET = "MOBILE_TABLET";	
	public static final String CLIENT_TYPE_CLASS_SMARTPHONE = "MOBILE_SMARTPHONE";
	public static final String CLIENT_TYPE_CLASS_SMART_TV = "SMART_TV";
	
	/**
	 * The boot keys use a "boot:" prefix with underscores, while the compatibility keys are
	 * camel-case, so each key must be copied exactly.
	 */
	public static final String DATA_KEY_CACHE_MAX_ELEMENTS_COUNT = "cacheMaxElementCount";
	public static final String DATA_KEY_BOOT_SKIP_NEW_VERSION_CHECK = "boot:skip_new_version_check";
	public static final String DATA_KEY_BOOT_HAS_CHECKED_FOR_VERSION = "boot:has_checked_for_update";
	public static final String DATA_KEY_APPLICATION_ID = "application_id";
	public static final String DATA_KEY_LOCATION_SERVICE_ENABLED = "location_service_enabled";
	public static final String DATA_KEY_CONVERT_DIP_TO_DEVICE_PX = "compatibilityConvertDipToDevicePx";
	public static final String DATA_KEY_SCALE_FONTS_IN_DIPS = "compatibilityScaleFontUsingDeviceDensity";
	public static final String DATA_KEY_IMAGE_PRESCALE = "compatibilityUseImagePreScaling";
	public static final String DATA_KEY_ENCODING = "encoding";
	public static final String BX_URL_REWRITE_PATTERNS = "bx_url_rewrite_patterns";
	public static final String BX_URL_REWRITE_RESULT = "bx_url_rewrite_result";
	public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";
	/**
	 * A standard charset name that Java's Charset.forName accepts.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * These error messages each end with ": " and take their subject by concatenation, e.g.
	 * UNKNOWN_SCREEN_TYPE_ERROR_FORMAT + APP_SCREEN_TYPE_MAP gives "Unknown screen type:
	 * bx:merlin:screentype:map".
	 */
	public static final String DOWNLOAD_RESOURCE_ERROR_FORMAT = "Cannot download resource from url: ";
	public static final String NAVIGATION_ERROR_FORMAT = "Cannot find navigation entry for screen and command: ";
	public static final String INVALID_NAVIGATION_ELEMENTS_COUNT_ERROR_FORMAT = "Invalid navigation elements count for navigation: ";
	public static final String UNKNOWN_INTERSTITIAL_TYPE_ERROR_FORMAT = "Unknown interstitial type: ";
	public static final String UNKNOWN_SCREEN_TYPE_ERROR_FORMAT = "Unknown screen type: ";
	public static final String CRASH_HANDLER_REPORT_EXCEPTION_FORMAT = "Uncaught exception with reason: ";
	public static final String CRASH_HANDLER_ALERT_VIEW_TITLE = "Crash";
	public static final String CRASH_HANDLER_ALERT_VIEW_MESSAGE = "The app has crashed and will be terminated.";
	public static final int DEFAULT_INTERSTITIAL_MIN_PHASE_TIME = 0;
	/**
	 * Private; "web." is the leading text of the web.* keys beside APP_DC_PARAM_WEB_DISABLE_LINKS.
	 */
	private static final String APP_DC_PARAM_WEB_PREFIX = "web.";
	
	/**
	 * Not a compile-time constant: BxGraphicsUtils converts 2 dips once, when BxConstants is
	 * initialized, and the result is not recomputed afterwards.
	 */
	public static final int DEFAULT_OFFSET = BxGraphicsUtils.ConvertDipsToDevicePixels(2);
	public static final String ASYNC_NO_DATA_MSG = "There is no data available";
	public static final String ASYNC_ERROR_MSG ="Error occured, please try again later";
	
	public static final String ACTIVITY_RESTARTED = "activity_restarted";
	public static final String SCREEN_MODEL = "screen:model";
	
	/**
	 * Both hold "Android" and compare equal.
	 */
	public static final String APP_DEVICE_NAME = "Android";
	public static final String PLATFORM_NAME = "Android";
	/**
	 * Attribute to append to bx identifier to determine the text attribute
	 */
	public static final String SUFFIX_ALIGN = ".align";
	/**
	 * Each suffix starts with a dot and is appended to a key, e.g. KEY_HEADER_TITLE +
	 * SUFFIX_FONT_COLOR gives "header.title.fontColor".
	 */
	public static final String SUFFIX_MESSAGE = ".message";
	public static final String SUFFIX_TITLE = ".title";
	public static final String SUFFIX_VALIGN = ".valign";
	public static final String SUFFIX_FONT_COLOR = ".fontColor";
	public static final String SUFFIX_FONT_SIZE = ".fontSize";
	public static final String SUFFIX_FONT_NAME = ".fontName";
	public static final String SUFFIX_FONT_STYLE = ".fontStyle";
	public static final String SUFFIX_TEXT = ".text";
	public static final String SUFFIX_MAX_LINES = ".maxLines";
	public static final String SUFFIX_MARGIN_RIGHT = ".rightmargin";
	public static final String SUFFIX_MARGIN_LEFT = ".leftmargin";
	public static final String SUFFIX_MARGIN_BOTTOM = ".bottommargin";
	public static final String SUFFIX_MARGIN_TOP = ".topmargin";
	public static final String SUFFIX_BG = ".bg";
	public static final String SUFFIX_POSITION = ".position";
	/**
	 * Built only from constants, so still a compile-time constant: ".hi" + ".bg" is ".hi.bg".
	 */
	public static final String SUFFIX_HI_BG = ".hi" + SUFFIX_BG;
	public static final String SUFFIX_HI_FONT_COLOR = ".hi" + SUFFIX_FONT_COLOR;
	public static final String SUFFIX_HI_FONT_SIZE = ".hi" + SUFFIX_FONT_SIZE;
	public static final String SUFFIX_COMMAND = ".command";
	public static final String SUFFIX_OFFLINE = ".offline";
	public static final String SUFFIX_LATITUDE = ".latitude";
	public static final String SUFFIX_LONGITUDE = ".longitude";
	public static final String SUFFIX_RADIUS = ".radius";
	public static final String SUFFIX_BOUNDS = ".bounds";
	/**
	 * The value is spelled ".dismissible", and lookups use that exact text.
	 */
	public static final String SUFFIX_DISMISSABLE = ".dismissible";
	
	/**
	 * Snake-case names, unlike the dotted keys above.
	 */
	public static final String PARAM_MANIFEST_URL_MANIFEST_URN = "manifest_urn";
	public static final String PARAM_MANIFEST_URL_MANIFEST_ID = "manifest_id";	
	public static final String PARAM_MANIFEST_URL_MANIFEST_HOST_APPID = "manifest_host_appid";
	public static final String PARAM_MANIFEST_URL_CAMPAIGN = "campaign";
	public static final String PARAM_MANIFEST_URL_TITLE = "title";
	public static final String PARAM_MANIFEST_URL_OS_VERSION = "os_version";
	public static final String PARAM_MANIFEST_URL_LONGITUDE = "longitude";
	public static final String PARAM_MANIFEST_URL_CLIENT_TYPE = "client_type";
	public static final String PARAM_MANIFEST_URL_LATITUDE = "latitude";
	public static final String PARAM_MANIFEST_URL_CLIENT_TYPE_CLASS = "client_type_class";
	public static final String PARAM_MANIFEST_URL_IDGROUP = "idgroup";
	public static final String PARAM_MANIFEST_URL_DEV_ID = "dev_id";
	public static final String PARAM_MANIFEST_URL_OSVERSION_LEVEL = "osversion_level";
	public static final String PARAM_MANIFEST_URL_TENANT = "tenant";
	public static final String PARAM_MANIFEST_URL_DEV_MODEL = "dev_model";
	public static final String PARAM_MANIFEST_URL_DEV_RESOLUTION = "dev_resolution";
	public static final String PARAM_MANIFEST_URL_DEV_NAME = "dev_name";
	public static final String PARAM_MANIFEST_URL_PLATFORM = "platform";
	//-----------------------------------------------------------------------
	
	public static final String TAB = "tab";
	/**
	 * TAB + SUFFIX_BG gives TAB_WIDGET_BG ("tab.bg"), and TAB_TYPE and TAB_ITEM follow the same
	 * "tab." form, while TAB_TITLE and TAB_SCREEN_ID have no prefix.
	 */
	public static final String TAB_TITLE = "title";
	public static final String TAB_SCREEN_ID = "screenId";
	public static final String TAB_TYPE = "tab.type";
	/**
	 * Both tab types share "urn:bx:mobile:tab:" and differ only in the last word.
	 */
	public static final String TAB_TYPE_DEFAULT = "urn:bx:mobile:tab:default";
	public static final String TAB_TYPE_CUSTOM = "urn:bx:mobile:tab:custom";
	public static final String TAB_ITEM = "tab.item";
	public static final String TAB_INTERSTITIAL_ID = "interstitialId";
	public static final String TAB_WIDGET_BG = "tab.bg";
	
	/**
	 * Four characters; put in front, it turns BX_SCREEN into URN_BX_SCREEN and BX_INTERSTITIAL
	 * into URN_BX_INTERSTITIAL.
	 */
	public static final String PREFIX_DALBETIA_URN = "urn:";
}
