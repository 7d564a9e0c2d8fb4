/*
 * Fills five TextViews of the given activity with the total, discount, advance, remaining and
 * deposit amounts, each followed by the currency code. An amount of zero clears its view. Each
 * amount has two decimals when it has a fractional part and none otherwise, and the pattern is
 * chosen again for each amount. The remaining amount is the price minus the discount and the
 * advance; the deposit is shown but not subtracted.
 */
package app.common;

import android.app.Activity;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

public class PriceSummary {
	
	public void updatePriceLabels(Activity activity, String moneyCode, double price, double discount, double advance, double deposit){
		
		String currencyCode = " " + moneyCode;
		
		String priceStringPattern = "    %.2f %s";
		// For example, 12.5 shows as "    12.50 USD" and 12 shows as "    12 USD".
		if(price % 1 != 0){
			priceStringPattern = "    %.2f %s";
		} else {
			priceStringPattern = "    %.0f %s";
		}
		
		// - - - - - - - TOTAL - - - - - - -
		if(price == 0){
			((TextView) activity.findViewById(R.id.total_price_tv)).setText("");
		} else {
			((TextView) activity.findViewById(R.id.total_price_tv)).setText(String.format(priceStringPattern, price, "" + currencyCode));
		}

		
		// - - - - - - - DISCOUNT - - - - - - -
		if(discount != 0){
			String discountString = "";
			
			// The discount is also shown as a percent of the price. For example, price 40 and
			// discount 10 give 25, shown as "( 25% )    10 USD". The value is capped at 100, so a
			// positive discount on a price of 0, which divides to infinity, shows 100%.
			double percent = discount * 100 / price;
			if(percent > 100)
				percent = 100;
			
			// A fractional percent gets one decimal; for example, 10 of 30 shows as 33.3.
			if(percent % 1 != 0){
				discountString += "( " + String.format("%.1f", percent) + "% )";
			} else {
				discountString += "( " + String.format("%.0f", percent) + "% )";
			}
			
			if(discount % 1 != 0){
				discountString += String.format("    %.2f %s", discount, "" + currencyCode);
			} else {
				discountString += String.format("    %.0f %s", discount, "" + currencyCode);
			}
			
			((TextView) activity.findViewById(R.id.pay_discount_tv)).setText(discountString);
		} else {
			((TextView) activity.findViewById(R.id.pay_discount_tv)).setText("");
		}
		
		
		// - - - - - - - ADVANCE - - - - - - -
		if(advance == 0){
			((TextView) activity.findViewById(R.id.pay_advance_tv)).setText("");
		} else {
			if(advance % 1 != 0){
				priceStringPattern = "    %.2f %s";
			} else {
				priceStringPattern = "    %.0f %s";
			}
			((TextView) activity.findViewById(R.id.pay_advance_tv)).setText(String.format(priceStringPattern, advance, "" + currencyCode));
		}
		
		
		// - - - - - - - REST TO PAY - - - - - - -
		double restPay = price - discount - advance;

		// For example, price 40, discount 10 and advance 5 leave 25; a result of exactly 0 clears
		// the view.
		if(restPay == 0){
			((TextView) activity.findViewById(R.id.pay_rest_tv)).setText("");
		} else {
			if(restPay % 1 != 0){
				priceStringPattern = "    %.2f %s";
			} else {
				priceStringPattern = "    %.0f %s";
			}
			((TextView) activity.findViewById(R.id.pay_rest_tv)).setText(String.format(priceStringPattern, restPay, "" + currencyCode));
		}

		
		// - - - - - - - DEPOSIT - - - - - - -
		if(deposit == 0){
			((TextView) activity.findViewById(R.id.pay_deposit_tv)).setText("");
		} else {
			if(deposit % 1 != 0){
				priceStringPattern = "    %.2f %s";
			} else {
				priceStringPattern = "    %.0f %s";
			}
			((TextView) activity.findViewById(R.id.pay_deposit_tv)).setText(String.format(priceStringPattern, deposit, "" + currencyCode));
		}
	}

}
