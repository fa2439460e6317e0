package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price and tax price conversions. Tax rates are percentages, e.g. 13 for 13%, and results are
 * rounded half up to the given scale.
 */
public class CalculateUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Tax-inclusive price from the price: price * (1 + rate / 100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        return price.multiply(BigDecimal.ONE.add(taxRate.divide(HUNDRED))).setScale(scale, RoundingMode.HALF_UP);
    }

    /** Price from the tax-inclusive price, tax charged on top of the price: taxPrice / (1 + rate / 100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        return taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(HUNDRED)), scale, RoundingMode.HALF_UP);
    }

    /** Price from the tax-inclusive price, tax charged within the price: taxPrice * (1 - rate / 100). */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        return taxPrice.multiply(BigDecimal.ONE.subtract(taxRate.divide(HUNDRED))).setScale(scale, RoundingMode.HALF_UP);
    }
}
