// Stand-in for the host platform's user formats: the user's settings for money amounts.
package kd.bos.entity.format;

public class CurrencyFormat {

    private int minimumFractionDigits;
    private String currencySymbols = "";

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
    }
}
