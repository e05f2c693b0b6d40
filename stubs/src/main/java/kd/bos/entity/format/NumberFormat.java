// Stand-in for the host platform's user formats: the user's settings for plain numbers.
package kd.bos.entity.format;

public class NumberFormat {

    private int minimumFractionDigits;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
