package com.telritro.passcodeview;

public final class R {
    public static final class attr {
        public static final int dividerColor = 2130772295;
        public static final int fingerprintDefaultText = 2130772292;
        public static final int fingerprintEnable = 2130772291;
        public static final int fingerprintTextColor = 2130772293;
        public static final int fingerprintTextSize = 2130772294;
        public static final int giveTactileFeedback = 2130772290;
        public static final int noOfColumns = 2130772298;
        public static final int noOfRows = 2130772299;
        public static final int patternLineColor = 2130772300;
        public static final int pin_titleText = 2130772311;
        public static final int pin_titleTextColor = 2130772312;
        public static final int titleText = 2130772296;
        public static final int titleTextColor = 2130772297;
    }

    public static final class color {
        public static final int lib_divider_color = 2131624026;
        public static final int lib_indicator_filled_color = 2131624027;
        public static final int lib_indicator_stroke_color = 2131624028;
        public static final int lib_key_background_color = 2131624029;
        public static final int lib_key_default_color = 2131624030;
    }

    public static final class dimen {
        public static final int lib_divider_horizontal_margin = 2131361797;
        public static final int lib_divider_vertical_margin = 2131361798;
        public static final int lib_dot_cell_radius_radius = 2131361946;
        public static final int lib_fingerprint_status_text_size = 2131361799;
        public static final int lib_indicator_padding = 2131361800;
        public static final int lib_indicator_radius = 2131361801;
        public static final int lib_indicator_stroke_width = 2131361802;
        public static final int lib_key_padding = 2131361803;
        public static final int lib_key_stroke_width = 2131361804;
        public static final int lib_key_text_size = 2131361805;
        public static final int lib_min_touch_radius = 2131361947;
        public static final int lib_title_text_size = 2131361806;
        public static final int lib_title_vertical_margin = 2131361807;
    }

    public static final class drawable {
        public static final int ic_back_space = 2130837664;
        public static final int ic_fingerprint = 2130837681;
    }

    public static final class styleable {
        public static final int[] PasscodeView = new int[]{R.attr.giveTactileFeedback, R.attr.fingerprintEnable, R.attr.fingerprintDefaultText, R.attr.fingerprintTextColor, R.attr.fingerprintTextSize, R.attr.dividerColor};
        public static final int PasscodeView_dividerColor = 5;
        public static final int PasscodeView_fingerprintDefaultText = 2;
        public static final int PasscodeView_fingerprintEnable = 1;
        public static final int PasscodeView_fingerprintTextColor = 3;
        public static final int PasscodeView_fingerprintTextSize = 4;
        public static final int PasscodeView_giveTactileFeedback = 0;
        public static final int[] PatternView = new int[]{R.attr.titleText, R.attr.titleTextColor, R.attr.noOfColumns, R.attr.noOfRows, R.attr.patternLineColor};
        public static final int PatternView_noOfColumns = 2;
        public static final int PatternView_noOfRows = 3;
        public static final int PatternView_patternLineColor = 4;
        public static final int PatternView_titleText = 0;
        public static final int PatternView_titleTextColor = 1;
        public static final int[] PinView = new int[]{R.attr.pin_titleText, R.attr.pin_titleTextColor};
        public static final int PinView_pin_titleText = 0;
        public static final int PinView_pin_titleTextColor = 1;
    }
}
