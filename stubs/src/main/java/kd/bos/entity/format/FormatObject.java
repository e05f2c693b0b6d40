// Stand-in for the host platform's user formats: a user's number and currency settings.
package kd.bos.entity.format;

public class FormatObject {

    private final NumberFormat numberFormat = new NumberFormat();
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
