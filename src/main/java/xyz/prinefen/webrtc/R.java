package xyz.prinefen.webrtc;

public final class R {
    private R() {}
	public static final class color {
		public static int black_overlay = 0x7f050021;
		public static int colorAccent = 0x7f05002c;
		public static int colorPrimary = 0x7f05002d;
		public static int colorPrimaryDark = 0x7f05002e;
		public static int ic_launcher_background = 0x7f050039;
		private color() {}
	}
	public static final class drawable {
		public static int ic_launcher_background = 0x7f07005e;
		public static int ic_launcher_foreground = 0x7f07005f;
		public static int ic_launcher_web = 0x7f070060;
		public static int ic_mic_off = 0x7f070061;
		public static int ic_mic_on = 0x7f070062;
		private drawable() {}
	}
	public static final class mipmap {
		public static int ic_launcher = 0x7f0c0000;
		public static int ic_launcher_foreground = 0x7f0c0001;
		public static int ic_launcher_round = 0x7f0c0002;
		private mipmap() {}
	}
	public static final class raw {
		public static int alarm_01 = 0x7f0d0000;
		public static int microwave_beep = 0x7f0d0003;
		private raw() {}
	}
	public static final class string {
		public static int TrustAnyTrustManager = 0x7f0e0000;
		public static int app_name = 0x7f0e001d;
		public static int certificate_password = 0x7f0e0025;
		public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0026;
		public static int com_google_firebase_crashlytics_version_control_info = 0x7f0e0027;
		public static int default_host = 0x7f0e0029;
		public static int default_name = 0x7f0e002a;
		public static int default_web_client_id = 0x7f0e002b;
		public static int firebase_database_url = 0x7f0e002c;
		public static int gcm_defaultSenderId = 0x7f0e002d;
		public static int google_api_key = 0x7f0e002e;
		public static int google_app_id = 0x7f0e002f;
		public static int google_crash_reporting_api_key = 0x7f0e0030;
		public static int google_storage_bucket = 0x7f0e0031;
		public static int gps_send_notify_title = 0x7f0e0032;
		public static int gps_send_type_always_value = 0x7f0e0033;
		public static int gps_send_type_none_value = 0x7f0e0034;
		public static int last_selected_watcher = 0x7f0e0035;
		public static int pref_display_name_key = 0x7f0e0036;
		public static int pref_gps_send_type_key = 0x7f0e0037;
		public static int pref_id_key = 0x7f0e0038;
		public static int pref_keep_connection_key = 0x7f0e0039;
		public static int pref_pw_default = 0x7f0e003a;
		public static int pref_pw_key = 0x7f0e003b;
		public static int pref_select_watcher_key = 0x7f0e003c;
		public static int pref_server_key = 0x7f0e003d;
		public static int pref_speakerphone_default = 0x7f0e003e;
		public static int pref_speakerphone_key = 0x7f0e003f;
		public static int pref_usb_device_enable_key = 0x7f0e0040;
		public static int project_id = 0x7f0e0041;
		public static int send_share_url = 0x7f0e0043;
		public static int status_publish = 0x7f0e0045;
		public static int status_server_connected = 0x7f0e0046;
		public static int status_server_disconnected = 0x7f0e0047;
		public static int status_server_logout = 0x7f0e0048;
		public static int stop = 0x7f0e0049;
		public static int video_input_media_projection = 0x7f0e004a;
		public static int webview_update = 0x7f0e004b;
		public static int webview_update_needed = 0x7f0e004c;
		private string() {}
	}
	public static final class xml {
		public static int device_filter = 0x7f110000;
		public static int network_security_config = 0x7f110001;
		private xml() {}
	}
	public static final class dimen {
		public static int norav_text_size = 0x7f060061;
		private dimen() {}
	}
	public static final class style {
		public static int AppTheme_NoActionBar = 0x7f0f0006;
		public static int AppTheme = 0x7f0f0005;
		private style() {}
	}
}
