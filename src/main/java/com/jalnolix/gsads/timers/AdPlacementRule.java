package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.User;

/**
 * One rule of a placement from the timers settings: the user's property mProperty is compared with
 * mValue. mStrategy is the direction, as in the hooks: 0 = equal, 1 = greater than, -1 = less than.
 * Properties: "user_id", "country", "iap" (1/0), "organic" (1/0) and "days" since install. An
 * unknown property never qualifies.
 */
public class AdPlacementRule {
	public String mProperty;
	public Object mValue;
	public int mStrategy;

	public AdPlacementRule(String theProperty, Object theValue, int theStrategy) {
		mProperty = theProperty;
		mValue = theValue;
		mStrategy = theStrategy;
	}

	public boolean Qualify(User theUser) {
		Object lvUserValue = getUserValue(theUser);

		if (lvUserValue == null)
			return false;

		if (lvUserValue instanceof Integer) {
			double lvValue;
			try {
				lvValue = Double.parseDouble(mValue.toString());
			} catch (Exception ex) {
				return false;
			}

			int lvCompare = Double.compare((Integer) lvUserValue, lvValue);
			return mStrategy == 0 ? lvCompare == 0 : (mStrategy > 0 ? lvCompare > 0 : lvCompare < 0);
		}

		return mStrategy == 0 && lvUserValue.equals(mValue.toString());
	}

	private Object getUserValue(User theUser) {
		if (mProperty.equals("user_id"))
			return theUser.GetUserID();
		if (mProperty.equals("country"))
			return theUser.GetUserCountry();
		if (mProperty.equals("iap"))
			return theUser.GetUserIap() ? 1 : 0;
		if (mProperty.equals("organic"))
			return theUser.GetUserOrganic() ? 1 : 0;
		if (mProperty.equals("days"))
			return theUser.GetDaysSinceInstall();
		return null;
	}
}
