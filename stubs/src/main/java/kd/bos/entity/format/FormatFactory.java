// Stand-in for the host platform's user formats: makes a java.text.Format from a user's settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

public final class FormatFactory {

    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    /**
     * A grouped decimal format with exactly the set number of fraction digits; currencies put
     * their symbol in front.
     */
    public Format getFormat(FormatObject formatObject) {
        int digits;
        String prefix = "";
        if (type == FormatTypes.Currency) {
            digits = formatObject.getCurrencyFormat().getMinimumFractionDigits();
            prefix = formatObject.getCurrencyFormat().getCurrencySymbols();
        } else {
            digits = formatObject.getNumberFormat().getMinimumFractionDigits();
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setPositivePrefix(prefix);
        format.setNegativePrefix(prefix + "-");
        return format;
    }
}
