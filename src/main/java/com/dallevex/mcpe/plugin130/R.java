package com.dallevex.mcpe.plugin130;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int ic_launcher_background=0x7f020000;
		public static final int ic_launcher_foreground=0x7f020001;
		public static final int ic_launcher_foreground_1=0x7f020005;
		public static final int one_pixel=0x7f020002;
		public static final int pop_pic_bg=0x7f020003;
		public static final int watermark=0x7f020004;
	}
	public static final class color {
		public static final int colorAccent=0x7f070000;
		public static final int colorPrimary=0x7f070001;
		public static final int colorPrimaryDark=0x7f070002;
	}
	public static final class id {
		public static final int print_info=0x7f0a0000;
	}
	public static final class integer {
		public static final int max_num_patches=0x7f080000;
		public static final int max_num_scripts=0x7f080001;
	}
	public static final class layout {
		public static final int mcpe_load_plugin_view=0x7f040000;
	}
	public static final class mipmap {
		public static final int ic_launcher=0x7f030000;
		public static final int ic_launcher_round=0x7f030001;
	}
	public static final class string {
		public static final int app_name=0x7f090000;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f060000;
		public static final int AppTheme=0x7f060001;
	}
	public static final class xml {
		public static final int enchant_data=0x7f050000;
		public static final int enchant_list=0x7f050001;
		public static final int item_enchant_data=0x7f050002;
		public static final int item_icon=0x7f050003;
		public static final int potion_list=0x7f050004;
	}
}
