/*
 * Keeps the selected theme index in a static field backed by SharedPreferences and picks the
 * matching style. For modes 0 and 2 it also remaps a fixed set of colors, while mode 1 returns
 * them unchanged. load() must run before theme() or color() to reflect the saved choice.
 */
package net.brilara.fastplayer;

import android.content.Context;

final class FpAppearance {
    static int mode = 1;
    static final String[] NAMES = {"Black & Gold", "Ocean Blue", "Black & White"};

    static void load(Context c) {
        mode = c.getSharedPreferences("fp_appearance", Context.MODE_PRIVATE).getInt("theme", 1);
        // A stored value outside 0..2 falls back to 0, not to the default 1.
        if (mode < 0 || mode > 2) mode = 0;
    }

    static void save(Context c, int value) {
        mode = value; c.getSharedPreferences("fp_appearance", Context.MODE_PRIVATE).edit().putInt("theme", value).apply();
    }

    static int theme() {
        return mode == 1 ? R.style.FastPlayerV6Theme
                : mode == 2 ? R.style.FastPlayerV7White : R.style.FastPlayerV7Gold;
    }

    /**
     * Several inputs share one output, some outputs depend on the mode, and any unlisted color is
     * returned as is.
     */
    static int color(int value) {
        if (mode == 1) return value;
        switch (value) {
            case 0xFF070D19:
            case 0xFF080F1E:
                return 0xFF080808;
            case 0xFF0B1729:
                return 0xFF121212;
            case 0xFF0F1B2E:
            case 0xFF19283E:
                return 0xFF171717;
            case 0xFF142A49:
            case 0xFF17365D:
            case 0xFF1E3252:
                return mode == 0 ? 0xFF493919 : 0xFF303030;
            case 0xFF2563EB:
                return mode == 0 ? 0xFF70551D : 0xFF454545;
            case 0xFF3B82F6:
            case 0xFF60A5FA:
                return mode == 0 ? 0xFFD4AF37 : 0xFFFFFFFF;
            case 0xFF94A3B8:
                return 0xFFAAAAAA;
            default:
                return value;
        }
    }
}
